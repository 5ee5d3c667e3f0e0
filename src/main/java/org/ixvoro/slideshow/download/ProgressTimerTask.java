/*
 * A timer task that advances the dialog's progress by one per tick and hands each UI change to the
 * dialog's handler.
 */
package org.ixvoro.slideshow.download;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask
{
	final DownloadProgressDialog dialog;
	final boolean keepOpen;

	ProgressTimerTask(DownloadProgressDialog dialog, boolean keepOpen)
	{
		this.dialog = dialog;
		this.keepOpen = keepOpen;
	}

	@Override
	public void run() 
	{
		if (dialog.cancelled) 
		{
			cancel();
			return;
		}
		int progress = dialog.progressBar.getProgress() + 1;
		// At 100 the next value is 101, so the task stops itself and posts the completion step. A
		// result of zero or less also ends it.
		if (progress > 100 || progress <= 0) 
		{
			cancel();
			dialog.handler.post(new ProgressCompleteTask(this));
			return;
		}
		dialog.handler.post(new ProgressUpdateTask(this, progress));
	}
}
