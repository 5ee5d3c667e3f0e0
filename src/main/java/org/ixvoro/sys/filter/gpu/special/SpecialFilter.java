package org.ixvoro.sys.filter.gpu.special;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

/**
 * The camera's vignette look: GPUImage's vignette with its defaults, black from 0.3 to 0.75 of
 * the way from the centre to the corners. Used live in the preview chain and on captured photos.
 */
public class SpecialFilter extends GPUImageVignetteFilter {
}
