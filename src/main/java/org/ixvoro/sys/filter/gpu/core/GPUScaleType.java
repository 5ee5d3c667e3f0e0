package org.ixvoro.sys.filter.gpu.core;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/** How an image fits the view. */
public class GPUScaleType {

    private GPUScaleType() {
    }

    /** GPUImage's {@link GPUImage.ScaleType} under the maker's name. */
    public enum ScaleMode {
        CENTER_INSIDE(GPUImage.ScaleType.CENTER_INSIDE),
        CENTER_CROP(GPUImage.ScaleType.CENTER_CROP);

        private final GPUImage.ScaleType scaleType;

        ScaleMode(GPUImage.ScaleType scaleType) {
            this.scaleType = scaleType;
        }

        public GPUImage.ScaleType toScaleType() {
            return scaleType;
        }
    }
}
