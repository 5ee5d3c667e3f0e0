/*
 * Saves a bitmap off the main thread: each saveBitmap call starts its own thread. That thread runs
 * write, which takes the folder from SaveDir, builds a timestamped name and compresses into the
 * file. It then asks the media scanner to index the file under the MIME type derived from the
 * format. Outcomes return through a main-looper Handler. The bitmap is read on the worker thread,
 * so the caller must not recycle it until the listener is called.
 */
package org.ixvoro.sys.io.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a bitmap as a new picture file and hands it to the media scanner so galleries list it.
 */
public class BitmapSaver {

    /**
     * Compresses and writes on a worker thread, to dir/IMG_yyyyMMdd_HHmmss_SSS.jpg (.png, .webp
     * after the format), at quality 100. The listener gets the file path and its file URI, or
     * the exception, on the main thread.
     */
    public static void saveBitmap(Context context, final Bitmap bitmap, final SaveDir dir,
                                  final Bitmap.CompressFormat format, final OnSaveListener listener) {
        // The worker and the scanner hold the application context rather than the caller's, so a
        // running save does not keep an activity alive.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure in write skips the scan and the success post and lands in the
                    // catch below.
                    final File file = write(appContext, bitmap, dir, format);
                    // The scan is started but not awaited: with no callback, onSaved can run
                    // before galleries see the file.
                    MediaScannerConnection.scanFile(appContext, new String[]{file.getAbsolutePath()},
                            new String[]{mimeType(format)}, null);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaved(file.getAbsolutePath(), Uri.fromFile(file));
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaveFailed(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static File write(Context context, Bitmap bitmap, SaveDir dir, Bitmap.CompressFormat format) throws IOException {
        File folder = dir.getDir(context);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // Locale.US keeps the digits ASCII whatever the device language.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                + "." + extension(format);
        File file = new File(folder, name);
        OutputStream out = new FileOutputStream(file);
        boolean written = false;
        try {
            // Quality 100 is the top of the 0 to 100 scale; PNG ignores it because it is lossless.
            if (!bitmap.compress(format, 100, out)) {
                throw new IOException("Cannot compress the bitmap");
            }
            written = true;
        } finally {
            out.close();
            // A half-written picture is not left behind.
            if (!written) {
                file.delete();
            }
        }
        return file;
    }

    private static String extension(Bitmap.CompressFormat format) {
        if (format == Bitmap.CompressFormat.JPEG) {
            return "jpg";
        }
        return format == Bitmap.CompressFormat.PNG ? "png" : "webp";
    }

    private static String mimeType(Bitmap.CompressFormat format) {
        String ext = extension(format);
        // Only jpg needs renaming: JPEG gives image/jpeg, PNG image/png and every other format
        // image/webp.
        return "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
    }
}
