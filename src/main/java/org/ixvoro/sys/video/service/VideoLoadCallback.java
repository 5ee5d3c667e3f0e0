package org.ixvoro.sys.video.service;

/**
 * Gets the result of a video load on the main thread; null when no video was found.
 */
public interface VideoLoadCallback {
    void onLoaded(VideoFolderList folders);
}
