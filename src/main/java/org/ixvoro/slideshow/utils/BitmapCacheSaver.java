/*
 * Writes a map of bitmaps to files on a single background thread, one file per map key, and
 * reports the written paths back through a Handler. The static instance comes from init, which
 * starts a fresh executor; setup then supplies the map, format and recycle flags before
 * saveBitmaps is called. shutdown and release stop the executor and clear the shared map under the
 * same lock that a running save holds, so a save in progress finishes with its map before it is
 * cleared.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.slideshow.useless.IUtil;

public class BitmapCacheSaver implements IUtil {
    /**
     * Shared singleton; it is null until init and again after release, so getInstance can return
     * null.
     */
    private static BitmapCacheSaver instance;

    public static BitmapCacheSaver getInstance() {
        return instance;
    }

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new BitmapCacheSaver();
        }
        // Runs on every init, even when the instance already exists, so an earlier executor is
        // shut down and its map cleared first.
        instance.startExecutor();
    }

    public static void release() {
        if (instance != null) {
            instance.shutdown();
        }
        instance = null;
    }

    private Context context;
    private Map<String, Bitmap> bitmaps;
    private Map<String, String> recycleFlags;
    Bitmap.CompressFormat format;

    private ExecutorService executor;
    /**
     * Built on the thread that constructs the saver, so listener callbacks run on that thread's
     * Looper; construction fails on a thread without a Looper.
     */
    private final Handler handler = new Handler();

    public interface CacheSaveListener {
        void onSaved(List<String> saved);

        void onError(Exception e);
    }

    CacheSaveListener listener;

    public BitmapCacheSaver() {
    }

    public void saveBitmaps() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Holding the object's lock stops shutdown from clearing the map while it is being
                // iterated.
                synchronized (BitmapCacheSaver.this) {
                // A null map means setup was never called or shutdown has already run; the
                // listener then gets onSaved(null), not an empty list.
                if (bitmaps == null) {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSaved(null);
                            }
                        });
                    }
                    return;
                }

                FileOutputStream outStream = null;
                try {
                    Set<String> keySet = bitmaps.keySet();
                    Iterator<String> iterator = keySet.iterator();

                    final List<String> paths = new ArrayList<>();
                    while (iterator.hasNext()) {
                        // Each key is used directly as the destination file path.
                        String path = iterator.next().toString();
                        Bitmap bit = bitmaps.get(path);
                        if (bit != null && !bit.isRecycled()) {
                            ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
                            // The whole compressed image is built in memory and then written in
                            // one call; the quality of 100 is ignored by lossless formats such as
                            // PNG.
                            bit.compress(format, 100, outPutStream);
                            byte[] buffer = outPutStream.toByteArray();
                            int size = outPutStream.size();
                            outStream = new FileOutputStream(path);
                            outStream.write(buffer, 0, size);
                            outStream.close();
                            outPutStream.close();

                            // Only bitmaps that were written are listed; null or recycled entries
                            // are skipped without notice.
                            paths.add(path);

                            /*回收*/
                            if (recycleFlags != null) {
                                String flag = recycleFlags.get(path);
                                // Only a flag of Recycle, in any letter case, frees the bitmap
                                // after it is written; any other flag or no flag leaves it to its
                                // owner.
                                if (flag != null && "Recycle".equalsIgnoreCase(flag)) {
                                    if (!bit.isRecycled()) {
                                        bit.recycle();
                                    }
                                }
                            }
                        }
                    }

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSaved(paths);
                            }
                        });
                    }
                } catch (Exception e) {
                    // The first failure ends the loop, so later entries are not written and the
                    // paths written so far are not reported; the last opened stream is closed
                    // here, and closing it a second time does no harm.
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(e);
                            }
                        });
                    }
                }
                }
            }
        });
    }

    public void startExecutor() {
        if (executor != null) {
            shutdown();
        }
        // A single thread makes queued saves run one after another, in the order they were
        // submitted.
        executor = Executors.newFixedThreadPool(1);
    }

    public void setup(Context ctx, Map<String, Bitmap> bitmaps, Bitmap.CompressFormat fmt, Map<String, String> flags) {
        this.bitmaps = bitmaps;
        context = ctx;
        format = fmt;
        recycleFlags = flags;
    }

    public void setListener(CacheSaveListener listener) {
        this.listener = listener;
    }

    public void shutdown() {
        // Saves already queued still run after executor.shutdown, but they find the map null and
        // report onSaved(null).
        if (executor != null) {
            executor.shutdown();
        }
        context = null;
        synchronized (this) {
            if (bitmaps != null) {
                bitmaps.clear();
            }
            bitmaps = null;
        }
    }

    @Override
    public void iua() {

    }

    @Override
    public void iub() {

    }

    @Override
    public void iuc() {

    }
}
