/*
 * For each VideoImageRes the loader first tries the filtered bitmap cached under its filter key,
 * then the unfiltered bitmap under its cache path, and only then decodes it with decodeImage.
 * Decoding reads the cache-path file if it exists; otherwise it decodes the source image at the
 * requested size and applies rotation, border and square padding in that order. A GPU filter is
 * then applied when the resource has one, an icon may be drawn, and the list goes to onLoaded.
 * With makeIcon set, newly decoded bitmaps are also handed, keyed by cache path, to
 * ImageSaveUtils.saveBitmaps.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.border.BorderRenderer;
import org.ixvoro.slideshow.border.WBBorderRes;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.slideshow.useless.IUtil;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.effect.blur.fast.BitmapBlurrer;
import org.ixvoro.sys.filter.gpu.GPUFilterType;

/**
 * Loads the bitmaps for a list of VideoImageRes on a worker thread, optionally through the shared
 * ResourceLoader bitmap cache. onLoaded is posted back through the handler.
 */
public class VideoImageLoader implements IUtil {
    private List<VideoImageRes> images;
    private Context context;

    /*是否同时生成ICON并保存解码图片*/
    private boolean makeIcon = false;

    /**
     * Target edge in pixels: it is passed to BitmapLoader2 for decoding and is also the side of
     * the square output.
     */
    private int size;

    private boolean useCache = false;

    public interface ImageLoadListener {
        void onStart();

        void onLoaded(List<Bitmap> bitmaps, List<VideoImageRes> dResList);

        void onFailed();
    }

    private ImageLoadListener listener;
    /**
     * Built on the constructing thread, which must have a Looper; onLoaded and the save call run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * cache is a Boolean unboxed into useCache, so passing null throws here.
     */
    public VideoImageLoader(Context ctx, List<VideoImageRes> list, int sz, boolean icon, Boolean cache) {
        context = ctx;
        images = list;
        size = sz;
        makeIcon = icon;
        useCache = cache;
    }

    public static void load(Context ctx, List<VideoImageRes> list, int sz, boolean icon, ImageLoadListener loadListener, Boolean cache) {
        VideoImageLoader loader = new VideoImageLoader(ctx, list, sz, icon, cache);
        loader.setListener(loadListener);
        loader.loadAsync();
    }

