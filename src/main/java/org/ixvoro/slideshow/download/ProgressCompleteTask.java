/*
 * Applies the finished state on the handler's thread once the timer has run past 100. It sets the
 * cancel button from keepOpen and forceShowCancel, shows the done icon, hides the percentage and
 * reports onFinished.
 */
package org.ixvoro.slideshow.download;

import android.view.View;

class ProgressCompleteTask implements Runnable 
{
	final ProgressTimerTask timerTask;

	ProgressCompleteTask(ProgressTimerTask timerTask) 
	{
		this.timerTask = timerTask;
	}

	@Override
	public void run() 
	{
		if (timerTask.keepOpen) 
		{
			timerTask.dialog.cancelButton.setVisibility(View.VISIBLE);
		}
		else 
		{
			if (timerTask.dialog.forceShowCancel) 
			{
				timerTask.dialog.cancelButton.setVisibility(View.VISIBLE);
			}
			else 
			{
				timerTask.dialog.cancelButton.setVisibility(View.GONE);
			}
		}
		if (timerTask.dialog.doneIcon != null) 
		{
			timerTask.dialog.doneIcon.setVisibility(View.VISIBLE);
		}
		if (timerTask.dialog.percentText != null) 
		{
			timerTask.dialog.percentText.setVisibility(View.GONE);
		}
		timerTask.dialog.statusText.setText("Downloaded");
		// Skipped if the user cancelled after this task was posted.
		if (timerTask.dialog.listener != null && !timerTask.dialog.cancelled) 
		{
			timerTask.dialog.listener.onFinished(timerTask.keepOpen);
		}
	}
}
