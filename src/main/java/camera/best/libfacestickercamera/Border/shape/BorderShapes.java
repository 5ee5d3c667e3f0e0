package camera.best.libfacestickercamera.Border.shape;

/**
 * Only holds the shape enum.
 */
public class BorderShapes {
  public enum BorderShape {
    SQUARE, // 方形
    RECTANGLE // 矩形
  }

}
