package camera.best.libkirakriacamera.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Process-wide cache sized in kilobytes to a quarter of the maximum heap. The worker pool and
 * pending lists are only touched by release().
 */
public class BitmapCache {
    private static BitmapCache instance = new BitmapCache();
    private LruCache<String, Bitmap> lruCache = null;
    private boolean released = false;
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors
            .newFixedThreadPool(4);
    private ArrayList<?> pendingRequests = new ArrayList<>();
    private ArrayList<?> pendingTasks = new ArrayList<>();
    private boolean initialized = false;

    private int quality = 50;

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
