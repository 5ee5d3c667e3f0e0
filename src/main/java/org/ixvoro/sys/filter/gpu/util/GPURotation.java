/*
 * Pairs each rotation step with GPUImage's Rotation of the same name, so callers such as
 * TextureCoords hand toRotation() to GPUImage.
 */
package org.ixvoro.sys.filter.gpu.util;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

/** GPUImage's {@link Rotation} under the maker's name. */
public enum GPURotation {
    NORMAL(Rotation.NORMAL),
    ROTATION_90(Rotation.ROTATION_90),
    ROTATION_180(Rotation.ROTATION_180),
    ROTATION_270(Rotation.ROTATION_270);

    private final Rotation rotation;

    GPURotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public Rotation toRotation() {
        return rotation;
    }
}
