/*
 * Loads bitmaps through one process-wide instance. loadImage first checks an in-memory LRU cache
 * keyed by path; on a miss, it hands decode to a pool of three threads. decode fetches http and
 * https addresses over HttpURLConnection and reads anything else as a file. It throws IOException
 * for an empty path or undecodable data. Results and errors are posted back on the main looper,
 * and each decoded bitmap is cached before its callback runs.
 */
package org.ixvoro.slideshow.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes images from an http(s) address or a file path on background threads, keeping recent
 * ones in memory; the callback hears the bitmap or the error on the main thread.
 */
public class ImageLoader {

    public interface LoadCallback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception e);
    }

    private static ImageLoader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Capacity is a sixteenth of the heap limit in bytes, since sizeOf counts bitmap bytes. For
     * example, a 256 MB limit gives 16 MB, which holds four 4 MB bitmaps of 1024x1024 ARGB_8888.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(Context context, final String path, final LoadCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A null path skips the cache, whose keys cannot be null. A hit calls onSuccess at once on
        // the calling thread, and a recycled bitmap counts as a miss.
        Bitmap cached = path == null ? null : cache.get(path);
        if (cached != null && !cached.isRecycled()) {
            callback.onSuccess(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(path);
                    cache.put(path, bitmap);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(bitmap);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    private static Bitmap decode(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no image path");
        }
        Bitmap bitmap;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            // A connect or read timeout throws and is reported through onFailure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }
}
