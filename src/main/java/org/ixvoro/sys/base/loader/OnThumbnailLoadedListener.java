package org.ixvoro.sys.base.loader;

import android.graphics.Bitmap;

import org.ixvoro.sys.base.ImageMediaItem;

/**
 * Gets a folder's thumbnail on the main thread, with the image it was made from; the bitmap is
 * null when the image could not be decoded.
 */
public interface OnThumbnailLoadedListener {
    void onThumbnailLoaded(Bitmap bitmap, ImageMediaItem item);
}
