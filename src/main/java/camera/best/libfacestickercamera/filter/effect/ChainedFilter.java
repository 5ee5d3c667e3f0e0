/*
 * An empty BeautyBaseFilter subclass that inherits all behaviour unchanged.
 */
package camera.best.libfacestickercamera.filter.effect;

import camera.best.libfacestickercamera.filter.BeautyBaseFilter;

public class ChainedFilter extends BeautyBaseFilter {
}
