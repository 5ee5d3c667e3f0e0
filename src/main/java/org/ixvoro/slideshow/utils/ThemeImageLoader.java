/*
 * Loads bitmaps for a list of ThemeRes on a new thread and hands them to a listener on the
 * Handler's thread. Local images, sourceType 0, come from assets or from a directory; online
 * images, type 1, only get a URL-based key to look up in the cache; any other type yields no
 * bitmap. When caching is on, each key is read from and written to the ResourceLoader bitmap
 * cache. onLoaded gets two parallel lists that hold only the resources whose bitmap was found.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.slideshow.theme.ThemeRes;
import org.ixvoro.slideshow.useless.IUtil;

public class ThemeImageLoader implements IUtil {
    private List<ThemeRes> themes;
    private Context context;

    private String fileDir = null;
    private String urlBase = null;

    private boolean useCache = false;
    private boolean fromAssets = true;

    public interface ThemeLoadListener {
        void onStart();

        void onLoaded(List<Bitmap> bitmaps, List<ThemeRes> resList);

        void onFailed();
    }

    private ThemeLoadListener listener;
    /**
     * Built on the constructing thread, which must have a Looper; onLoaded is delivered on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * cache is a Boolean unboxed into useCache, so passing null throws here.
     */
    public ThemeImageLoader(Context ctx, List<ThemeRes> list, Boolean cache, String urlb, boolean assets, String fdir) {
        context = ctx;
        themes = list;
        useCache = cache;
        fromAssets = assets;
        fileDir = fdir;
        urlBase = urlb;
    }

    public void loadAsync() {
        // Resolved on the calling thread; a null value turns off both cache reads and cache writes
        // below.
        final ResourceLoader appUtils = useCache ? ResourceLoader.getInstance() : null;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Empty input, or file mode with no directory, ends with onLoaded(null, themes)
                // and not onFailed.
                if (themes == null || themes.size() <= 0 || (fromAssets == false && fileDir == null)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(null, themes);
                            }
                        }
                    });
                    return;
                }

                final List<Bitmap> bitmapList = new ArrayList<>();
                final List<ThemeRes> dResList = new ArrayList<>();
                try {
                    if (listener != null) {
                        // onStart runs on the worker thread, not through the handler as onLoaded
                        // does.
                        listener.onStart();
                    }

                    for (ThemeRes res : themes) {
                        Bitmap bitmap = null;
                        String filePath = null;
                        if (res.sourceType == 0) {
                            if (fromAssets) {
                                filePath = res.imageName;
                            } else {
                                filePath = fileDir + File.separator + res.imageName;
                            }
                        } else if (res.sourceType == 1) {
                            // Online images are never decoded here, so they reach the result only
                            // when the cache already holds this key; for example urlBase base/ and
                            // onlineName a.png give the key base/a.png.
                            filePath = urlBase + res.onlineName;
                        } else {
                            // 其他类型无需加载图片 //
                            filePath = null;
                        }

                        // 缓存
                        if (filePath != null) {
                            // ResourceLoader.released is checked before each cache access, so
                            // nothing is read or stored once the cache has been released.
                            if (appUtils != null && !ResourceLoader.released) {
                                bitmap = appUtils.getCachedBitmap(filePath);
                            }
                        }

                        if (bitmap == null || bitmap.isRecycled()) {
                            if (res.sourceType == 0) {
                                try {
                                    if (fromAssets) {
                                        // In asset mode the image name is a path relative to the
                                        // assets root; in file mode it is joined to fileDir.
                                        InputStream is = context.getAssets().open(filePath);
                                        try {
                                            bitmap = BitmapFactory.decodeStream(is);
                                        } finally {
                                            is.close();
                                        }
                                    } else {
                                        bitmap = BitmapFactory.decodeFile(filePath);
                                    }
                                } catch (Exception e) {
                                    // A failed open or decode drops only this resource, and the
                                    // loop goes on to the next one.
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (appUtils != null && !ResourceLoader.released) {
                                // The bitmap is put back even when it came from the cache;
                                // filePath is never null here, since only types 0 and 1 can yield
                                // a bitmap.
                                appUtils.putBitmap(filePath, bitmap);
                            }

                            bitmapList.add(bitmap);
                            dResList.add(res);
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(bitmapList, dResList);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Bitmaps loaded before the failure are recycled, and onFailed is called on
                    // the worker thread, not through the handler.
                    for (Bitmap bit : bitmapList) {
                        if (bit != null && !bit.isRecycled()) {
                            bit.recycle();
                        }
                    }
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }
        });
        t.start();
    }

    public void setListener(ThemeLoadListener listener) {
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
