package org.ixvoro.sys.filter.gpu.base;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * The first filter of the camera chain: draws the camera frame unchanged, so the chain always has
 * a filter to start from whatever else is switched on.
 */
public class GpuFilterHelper extends GPUImageFilter {
}
