package camera.best.libfacestickercamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps handed between the camera screens by name (the capture is "camera_ori_img"), kept as
 * PNG files in the library's folder: the app's cache once StickerInitializer.init has run, the
 * temporary folder before that.
 */
public class BitmapFileUtils {

    private static File directory;

    static void setDirectory(File dir) {
        directory = dir;
    }

    private static File fileFor(String name) {
        File dir = directory != null ? directory : new File(System.getProperty("java.io.tmpdir"));
        return new File(dir, name);
    }

    /** Stores the bitmap under name, replacing an older one. */
    public static void writeBitmap(String name, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(fileFor(name));
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write " + name);
            }
        } finally {
            out.close();
        }
    }

    /** The bitmap stored under name, or null. */
    public static Bitmap readBitmap(String name) {
        File file = fileFor(name);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static boolean deleteFile(String name) {
        return fileFor(name).delete();
    }
}
