/*
 * Posted by ProgressTimerTask to set the bar and the percentage text to one computed value on the
 * handler's thread.
 */
package org.ixvoro.slideshow.download;

class ProgressUpdateTask implements Runnable
{
	final int progress;
	final ProgressTimerTask timerTask;

	ProgressUpdateTask(ProgressTimerTask timerTask,  int progress)
	{
		this.timerTask = timerTask;
		this.progress = progress;
	}

	@Override
	public void run() 
	{
		timerTask.dialog.progressBar.setProgress(this.progress);
		timerTask.dialog.percentText.setText(this.progress + "%");
	}
}
