package org.ixvoro.sys.video.service;

import android.content.Context;

import java.util.List;

import org.ixvoro.sys.media.MediaStoreReader;

/**
 * Reads the videos of the media store for the video pickers.
 */
public class VideoLoadConfig {

    /** Reads the store on the calling thread; null when it holds no video. */
    public VideoFolderList loadFolders(Context context) {
        List<VideoMediaItem> items = MediaStoreReader.readVideos(context.getContentResolver());
        return items.isEmpty() ? null : new VideoFolderList(items);
    }
}
