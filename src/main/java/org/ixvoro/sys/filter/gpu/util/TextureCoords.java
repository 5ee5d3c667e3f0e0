package org.ixvoro.sys.filter.gpu.util;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/** Texture coordinates for a rotation, from GPUImage's {@link TextureRotationUtil}. */
public class TextureCoords {

    private TextureCoords() {
    }

    /** Four x,y pairs for a triangle strip. */
    public static float[] forRotation(GPURotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return TextureRotationUtil.getRotation(rotation.toRotation(), flipHorizontal, flipVertical);
    }
}
