/*
 * A FilterGroup subclass whose protected constructor passes null to FilterGroup.
 */
package camera.best.libfacestickercamera.filter.effect;

import org.ixvoro.sys.filter.gpu.father.FilterGroup;

public class ExtraFilter extends FilterGroup {

    protected ExtraFilter() {
        super(null);
    }
}
