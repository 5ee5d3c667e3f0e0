package org.ixvoro.videoeditor.activity;

import android.os.Handler;
import android.view.View;

/**
 * Sets isLoading, then, unless finishOnExit, hides the header, clears the preview, pauses playback
 * and schedules SelectionResetTask 500 ms later.
 */
class DelayedLayoutRunnable implements Runnable {

	VideoEditorActivity activity;
	VideoEditorActivity.ThemeListener listener;

	DelayedLayoutRunnable(VideoEditorActivity.ThemeListener listener, VideoEditorActivity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.isLoading = true;
		if (!activity.finishOnExit) {
			if (activity.headerView != null) {
				activity.headerView.setVisibility(View.GONE);
			}
			if (activity.previewImage != null) {
				activity.previewImage.setImageBitmap(null);
			}
			activity.pausePreview();
			Handler handler = activity.handler;
			if (handler != null) {
				// reset the title selection once the layout has settled
				handler.postDelayed(new SelectionResetTask(this), 500);
			}
		}
	}

}
