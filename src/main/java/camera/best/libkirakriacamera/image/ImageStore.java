package camera.best.libkirakriacamera.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

import org.dobest.sysutillib.cache.IconCache;

/**
 * Bitmaps kept by key between the camera screens (the capture under "camera_ori_img"), in the
 * app's icon cache, where the share screen reads them too. init must run before save or load.
 */
public class ImageStore {

    private static Context context;

    public static void init(Context context) {
        ImageStore.context = context.getApplicationContext();
    }

    /** Stores the bitmap under key, replacing an older one. */
    public static void save(String key, Bitmap bitmap) throws IOException {
        if (IconCache.save(context, key, bitmap) == null) {
            throw new IOException("Cannot store " + key);
        }
    }

    /** The bitmap stored under key, or null. */
    public static Bitmap load(String key) {
        return IconCache.getBitmap(context, key);
    }
}
