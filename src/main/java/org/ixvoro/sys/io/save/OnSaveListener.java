package org.ixvoro.sys.io.save;

import android.net.Uri;

/**
 * Outcome of BitmapSaver.saveBitmap, reported on the main thread.
 */
public interface OnSaveListener {
    void onSaved(String path, Uri uri);

    void onSaveFailed(Exception e);
}
