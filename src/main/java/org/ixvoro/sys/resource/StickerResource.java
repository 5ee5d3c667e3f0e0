package org.ixvoro.sys.resource;

import android.content.Context;
import android.graphics.Bitmap;

import org.ixvoro.sys.bitmap.BitmapLoader2;

/**
 * A sticker that a picker offers: a name and icon (from DownloadSourceUtil) and the image that is
 * put on the canvas when it is picked, found by imageSourceType: a resource id (RES), an asset
 * path (ASSERT) or a file path (ONLINE, CACHE).
 */
public class StickerResource extends DownloadSourceUtil {

    /** Receives the image of loadBitmap. */
    public interface LoadCallback {
        void onLoaded(Bitmap bitmap);

        void onFailed();
    }

    protected DownloadSource imageSourceType;
    protected int imageResId;
    private String imageFileName;

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getImageLocation() {
        return imageFileName;
    }

    public void setSourceType(DownloadSource sourceType) {
        this.imageSourceType = sourceType;
    }

    public DownloadSource getImageSource() {
        return imageSourceType;
    }

    /** Decodes the image by its source; null without a source, a location or on failure. */
    public Bitmap getImageBitmap() {
        if (imageSourceType == DownloadSource.RES) {
            return BitmapLoader2.decodeResource(context.getResources(), imageResId);
        }
        if (imageSourceType == null || imageFileName == null) {
            return null;
        }
        if (imageSourceType == DownloadSource.ASSERT) {
            return BitmapLoader2.loadAssetBitmap(context.getResources(), imageFileName);
        }
        return BitmapLoader2.loadBitmap(context, imageFileName);
    }

    /** Binds the context and hands the image to the callback, or reports failure. */
    public void loadBitmap(Context context, LoadCallback callback) {
        setContext(context);
        Bitmap bitmap = getImageBitmap();
        if (bitmap != null) {
            callback.onLoaded(bitmap);
        } else {
            callback.onFailed();
        }
    }
}
