package org.ixvoro.sys.resource;

import android.content.Context;
import android.graphics.Bitmap;

import org.ixvoro.sys.bitmap.BitmapLoader2;

/**
 * Base of every listed resource (stickers, sticker groups, effects, filters): a name, a display
 * text and an icon whose location is told by {@link DownloadSource}.
 */
public class DownloadSourceUtil {

    /** Where a resource's file lives. */
    public enum DownloadSource {
        /** An Android resource id (the icon id). */
        RES,
        /** A path inside the APK's assets. */
        ASSERT,
        /** A file downloaded to storage. */
        ONLINE,
        /** A file kept in the app's own storage. */
        CACHE,
        /** Made by applying a filter; the subclass renders it. */
        FILTERED
    }

    protected Context context;
    private String name;
    private String showText;
    private String iconFileName;
    private int iconID;
    private DownloadSource iconType;

    public void setContext(Context context) {
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public DownloadSource getIconType() {
        return iconType;
    }

    public void setIconType(DownloadSource iconType) {
        this.iconType = iconType;
    }

    /**
     * Decodes the icon by its type: RES from the icon id, ASSERT from the assets, ONLINE and CACHE
     * from the file at the icon path. Returns null for FILTERED (subclasses render it), for no
     * type, for a missing path, or when decoding fails. Needs the context set.
     */
    public Bitmap getIconBitmap() {
        if (iconType == DownloadSource.RES) {
            return BitmapLoader2.decodeResource(context.getResources(), iconID);
        }
        if (iconFileName == null) {
            return null;
        }
        if (iconType == DownloadSource.ASSERT) {
            return BitmapLoader2.loadAssetBitmap(context.getResources(), iconFileName);
        }
        if (iconType == DownloadSource.ONLINE || iconType == DownloadSource.CACHE) {
            return BitmapLoader2.loadBitmap(context, iconFileName);
        }
        return null;
    }

    /**
     * Hands the icon to the callback. Here it is decoded at once on the calling thread; subclasses
     * whose icon takes work (FILTERED) override this to deliver it later.
     */
    public void getAsyncIconBitmap(BitmapCallback callback) {
        callback.onBitmapLoaded(getIconBitmap());
    }
}
