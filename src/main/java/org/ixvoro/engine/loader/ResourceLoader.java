package org.ixvoro.engine.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.image.ImageRequest;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.videoeditor.resouce.InputRes;

/**
 * The editor's shared bitmap loader: decodes slides (a video's frame at its start time, an image,
 * or a colour clip's colour) and files on one worker thread into a memory cache, and hands each
 * result to its callback on the main thread. Full slides are cached under the slide's data path
 * at the target size, thumbnails under its icon path at the icon size. While disabled, requests
 * wait and run once it is enabled again. After release() the shared instance is replaced at the
 * next getInstance().
 */
public class ResourceLoader {

    public static boolean released = false;
    private static ResourceLoader instance;

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean enabled = true;
    private int iconSize = 160;
    private int targetWidth = 720;
    private int targetHeight = 720;

    public static synchronized ResourceLoader getInstance() {
        if (instance == null || released) {
            instance = new ResourceLoader();
            released = false;
        }
        return instance;
    }

    private ResourceLoader() {
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(kb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    /**
     * Size in pixels of the thumbnails' long side.
     */
    public void setSize(int size) {
        iconSize = size;
    }

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setEnabled(boolean enabled) {
        List<Runnable> run = new ArrayList<>();
        synchronized (waiting) {
            this.enabled = enabled;
            if (enabled) {
                run.addAll(waiting);
                waiting.clear();
            }
        }
        for (Runnable r : run) {
            executor.execute(r);
        }
    }

    public Bitmap getCachedBitmap(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = cache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            cache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void releaseBitmap(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    /**
     * An image file at the target size.
     */
    public Bitmap loadImage(Context context, final String path, boolean static_, final ImageRequest.Callback2 callback, boolean animation) {
        Bitmap cached = getCachedBitmap(path);
        if (cached != null) {
            deliver(callback, cached, null, path);
            return cached;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapLoader2.decodeBitmap(path, Math.max(targetWidth, targetHeight));
                putBitmap(path, bitmap);
                deliver(callback, bitmap, null, path);
            }
        });
        return null;
    }

    /**
     * A slide at the target size, cached under its data path.
     */
    public Bitmap loadResImage(final Context context, final InputRes res, final ImageRequest.Callback2 callback, boolean animation) {
        return load(context, res, res.getDataPath(), Math.max(targetWidth, targetHeight), callback);
    }

    /**
     * A slide's thumbnail, cached under its icon path.
     */
    public Bitmap loadBitmap(Context context, InputRes res, ImageRequest.Callback2 callback) {
        return load(context, res, res.getIconPath(), iconSize, callback);
    }

    public Bitmap loadResImageSync(Context context, InputRes res) {
        String key = res.getDataPath();
        Bitmap bitmap = getCachedBitmap(key);
        if (bitmap == null) {
            bitmap = decode(context, res, Math.max(targetWidth, targetHeight));
            putBitmap(key, bitmap);
        }
        return bitmap;
    }

    public void release() {
        released = true;
        synchronized (waiting) {
            waiting.clear();
        }
        executor.shutdownNow();
        cache.evictAll();
    }

    private Bitmap load(final Context context, final InputRes res, final String key, final int maxSize, final ImageRequest.Callback2 callback) {
        Bitmap cached = getCachedBitmap(key);
        if (cached != null) {
            deliver(callback, cached, res, key);
            return cached;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getCachedBitmap(key);
                if (bitmap == null) {
                    bitmap = decode(context, res, maxSize);
                    putBitmap(key, bitmap);
                }
                deliver(callback, bitmap, res, key);
            }
        });
        return null;
    }

    private void submit(Runnable task) {
        synchronized (waiting) {
            if (!enabled) {
                waiting.add(task);
                return;
            }
        }
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    private void deliver(final ImageRequest.Callback2 callback, final Bitmap bitmap, final InputRes res, final String key) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(bitmap, res, key);
            }
        });
    }

    /**
     * Colour clips become a plain square of their colour; videos give the frame at their start
     * time; images are decoded from their file. The long side is at most maxSize.
     */
    private Bitmap decode(Context context, InputRes res, int maxSize) {
        String path = new ImageRequest(context, res, null).resolveLocalPath();
        if (path == null) {
            return null;
        }
        if (res.type == 2) {
            Bitmap bitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(res.backgroundColor);
            return bitmap;
        }
        if (res.type == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                Bitmap frame = retriever.getFrameAtTime(res.startTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                return frame == null ? null : BitmapLoader2.scaleBitmap(frame, maxSize);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return BitmapLoader2.decodeBitmap(path, maxSize);
    }
}
