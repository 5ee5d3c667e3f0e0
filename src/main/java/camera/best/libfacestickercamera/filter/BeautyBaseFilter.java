/*
 * An empty GPUImageFilter subclass that inherits all behaviour unchanged.
 */
package camera.best.libfacestickercamera.filter;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

public class BeautyBaseFilter extends GPUImageFilter {
}
