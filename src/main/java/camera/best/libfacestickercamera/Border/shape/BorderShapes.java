package camera.best.libfacestickercamera.Border.shape;

import org.ixvoro.sys.resource.filter.FilterProvider;

/**
 * Implements FilterProvider but adds no members of its own. It only holds the shape enum.
 */
public class BorderShapes implements FilterProvider {
  public enum BorderShape {
    SQUARE, // 方形
    RECTANGLE // 矩形
  }

}
