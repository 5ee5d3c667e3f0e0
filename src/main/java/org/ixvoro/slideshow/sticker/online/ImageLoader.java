/*
 * Loads bitmaps from file paths or resource paths into ImageViews and keeps them in a memory cache
 * keyed by path. A load call submits a task to a five-thread pool. On a cache hit the task posts
 * setImageBitmap to the handler. Otherwise it posts a second task to the handler, which decodes
 * through BitmapLoader2, caches the result and displays it. The handler is bound to the Looper of
 * whichever thread constructs the loader, so both the decode and the display run on that thread.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import org.ixvoro.sys.bitmap.BitmapLoader2;

public class ImageLoader implements IStickerOnline {

    /**
     * Worker threads serve both load kinds. Their only work is the cache lookup and, for files,
     * the existence check.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Created lazily by getInstance. The constructor is public, so any separately built instance
     * has its own cache and pool.
     */
    private static ImageLoader instance = null;
    LruCache<String, Bitmap> cache = null;
    final Handler handler = new Handler();

    public ImageLoader() {
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // The budget is in bytes, an eighth of the heap limit. For example, a 256 MB maxMemory
        // gives a cache of 33554432 bytes.
        final int cacheSize = (int) (maxMemory / 8);
        cache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOf(String key, Bitmap value) {
                // An entry is weighed by its pixel bytes, matching the byte budget. For example, a
                // 200x200 ARGB_8888 bitmap has 800 row bytes, so it weighs 800 * 200 = 160000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {

            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Load an image specified by the given path from file
     * <p>
     * Once the image is loaded and decoded, it is displayed in an ImageView
     *
     * @param path      Path of file or resource name
     * @param imgView   ImageView to be displayed
     * @param reqSize   Size of required image
     */
    public void loadFromFile(final Context context, final String path, final ImageView imgView, final int reqSize) {
        executor.submit(new LoadFileTask(this, path, context, reqSize, imgView));
    }

    /**
     * Load an image specified by the given path from resource
     * <p>
     * Once the image is loaded and decoded, it is displayed in an ImageView
     *
     * @param path      Path of file or resource name
     * @param imgView   ImageView to be displayed
     * @param reqSize   Size of required image
     */
    public void loadFromResource(final Context context, final String path, final ImageView imgView, final int reqSize) {
        executor.submit(new LoadResourceTask(this, path, context, reqSize, imgView));
    }

    class LoadFileTask implements Runnable {

        final Context context;
        final String path;
        final int reqSize;
        final ImageView imageView;
        final ImageLoader imageLoader;

        public LoadFileTask(ImageLoader imageLoader, final String path, Context context, final int reqSize, final ImageView imgView) {
            this.imageLoader = imageLoader;
            this.path = path;
            this.context = context;
            this.reqSize = reqSize;
            this.imageView = imgView;
        }

        @Override
        public void run() {
            final Bitmap bmp = cache.get(path);
            // A recycled bitmap can no longer be drawn. It is treated as a miss and its entry is
            // removed, so a fresh decode replaces it.
            if (bmp != null && !bmp.isRecycled()) {

                handler.post(() -> imageView.setImageBitmap(bmp));
                return;
            } else {

                cache.remove(path);
            }

            File file = new File(path);
            // For a missing file nothing is posted, and the ImageView keeps whatever it already
            // shows.
            if (!file.exists()) {
                return;
            }
            handler.post(new ShowFileBitmapTask(this));
        }

        class ShowFileBitmapTask implements Runnable {

            final LoadFileTask loadTask;

            public ShowFileBitmapTask(LoadFileTask loadTask) {
                this.loadTask = loadTask;
            }

            @Override
            public void run() {
                // A null or recycled decode result leaves the view unchanged and adds nothing to
                // the cache.
                final Bitmap bmp = BitmapLoader2.loadBitmap(loadTask.context, loadTask.path, loadTask.reqSize);
                if (bmp == null || bmp.isRecycled()) {
                    return;
                }
                // Caching before display lets later requests for the same path take the fast path
                // on the worker thread.
                loadTask.imageLoader.cache.put(loadTask.path, bmp);
                loadTask.imageView.setImageBitmap(bmp);
            }
        }
    }


    class LoadResourceTask implements Runnable {

        final Context context;
        final String path;
        final int reqSize;
        final ImageView imageView;
        final ImageLoader imageLoader;

        public LoadResourceTask(ImageLoader imageLoader, final String path, Context context, final int reqSize, final ImageView imgView) {
            this.imageLoader = imageLoader;
            this.path = path;
            this.context = context;
            this.reqSize = reqSize;
            this.imageView = imgView;
        }

        @Override
        public void run() {
            final Bitmap bmp = cache.get(path);
            if (bmp != null && !bmp.isRecycled()) {
                handler.post(() -> imageView.setImageBitmap(bmp));
                return;
            } else {
                cache.remove(path);
            }

            // No existence check is made here. The path goes straight to the resource decode on
            // the handler thread.
            handler.post(new ShowResourceBitmapTask(this));
        }

        class ShowResourceBitmapTask implements Runnable {
            final LoadResourceTask loadTask;

            public ShowResourceBitmapTask(LoadResourceTask loadTask) {
                this.loadTask = loadTask;
            }

            @Override
            public void run() {
                Resources res = loadTask.context.getResources();
                // The path and the requested size are passed with the context's Resources. A
                // failed decode returns early, just as in the file task.
                final Bitmap bmp = BitmapLoader2.loadAssetBitmap(res, loadTask.path, loadTask.reqSize);
                if (bmp == null || bmp.isRecycled()) {
                    return;
                }

                loadTask.imageLoader.cache.put(loadTask.path, bmp);
                loadTask.imageView.setImageBitmap(bmp);
            }
        }
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }
}
