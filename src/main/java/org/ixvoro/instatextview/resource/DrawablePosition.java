package org.ixvoro.instatextview.resource;

import android.content.Context;

import org.ixvoro.sys.resource.DownloadSourceUtil;

/**
 * A picture placed around a text, known by its position key and its name; the name is also the
 * picture's file, found by the download source.
 */
public class DrawablePosition extends DownloadSourceUtil {

    private String positionKey;

    public String getPositionKey() {
        return positionKey;
    }

    public void setPositionKey(String positionKey) {
        this.positionKey = positionKey;
    }

    public void setDownloadSource(DownloadSource source) {
        setIconType(source);
    }

    /** Binds the context and points the icon at the picture named by the name. */
    public void prepare(Context context) {
        setContext(context);
        setIconFileName(getName());
    }
}
