package camera.best.libkirakriacamera.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ixvoro.sys.io.save.SaveDir;

/**
 * Saves a picture into a shared folder through the ImageSaver job: IMG_yyyyMMdd_HHmmss_SSS with
 * the format's extension. The callback hears the progress and the saved path and Uri, or the
 * error, on the main thread.
 */
public class BitmapSaver {

    public static void saveBitmap(Context context, Bitmap bitmap, SaveDir dir, Bitmap.CompressFormat format,
                                  ImageSaver.SaveCallback callback) {
        File folder = dir.getDir(context);
        folder.mkdirs();
        String extension = format == Bitmap.CompressFormat.JPEG ? "jpg"
                : format == Bitmap.CompressFormat.PNG ? "png" : "webp";
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
        ImageSaver.initialize(context);
        ImageSaver saver = ImageSaver.getInstance();
        saver.configure(context, bitmap, new File(folder, name).getPath(), format);
        saver.setCallback(callback);
        saver.saveAsync();
    }
}
