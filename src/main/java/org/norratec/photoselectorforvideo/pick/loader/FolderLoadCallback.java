package org.norratec.photoselectorforvideo.pick.loader;

/**
 * Gets the result of a load on the main thread; null when no image was found.
 */
public interface FolderLoadCallback {
    void onLoaded(BucketDataSource dataSource);
}
