package org.ixvoro.sys.filter.gpu.util;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/** Texture upload through GPUImage's {@link OpenGlUtils}. Must run on the GL thread. */
public class TextureUtils {

    private TextureUtils() {
    }

    /**
     * Uploads the bitmap into texture usedTexId, or into a new texture when it is -1; returns the
     * texture id. recycle frees the bitmap after the upload.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        return OpenGlUtils.loadTexture(bitmap, usedTexId, recycle);
    }
}
