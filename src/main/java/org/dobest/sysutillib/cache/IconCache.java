package org.dobest.sysutillib.cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.ixvoro.sys.bitmap.BitmapLoader2;

/**
 * Bitmaps kept by key in the app's cache folder "<cacheDir>/icons". The file name is the key
 * itself, so "<getDir()>/<key>" is the path of a stored bitmap.
 */
public class IconCache {

    /** Path of the cache folder, created if absent. */
    public static String getDir(Context context) {
        File dir = new File(context.getCacheDir(), "icons");
        dir.mkdirs();
        return dir.getPath();
    }

    public static boolean exists(Context context, String key) {
        return new File(getDir(context), key).isFile();
    }

    /** Writes the bitmap as PNG under key, replacing any older one; returns its path, or null on failure. */
    public static String save(Context context, String key, Bitmap bitmap) {
        File file = new File(getDir(context), key);
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return file.getPath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.delete();
        return null;
    }

    /** The bitmap stored under key, or null when there is none. */
    public static Bitmap getBitmap(Context context, String key) {
        return BitmapLoader2.loadBitmap(context, new File(getDir(context), key).getPath());
    }
}
