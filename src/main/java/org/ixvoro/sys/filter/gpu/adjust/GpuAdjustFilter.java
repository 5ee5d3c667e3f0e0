package org.ixvoro.sys.filter.gpu.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;

/**
 * The camera's beauty smoothing: GPUImage's bilateral blur, which smooths skin and keeps edges.
 * Full strength is GPUImage's default distance factor of 8; weaker strengths raise the factor,
 * so fewer neighbours count as alike and less is smoothed.
 */
public class GpuAdjustFilter extends GPUImageBilateralBlurFilter {

    /** Level 1 to 5, each a fifth of full strength. */
    public GpuAdjustFilter(int level) {
        this(level / 5.0f);
    }

    /** Strength above 0 up to 1 (full). */
    public GpuAdjustFilter(float strength) {
        super(8.0f / strength);
    }
}
