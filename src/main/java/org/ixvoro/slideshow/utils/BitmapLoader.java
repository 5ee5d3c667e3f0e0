package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.bitmap.BitmapLoader2;

/**
 * Decodes a list of images, each scaled to fit maxSize, on a worker thread, and reports on the main
 * thread: onStart first, then the bitmaps in the order of the uris, or onFailed when one of them
 * cannot be decoded.
 */
public class BitmapLoader {

    public interface BitmapLoadCallback {
        void onStart();

        void onFailed();

        void onLoaded(List<Bitmap> bitmaps);
    }

    public static void load(Context context, final List<Uri> uris, final int maxSize, final BitmapLoadCallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Bitmap> bitmaps = new ArrayList<>();
                boolean failed = false;
                for (Uri uri : uris) {
                    Bitmap bitmap = BitmapLoader2.loadBitmap(appContext, uri, maxSize);
                    if (bitmap == null) {
                        failed = true;
                        break;
                    }
                    bitmaps.add(bitmap);
                }
                final boolean fail = failed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fail) {
                            callback.onFailed();
                        } else {
                            callback.onLoaded(bitmaps);
                        }
                    }
                });
            }
        }).start();
    }
}
