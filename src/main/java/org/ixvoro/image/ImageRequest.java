/*
 * Describes one image load, addressed either by a file path with a cached marker or by an InputRes
 * resource, and carries the context and callback that receive the result. Two requests count as
 * equal when their paths match or, failing that, when their resource ids and flag match. A loading
 * marker is set and read by whoever processes the request.
 */
package org.ixvoro.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import org.ixvoro.videoeditor.resouce.InputRes;

public class ImageRequest {

    private String path = null;

    private InputRes resource;
    private boolean cached = false;
    private boolean loading = false;
    /**
     * Public flag that takes part in equals and hashCode, so two requests for one resource id
     * differ when it differs.
     */
    public boolean flag = false;
    private Callback2 callback = null;
    private Context context;


    public ImageRequest(Context context, InputRes res, Callback2 cb) {
        this.context = context;
        this.resource = res;
        this.callback = cb;
        path = null;
    }

    public ImageRequest(Context context, String path, boolean cached, Callback2 cb) {
        this.context = context;
        this.resource = null;
        this.callback = cb;
        this.path = path;
        this.cached = cached;
    }

    public Callback2 getCallback() {
        return callback;
    }

    public Context getContext() {
        return context;
    }

    public String getPath() {
        return path;
    }

    public InputRes getResource() {
        return resource;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * set callback
     */
    public void setCallback(Callback2 cb) {
        this.callback = cb;
    }


    public interface Callback2 {
        void onImageLoaded(Bitmap bm, InputRes res, final String type);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    private boolean fileExists(String fullPath) {
        return null != fullPath && (new File(fullPath)).exists();
    }

    /**
     * Returns null without a resource; for type 0 it returns the source path, for type 1 the
     * resource's image path, and for any other type the marker string "ColorBitmap".
     */
    public String resolveLocalPath() {
        String path = null;
        if (null == resource) {
            return null;
        }
        if (resource.type == 0) {
            path = resource.sourcePath;
            if (!fileExists(path)) {
                return path;
            }
        } else if (resource.type == 1) {
            if (fileExists(null)) {
                return null;
            }
            path = resource.getImagePath();
        } else {
            path = "ColorBitmap";
        }
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (ImageRequest.class != o.getClass()) {
            return false;
        }
        ImageRequest other = (ImageRequest) o;
        // A shared non-null path decides at once; otherwise both need a resource, so a path-only
        // request never equals a resource-only one.
        if (this.path != null && other.getPath() != null && this.path.equals(other.getPath())) {
            return true;
        }
        if (this.resource != null && other.resource != null) {
            return (this.resource.id == other.resource.id && this.flag == other.flag);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the path hash when a path is set; otherwise, for example, id 7 with flag true gives
        // 31 * "7".hashCode() + 1; with neither, 0.
        if (path != null) {
            return path.hashCode();
        }
        if (resource != null) {
            return 31 * String.valueOf(resource.id).hashCode() + (flag ? 1 : 0);
        }
        return 0;
    }

    @Override
    public String toString() {
        return null != resource ? "ImageRequest MediaItem=" + resource.getImagePath()
                : "ImageRequest MediaItem=" + path;
    }
}
