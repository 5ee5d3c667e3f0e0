package camera.best.libkirakriacamera.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.image.BitmapLoadCallback;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Process-wide cache sized in kilobytes to a quarter of the maximum heap. loadBitmap fills it
 * with thumbnails decoded on the worker pool; pendingTasks is only touched by release().
 */
public class BitmapCache {
    private static BitmapCache instance = new BitmapCache();
    private LruCache<String, Bitmap> lruCache = null;
    private boolean released = false;
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors
            .newFixedThreadPool(4);
    private LinkedBlockingDeque<Request> pendingRequests = new LinkedBlockingDeque<>();
    private ArrayList<?> pendingTasks = new ArrayList<>();
    private boolean initialized = false;

    private int quality = 50;
    private volatile boolean loadEnabled = true;

    public BitmapCache() {
        // Get maximum available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;
        // If construction throws, the error is only printed and lruCache stays null.
        try {
            lruCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable r) {
            r.printStackTrace();
        }
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * While disabled, loadBitmap only answers from the cache and queues nothing.
     */
    public void setLoadEnabled(boolean enabled) {
        loadEnabled = enabled;
    }

    /**
     * Returns the cached thumbnail of uri at once, or null after queueing a decode (long side at
     * most size, turned upright by its EXIF) that is cached and then handed to callback on the
     * main thread, with uri.toString() as id. Only the newest maxPending queued requests are kept
     * and the newest is decoded first, so rows scrolled past quickly are skipped.
     */
    public Bitmap loadBitmap(Context context, Uri uri, int size, int maxPending, BitmapLoadCallback callback) {
        String key = uri.toString();
        if (lruCache != null) {
            Bitmap cached = lruCache.get(key);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }
        if (!loadEnabled || released) {
            return null;
        }
        pendingRequests.addLast(new Request(context.getApplicationContext(), uri, key, size, callback));
        while (pendingRequests.size() > maxPending) {
            pendingRequests.pollFirst();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                decodeNext();
            }
        });
        return null;
    }

    /**
     * Runs on a worker. release() may clear the fields meanwhile, so they are read once.
     */
    private void decodeNext() {
        LinkedBlockingDeque<Request> queue = pendingRequests;
        final Request request = queue == null ? null : queue.pollLast();
        if (request == null) {
            return;
        }
        final Bitmap bitmap = BitmapLoader2.loadBitmap(request.context, request.uri, request.size);
        LruCache<String, Bitmap> cache = lruCache;
        if (bitmap == null || released) {
            return;
        }
        if (cache != null) {
            cache.put(request.key, bitmap);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.callback.onBitmapLoaded(bitmap, request.key);
            }
        });
    }

    private static class Request {
        final Context context;
        final Uri uri;
        final String key;
        final int size;
        final BitmapLoadCallback callback;

        Request(Context context, Uri uri, String key, int size, BitmapLoadCallback callback) {
            this.context = context;
            this.uri = uri;
            this.key = key;
            this.size = size;
            this.callback = callback;
        }
    }

    /**
     * Each instance releases only once. Clearing the static instance makes the next getInstance()
     * build a fresh cache and pool.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                executor = null;
            }

        }
        if (lruCache != null) {
            lruCache.evictAll();
            lruCache = null;
        }
        if (pendingRequests != null) {
            pendingRequests.clear();
            pendingRequests = null;
        }
        if (pendingTasks != null) {
            pendingTasks.clear();
            pendingTasks = null;
        }
        instance = null;
    }
}
