/*
 * Compares TextureCoords.forRotation with GPUImage's TextureRotationUtil for the package's
 * GPURotation values and flip flags. Both must produce identical texture coordinate arrays.
 */
package org.ixvoro.sys.filter.gpu.util;

import static org.junit.Assert.assertArrayEquals;

import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.junit.Test;

public class TextureCoordsTest {

    @Test
    public void eachRotationGivesGPUImagesCoordinatesForTheSameRotation() {
        // A delta of 0 demands exactly equal floats, not merely close ones.
        assertArrayEquals(TextureRotationUtil.TEXTURE_NO_ROTATION,
                TextureCoords.forRotation(GPURotation.NORMAL, false, false), 0f);
        assertArrayEquals(TextureRotationUtil.TEXTURE_ROTATED_90,
                TextureCoords.forRotation(GPURotation.ROTATION_90, false, false), 0f);
        assertArrayEquals(TextureRotationUtil.TEXTURE_ROTATED_270,
                TextureCoords.forRotation(GPURotation.ROTATION_270, false, false), 0f);
        // a horizontal flip mirrors x: 1 - x
        assertArrayEquals(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f},
                TextureCoords.forRotation(GPURotation.NORMAL, true, false), 0f);
        // Rotation 180 with a vertical flip exercises the second flip flag. It is matched against
        // GPUImage's own computation rather than a hand-written array.
        assertArrayEquals(TextureRotationUtil.getRotation(Rotation.ROTATION_180, false, true),
                TextureCoords.forRotation(GPURotation.ROTATION_180, false, true), 0f);
    }
}
