package org.ixvoro.instafilter.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.BitmapCallback;
import org.ixvoro.sys.resource.DownloadSourceUtil;

/**
 * One colour look in a filter list: its GPUFilterType, its label, and an icon that is a picture
 * rendered with the look when the icon type is FILTERED.
 */
public class InstaFilter extends DownloadSourceUtil {

    /** Icons are rendered one at a time, off the main thread. */
    private static final ExecutorService ICON_RENDERER = Executors.newSingleThreadExecutor();

    private GPUFilterType filterType = GPUFilterType.NOFILTER;
    private DownloadSource imageType;
    private Bitmap srcBitmap;
    private boolean showText;
    private int textColor;

    public GPUFilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(GPUFilterType filterType) {
        this.filterType = filterType;
    }

    /** Where the picture to render lives when no source bitmap is set: ASSERT, the icon file. */
    public void setImageType(DownloadSource imageType) {
        this.imageType = imageType;
    }

    /** The picture icons are rendered from; it is read, never recycled here. */
    public void setSrcBitmap(Bitmap srcBitmap) {
        this.srcBitmap = srcBitmap;
    }

    public void setIsShowText(boolean showText) {
        this.showText = showText;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * FILTERED icons: the source bitmap (or, without a usable one, the image the image type
     * names) rendered with this look on a worker thread, as a new bitmap handed to the callback
     * on the main thread; null when there is no picture. Other icon types load as in
     * DownloadSourceUtil.
     */
    @Override
    public void getAsyncIconBitmap(final BitmapCallback callback) {
        if (getIconType() != DownloadSource.FILTERED) {
            super.getAsyncIconBitmap(callback);
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Bitmap src = srcBitmap;
        ICON_RENDERER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap picture = src != null && !src.isRecycled() ? src : decodeImage();
                final Bitmap icon = picture == null ? null
                        : GpuFilterApplier.applyFilter(context, picture, filterType);
                if (picture != null && picture != src) {
                    picture.recycle();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapLoaded(icon);
                    }
                });
            }
        });
    }

    private Bitmap decodeImage() {
        if (imageType != DownloadSource.ASSERT || getIconFileName() == null || getIconFileName().isEmpty()) {
            return null;
        }
        try (InputStream in = context.getAssets().open(getIconFileName())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
