package camera.best.libfacestickercamera.util;

import android.content.Context;

/**
 * Sets up the sticker camera's files.
 */
public class StickerInitializer {

    /** Keeps the bitmaps passed between the screens in the app's cache folder. */
    public static void init(Context context) {
        BitmapFileUtils.setDirectory(context.getApplicationContext().getCacheDir());
    }
}
