/*
 * Online music library screen that shows a progress dialog for each download reported by the list
 * adapter's callback. onDownloadStart dismisses any dialog still held in onlineDownloadTask, then
 * creates, titles and shows a new one tagged "online_music". Progress and finish events reach that
 * dialog only when their title equals its title. The dialog's listener shows the cancel button on
 * cancel or failure, and resets the dialog when finished.
 */
package org.ixvoro.slideshow.music;

import android.view.View;

import com.weldelix.musiclibrary.resource.MusicListAdapter;
import com.weldelix.musiclibrary.ui.OnlineMusicLibraryActivity;

import org.ixvoro.slideshow.download.DownloadProgressDialog;

public class OnlineMusicLibraryAcitivityAdImpl extends OnlineMusicLibraryActivity {

    /**
     * Dialog of the newest download only; null before the first download starts.
     */
    private DownloadProgressDialog onlineDownloadTask;

    @Override
    public MusicListAdapter.DownloadCallback createSelectionListener() {
        return new MusicListAdapter.DownloadCallback() {
            @Override
            public void onDownloadProgress(String title, int percent) {
                //过滤掉之前的加载事件影响
                if (onlineDownloadTask != null && title.equals(onlineDownloadTask.getTitle())) {
                    onlineDownloadTask.setDownloadProgress(percent);
                }
            }

            @Override
            public void onDownloadFinished(String title) {
                //过滤掉之前的加载事件影响
                if (onlineDownloadTask != null && title.equals(onlineDownloadTask.getTitle())) {
                    onlineDownloadTask.setDownloadProgress(100);
                }
            }

            @Override
            public void onDownloadStart(String title) {
                // Closes the previous download's dialog before the reference is replaced, since
                // afterwards it could no longer be reached.
                if (onlineDownloadTask != null) {
                    onlineDownloadTask.dismiss();
                }
                onlineDownloadTask = new DownloadProgressDialog(OnlineMusicLibraryAcitivityAdImpl.this, "online_music");
                onlineDownloadTask.setTitle(title);
                onlineDownloadTask.setListener(new DownloadProgressDialog.DownloadListener() {
                    @Override
                    public void onFinished(boolean success) {
                        if (!success) {
                            onlineDownloadTask.showCancelButton(View.VISIBLE);
                        }
                        onlineDownloadTask.resetDialog();
                    }

                    @Override
                    public void cancel(boolean reset) {
                        onlineDownloadTask.showCancelButton(View.VISIBLE);
                    }
                });
                onlineDownloadTask.show();
            }
        };
    }
}
