package org.ixvoro.sys.resource;

import android.graphics.Bitmap;

/** Receives a bitmap produced by a resource; the bitmap is null when it could not be made. */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
