/*
 * Connects a DownloadProgressDialog to ThemeFileCache.downloadTheme for one theme. The dialog's
 * listener reports the result to the callback and resets the dialog. Two cases queue deleteTheme
 * to remove the files: a cancel at or past minCancelProgress, or a success that arrives after the
 * dialog was cancelled. Download progress fills only the first 30 units of the dialog.
 */
package org.ixvoro.slideshow.homeflow.themes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.download.DownloadProgressDialog;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowTheme;

public class ThemeLoader implements IHomeFlowTheme {
	/**
	 * Dialog progress from which a cancel deletes the theme; download progress itself tops out at
	 * this same value of 30.
	 */
	public static int minCancelProgress = 30;

	public interface LoadCallback {
		void onFinished(boolean success);
	}

	public static void loadTheme(
                                 final DownloadProgressDialog dialog,
                                 final Theme theme,
                                 final ThemeFileCache cache,
                                 final Context context,
                                 final LoadCallback callback,
                                 View adView) {
		// Returning here leaves the dialog untouched; dialog is not checked and must be non-null.
		if (theme == null || cache == null || context == null) {
			return;
		}
		dialog.showCancelButton(0);
		if (adView!= null) dialog.addAdView(adView);
		dialog.setListener(new DownloadProgressDialog.DownloadListener() {
			@Override
			public void onFinished(boolean isCancelled) {
				if (callback != null) callback.onFinished(!isCancelled);
				dialog.resetDialog();
			}

			@Override
			public void cancel(boolean isCancelled) {
				if (dialog.getProgress() >= minCancelProgress && isCancelled) {
					cache.deleteTheme(theme.uniqid);
				}
				dialog.resetDialog();
			}
		});
		dialog.show();
		cache.downloadTheme(context, theme, new ThemeFileCache.ThemeDownloadListener() {
			@Override
			public void onSuccess() {
				if (dialog.isCancelled()) {
					cache.deleteTheme(theme.uniqid);
				}
			}

			@Override
			public void onProgress(int progress, int total) {
				if (dialog != null) {
					// The long cast keeps progress * 30 from overflowing int for large byte
					// counts; for example 512 of 1024 gives 15.
					dialog.updateProgress((int) ((long) progress * 30 / total));
				}
			}

			@Override
			public void onError() {
				// Arrives on a background thread; the toast, callback and dialog need the main one.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToastText(context, "data error", 0);
						if (callback != null) callback.onFinished(false);
						dialog.resetDialog();
					}
				});
			}
		});
	}

}
