/*
 * Music library screen that shows a progress dialog for each download reported by the library's
 * list adapter, and logs tab switches to analytics. onDownloadStart creates a new dialog tagged
 * "music", titles and shows it, and stores it in downloadTask. Progress and finish events update
 * that dialog only when their title equals the dialog's title, so events from an earlier download
 * are ignored. The dialog's own listener shows its cancel button on cancel or failure, and resets
 * the dialog when it finishes.
 */
package org.ixvoro.slideshow.music;

import android.text.TextUtils;
import android.view.View;

import com.weldelix.musiclibrary.resource.MusicListAdapter;
import com.weldelix.musiclibrary.ui.MusicLibraryActivity;

import org.ixvoro.slideshow.download.DownloadProgressDialog;
import org.ixvoro.slideshow.utils.FlurryEventUtils;

public class MusicLibraryAcitivityAdImpl extends MusicLibraryActivity{

    /**
     * Dialog of the most recent download; null until the first onDownloadStart and replaced by
     * each later one.
     */
    private DownloadProgressDialog downloadTask;

    @Override
    public MusicListAdapter.DownloadCallback createSelectionListener() {
        return new MusicListAdapter.DownloadCallback() {
            @Override
            public void onDownloadProgress(String title, int percent) {
                //过滤掉之前的加载事件影响
                if (downloadTask != null && title.equals(downloadTask.getTitle())) {
                    downloadTask.setDownloadProgress(percent);
                }
            }

            @Override
            public void onDownloadFinished(String title) {
                //过滤掉之前的加载事件影响
                if (downloadTask != null && title.equals(downloadTask.getTitle())) {
                    // A finished download is passed to the dialog as progress 100 rather than
                    // through a separate call.
                    downloadTask.setDownloadProgress(100);
                }
            }

            @Override
            public void onDownloadStart(String title) {
                downloadTask = new DownloadProgressDialog(MusicLibraryAcitivityAdImpl.this, "music");
                downloadTask.setTitle(title);
                downloadTask.setListener(new DownloadProgressDialog.DownloadListener() {
                    @Override
                    public void onFinished(boolean success) {
                        // On failure the cancel button is made visible before the dialog is reset.
                        if (!success) {
                            downloadTask.showCancelButton(View.VISIBLE);
                        }
                        downloadTask.resetDialog();
                    }

                    @Override
                    public void cancel(boolean reset) {
                        downloadTask.showCancelButton(View.VISIBLE);
                    }
                });
                downloadTask.show();
            }
        };
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        String fName = "";
        // Tab positions 0 to 3 map to event names. For example, position 2 logs LOCAL, while
        // position 4 leaves fName empty and nothing is logged.
        if (position == 0) {
            fName = "DOWN";
        } else if (position == 1) {
            fName = "ONLINE";
        } else if (position == 2) {
            fName = "LOCAL";
        } else if (position == 3) {
            fName = "HISTORY";
        }
        if (!TextUtils.isEmpty(fName)) {
            FlurryEventUtils.logEvent(this, "slideshow_music_use", "slideshow_music_use", fName);
        }
    }
}
