package org.ixvoro.sys.image;

import android.graphics.Bitmap;

/**
 * Receives a thumbnail decoded by BitmapCache.loadBitmap, on the main thread; id is the
 * string form of the image URI it was asked for.
 */
public interface BitmapLoadCallback {
    void onBitmapLoaded(Bitmap bitmap, String id);
}