    public void loadAsync() {
        // A null value turns off every cache read and write below, and also lets the catch recycle
        // what was gathered.
        final ResourceLoader appUtils = useCache ? ResourceLoader.getInstance() : null;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Empty input ends with onLoaded(null, images) and not onFailed.
                if (images == null || images.size() <= 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(null, images);
                            }
                        }
                    });
                    return;
                }

                // One entry is added per resource that produced a bitmap, so this list is shorter
                // than images when any resource fails, while onLoaded still receives the full
                // images list.
                final List<Bitmap> bitmapList = new ArrayList<>();
                try {
                    if (listener != null) {
                        // onStart runs on the worker thread, not through the handler.
                        listener.onStart();
                    }
                    // 待保存的解码图片
                    final Map<String, Bitmap> bitmapMap = new HashMap<>();
                    // Each bitmap queued for saving gets the flag NoRecycle under the same key.
                    final Map<String, String> flagMap = new HashMap<>();
                    String savePath = null;

                    for (VideoImageRes vres : images) {
                        // 去滤镜加载
                        Bitmap bitmap = null;
                        if (appUtils != null && !ResourceLoader.released) {
                            bitmap = appUtils.getCachedBitmap(vres.getFilterCacheKey());
                        }
                        // A filtered hit is put back under its key and the loop moves on, with no
                        // decode, filter or icon for this resource.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (appUtils != null && !ResourceLoader.released) {
                                appUtils.putBitmap(vres.getFilterCacheKey(), bitmap);
                            }
                            bitmapList.add(bitmap);
                            continue;
                        }

                        // 去图片路径加载
                        if (appUtils != null && !ResourceLoader.released) {
                            // Second level: the unfiltered bitmap cached under the cache path.
                            bitmap = appUtils.getCachedBitmap(vres.getCachePath());
                        }
                        if (bitmap == null || bitmap.isRecycled()) {
                            long t1 = System.currentTimeMillis();
                            //图片加载
                            bitmap = decodeImage(vres);
                            long t2 = System.currentTimeMillis();
                            // Only freshly decoded bitmaps are queued for saving, not cache hits;
                            // savePath keeps the last such path and later chooses the save
                            // directory.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // 解码图片保存所需数据准备 //
                                savePath = vres.getCachePath();
                                bitmapMap.put(savePath, bitmap);
                                flagMap.put(savePath, "NoRecycle");
                            }
                        }


                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (appUtils != null && !ResourceLoader.released) {
                                appUtils.putBitmap(vres.getCachePath(), bitmap);
                            }

                            Bitmap filterBitmap = bitmap;
                            InstaFilter iflt = vres.getFilterRes();
                            // No filter, or NOFILTER, keeps the unfiltered bitmap; a null or
                            // recycled filter result also falls back to it.
                            if (iflt != null && iflt.getFilterType() != GPUFilterType.NOFILTER) {
                                long t3 = System.currentTimeMillis();
                                filterBitmap = GpuFilterApplier.applyFilter(context, bitmap, iflt.getFilterType());
                                if (filterBitmap == null || filterBitmap.isRecycled()) {
                                    filterBitmap = bitmap;
                                }
                                long t4 = System.currentTimeMillis();
                            }

                            bitmapList.add(filterBitmap);

                            // When a filter was applied, the unfiltered source is stored again
                            // under the cache path, so that path always maps to the unfiltered
                            // image.
                            if (filterBitmap != bitmap) {
                                if (appUtils != null && !ResourceLoader.released) {
                                    appUtils.putBitmap(vres.getCachePath(), bitmap);
                                }
                            }
                        }

                        // Icons are made only for resources without one, from the unfiltered
                        // bitmap; the whole bitmap is stretched into an ImageIconSize square
                        // without keeping its aspect ratio.
                        if (makeIcon && !vres.hasIcon() && bitmap != null && !bitmap.isRecycled()) {
                            Bitmap vbit = Bitmap.createBitmap(VideoParam.ImageIconSize, VideoParam.ImageIconSize,
                                    Bitmap.Config.ARGB_4444);
                            Canvas canvas = new Canvas(vbit);
                            final Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            final Rect src = new Rect(0, 0, VideoParam.ImageIconSize, VideoParam.ImageIconSize);
                            canvas.drawBitmap(bitmap, dst, src, null);
                            vres.setIcon(vbit);
                        }
                    }

                    // onLoaded is posted before the save, so the listener receives the bitmaps
                    // first.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(bitmapList, images);
                            }
                        }
                    });

                    // 保存解码图片 //
                    if (makeIcon) {
                        if (bitmapMap.size() > 0 && images != null) {
                            // The directory comes from the last decoded cache path and is used for
                            // every entry; for example a/b/c.png gives a/b.
                            final String dir = savePath.substring(0, savePath.lastIndexOf(File.separator));
                            // The save call is posted to the handler's thread and does not run on
                            // this worker.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ImageSaveUtils.saveBitmaps(context.getApplicationContext(), dir, bitmapMap, Bitmap.CompressFormat.PNG, null, flagMap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // On any exception, the bitmaps gathered so far are recycled when the cache
                    // is not in use, and onLoaded is not sent.
                    e.printStackTrace();
                    for (Bitmap bit : bitmapList) {
                        if (appUtils == null && bit != null && !bit.isRecycled()) {
                            bit.recycle();
                        }
                    }
                    // onFailed runs on the worker thread, unlike onLoaded.
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * 加载Image内容
     *
     * @return 加载图片
     */
    public Bitmap decodeImage(VideoImageRes vres) {
        if (null == vres) {
            return null;
        }

        String file = vres.getCachePath();
        // An existing cache-path file is returned as it decodes, with no rotation, border or
        // squaring; a decode error returns null and does not fall back to the source path.
        if (file != null && new File(file).exists()) {
            try {
                return BitmapFactory.decodeFile(file);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        String path = vres.getImagePath();
        int rotate = vres.getRotation();
        if (path != null) {
            // A null or recycled decode returns null before any processing.
            Bitmap bitmap = BitmapLoader2.decodeBitmap(path, size);
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            // Rotating by 90 or 270 swaps width and height; the source is recycled only when
            // createBitmap returned a new bitmap.
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                matrix.setRotate(rotate);
                // 转换后的图片
                Bitmap bmpRotate = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                if (bitmap != bmpRotate && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = bmpRotate;
            }

            /*处理边框*/
            WBBorderRes vborder = vres.getBorderRes();
            if (vborder != null) {
                Bitmap bmpCanvas = null;
                // Non-image border types, including a null type, are rendered at the photo's size;
                // image borders use the resource's own bitmap, which is then recycled below along
                // with the rendered one.
                if (vborder.getBorderType() == null || vborder.getBorderType() != WBBorderRes.BorderType.IMAGE) {
                    // 绘制非图片类型边框 //
                    bmpCanvas = BorderRenderer.createBorderBitmap(context, bitmap.getWidth(), bitmap.getHeight(), vborder, null);
                } else {
                    // 图片类型边框 //
                    bmpCanvas = vborder.getBorderBitmap();
                }
                // 边框与图片求交 //
                Matrix matrix = new Matrix();
                // The border is scaled to the photo; for example a 1000x1000 border over an
                // 800x600 photo scales by 0.8 and 0.6.
                matrix.postScale(((float) bitmap.getWidth()) / bmpCanvas.getWidth(), ((float) bitmap.getHeight()) / bmpCanvas.getHeight());
                Bitmap bmpBackGround = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas backgroundCanvas = new Canvas(bmpBackGround);
                backgroundCanvas.drawBitmap(bmpCanvas, matrix, null);
                if (!bmpCanvas.isRecycled()) {
                    bmpCanvas.recycle();
                }

                Rect dstR = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Paint mPaint = new Paint();
                mPaint.setAntiAlias(true);
                // DST_ATOP keeps the border's pixels on top and takes the result's alpha from the
                // photo, so the photo shows through the border's transparent parts.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

                // 图片绘制 //
                backgroundCanvas.drawBitmap(bitmap, null, dstR, mPaint);
                // The rotated photo is freed as well, leaving only the merged bitmap.
                bitmap.recycle();
                bitmap = bmpBackGround;
            }

            /*处理类型*/
            if (vres.isSquareOutput() && bitmap != null && !bitmap.isRecycled() && (bitmap.getHeight() != bitmap.getWidth())) {
                Bitmap bmpShadow = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas bmCanvas = new Canvas(bmpShadow);

                if (vres.isBlurBackground()) {
                    // The blur source is at most 200 pixels a side and never larger than the
                    // canvas; it is blurred and then scaled up to fill the canvas.
                    int csz = 200;
                    if (bmpShadow.getWidth() < 200) {
                        csz = bmpShadow.getWidth();
                    }
                    if (bmpShadow.getHeight() < csz) {
                        csz = bmpShadow.getHeight();
                    }

                    // 背景模糊处理
                    Bitmap bmp0 = Bitmap.createBitmap(csz, csz, Bitmap.Config.ARGB_8888);
                    Canvas bcx = new Canvas(bmp0);
                    // The centre square is cropped: for a 600x800 image ldif is 200 and rows 100
                    // to 700 are taken; for a wider image columns are cropped instead.
                    int ldif = bitmap.getHeight() - bitmap.getWidth();
                    Rect src = new Rect(0, ldif/2, bitmap.getWidth(), bitmap.getHeight() - ldif/2);
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        int rdif = bitmap.getWidth() - bitmap.getHeight();
                        src = new Rect(rdif/2, 0, bitmap.getWidth() - rdif/2, bitmap.getHeight());
                    }
                    bcx.drawBitmap(bitmap, src, new Rect(0, 0, csz, csz), null);
                    long t1 = System.currentTimeMillis();
                    Bitmap abit = BitmapBlurrer.blur(bmp0, 16, true);
                    long t2 = System.currentTimeMillis();
                    // If the blur returns nothing, the background stays transparent.
                    if (abit != null && !abit.isRecycled()) {
                        Rect dst = new Rect(0, 0, csz, csz);
                        Rect dst1 = new Rect(0, 0, size, size);
                        bmCanvas.drawBitmap(abit, dst, dst1, null);
                        abit.recycle();
                    }
                } else {
                    bmCanvas.drawColor(vres.getBackgroundColor());
                }

                // The image is centred; for size 800 and an 800x600 image, left is 0 and top is
                // 100, and any part larger than size is clipped.
                int left = (size - bitmap.getWidth()) / 2;
                int top = (size - bitmap.getHeight()) / 2;
                // 图片绘制 //
                bmCanvas.drawBitmap(bitmap, left, top, null);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = bmpShadow;
            }
            return bitmap;
        }

        return null;
    }

    public void setListener(ImageLoadListener listener) {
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
