/*
 * Each TransImageLoader serves one TransRes; the static load builds one, sets its listener and
 * starts it. The save type chooses both the cache key and the decode source: the asset path for
 * ASSETS, and the local path for ONLINE only once the resource is downloaded. The result goes to
 * onLoaded through the Handler and may be null, while onStart and onError run on the worker
 * thread.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.useless.IUtil;

/**
 * Loads one transition bitmap on a worker thread, from an asset or a downloaded file, through the
 * ResourceLoader cache.
 */
public class TransImageLoader implements IUtil {
    private Context context;
    private TransRes res;

    private boolean useCache = false;

    public interface TransLoadListener {
        void onStart();

        void onLoaded(Bitmap bitmap, TransRes res);

        void onError();
    }

    private TransLoadListener listener;
    /**
     * Built on the constructing thread, which must have a Looper; onLoaded is delivered there.
     */
    private final Handler handler = new Handler();

    public TransImageLoader(Context ctx, TransRes r, boolean cache) {
        context = ctx;
        res = r;
        useCache = cache;
    }

    public static void load(Context ctx, TransRes r, TransLoadListener loadListener, boolean cache) {
        TransImageLoader loader = new TransImageLoader(ctx, r, cache);
        loader.setListener(loadListener);

        loader.loadAsync();
    }

    public void loadAsync() {
        // The instance is fetched even when caching is off, but then it is only held and never
        // used.
        final ResourceLoader appUtils = ResourceLoader.getInstance();
        // cacheUtils is null when useCache is not set, so the cache is then neither read nor
        // written.
        final ResourceLoader cacheUtils = useCache ? appUtils : null;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null | res == null) {
                        listener.onStart();
                    }

                    // The elapsed time covers the cache lookup and the decode, and is logged below
                    // in milliseconds.
                    long start = System.currentTimeMillis();
                    Bitmap bitmap = null;
                    // A cache hit skips decoding; a recycled cached bitmap counts as a miss.
                    if (cacheUtils != null && !ResourceLoader.released) {
                        if (res.getSaveType() == TransRes.ResSaveType.ASSETS) {
                            bitmap = cacheUtils.getCachedBitmap(res.getAssetPath());
                        } else if (res.getSaveType() == TransRes.ResSaveType.ONLINE) {
                            if (res.isDownloaded()) {
                                bitmap = cacheUtils.getCachedBitmap(res.getLocalPath());
                            }
                        }
                    }

                    if (bitmap == null || bitmap.isRecycled()) {
                        if (res.getSaveType() == TransRes.ResSaveType.ASSETS) {
                            // A missing asset throws from open and ends in onError.
                            InputStream is = context.getAssets().open(res.getAssetPath());
                            try {
                                bitmap = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                        } else if (res.getSaveType() == TransRes.ResSaveType.ONLINE) {
                            // An ONLINE resource that is not downloaded yet, or any other save
                            // type, leaves bitmap null, and onLoaded is still posted with null.
                            if (res.isDownloaded()) {
                                bitmap = BitmapFactory.decodeFile(res.getLocalPath());
                            }
                        }
                    }
                    Log.i("SlideShow", "getImage coast:" + (System.currentTimeMillis() - start));

                    // The bitmap is stored under the same key it was looked up with, so the next
                    // load of this resource hits the cache.
                    if (cacheUtils != null && !ResourceLoader.released
                            && bitmap != null && !bitmap.isRecycled()) {
                        if (res.getSaveType() == TransRes.ResSaveType.ASSETS) {
                            cacheUtils.putBitmap(res.getAssetPath(), bitmap);
                        } else if (res.getSaveType() == TransRes.ResSaveType.ONLINE) {
                            if (res.isDownloaded()) {
                                cacheUtils.putBitmap(res.getLocalPath(), bitmap);
                            }
                        }
                    }

                    final Bitmap finalBitmap = bitmap;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                // finalBitmap can be null, so listeners must handle a null bitmap.
                                listener.onLoaded(finalBitmap, res);
                            }
                        }
                    });
                } catch (Exception e) {
                    // onError runs on the worker thread, not through the handler.
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        });
        t.start();
    }

    public void setListener(TransLoadListener listener) {
        this.listener = listener;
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
