package org.ixvoro.gpu.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;

/**
 * Cross-fades from the input to a second picture (setBitmap) by setMix: 0 shows the input, 1 the
 * second picture. Starts at 0.
 */
public class BlendFilter extends GPUImageDissolveBlendFilter {

    public BlendFilter() {
        super(0f);
    }
}
