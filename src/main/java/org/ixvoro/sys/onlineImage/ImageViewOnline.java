package org.ixvoro.sys.onlineImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import org.ixvoro.sys.bitmap.BitmapLoader2;

/**
 * An ImageView that shows an image from a URL, kept in the app's cache folder after the first
 * download.
 */
public class ImageViewOnline extends ImageView {

    private String currentUrl;

    public ImageViewOnline(Context context) {
        super(context);
    }

    public ImageViewOnline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewOnline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clears the view, then shows the image once it is on disk. A view rebound to another URL
     * meanwhile keeps the newer one.
     */
    public void setImageBitmapFromUrl(final String url) {
        currentUrl = url;
        setImageBitmap(null);
        if (url == null || url.isEmpty()) {
            return;
        }
        File cached = new File(new File(getContext().getCacheDir(), "online_images"), Integer.toHexString(url.hashCode()));
        if (cached.exists()) {
            setImageBitmap(BitmapLoader2.loadBitmap(getContext(), cached.getPath()));
            return;
        }
        OnlineImageLoader.getInstance().downloadImage(getContext(), url, cached.getPath(),
                new OnlineImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoaded(String path) {
                        if (url.equals(currentUrl)) {
                            setImageBitmap(BitmapLoader2.loadBitmap(getContext(), path));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });
    }
}
