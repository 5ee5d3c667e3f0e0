package org.ixvoro.sys.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.ixvoro.sys.resource.BitmapCallback;

/**
 * Runs BitmapLoader2.loadBitmap(Context, Uri, int) on a worker thread and hands the result, or
 * null, to the callback on the main thread.
 */
public class AsyncBitmapLoader {

    public static void loadBitmap(Context context, final Uri uri, final int maxSize, final BitmapCallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapLoader2.loadBitmap(appContext, uri, maxSize);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapLoaded(bitmap);
                    }
                });
            }
        }).start();
    }
}
