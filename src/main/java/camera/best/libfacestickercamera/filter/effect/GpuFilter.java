/*
 * An empty GPUImageFilter subclass that inherits all behaviour unchanged.
 */
package camera.best.libfacestickercamera.filter.effect;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class GpuFilter extends GPUImageFilter {
}
