package org.ixvoro.sys.filter.gpu.overlay;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;

/**
 * Draws a bitmap (setBitmap) over the frame by the bitmap's alpha: GPUImage's normal blend.
 */
public class OverlayFilter extends GPUImageNormalBlendFilter {
}
