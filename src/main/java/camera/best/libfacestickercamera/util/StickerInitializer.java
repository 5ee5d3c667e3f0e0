package camera.best.libfacestickercamera.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sets up the sticker camera's files and reads its frame pictures from the assets.
 */
public class StickerInitializer {

    /** Keeps the bitmaps passed between the screens in the app's cache folder. */
    public static void init(Context context) {
        BitmapFileUtils.setDirectory(context.getApplicationContext().getCacheDir());
    }

    /** The asset at path decoded, or null when it is missing or not a picture. */
    public static Bitmap loadBitmap(Resources resources, String path) {
        InputStream in = null;
        try {
            in = resources.getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
