/*
 * Lists three frame shapes: square, rectangle and full screen.
 */
package camera.best.libkirakriacamera.layout.shape;

public enum FrameShape {
    SQUARE, RECTANGLE, FULLSCREEN
}
