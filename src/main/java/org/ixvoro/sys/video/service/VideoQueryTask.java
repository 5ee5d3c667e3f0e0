/*
 * Runs config.loadFolders through MediaStoreReader.inBackground and hands the resulting
 * VideoFolderList to the callback from the receiver. The callback must be set before start,
 * because start reads it once and keeps that value for the whole load.
 */
package org.ixvoro.sys.video.service;

import android.content.Context;

import org.ixvoro.sys.media.MediaStoreReader;

/**
 * One load of the videos off the main thread.
 */
public class VideoQueryTask {

    private final Context context;
    private final VideoLoadConfig config;
    private VideoLoadCallback callback;

    public VideoQueryTask(Context context, VideoLoadConfig config) {
        this.context = context;
        this.config = config;
    }

    public void setCallback(VideoLoadCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Captured here, so a setCallback after start does not reach this load; with none set, the
        // result is dropped.
        final VideoLoadCallback target = callback;
        MediaStoreReader.inBackground(new MediaStoreReader.Work<VideoFolderList>() {
            @Override
            public VideoFolderList run() {
                return config.loadFolders(context);
            }
        }, new MediaStoreReader.Receiver<VideoFolderList>() {
            @Override
            public void onResult(VideoFolderList folders) {
                if (target != null) {
                    target.onLoaded(folders);
                }
            }
        });
    }
}
