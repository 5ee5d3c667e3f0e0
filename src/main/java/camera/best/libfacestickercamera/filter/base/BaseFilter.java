/*
 * A FilterGroup subclass whose protected constructor passes null to FilterGroup.
 */
package camera.best.libfacestickercamera.filter.base;

import org.ixvoro.sys.filter.gpu.father.FilterGroup;

public class BaseFilter extends FilterGroup {
    protected BaseFilter() {
        super(null);
    }
}
