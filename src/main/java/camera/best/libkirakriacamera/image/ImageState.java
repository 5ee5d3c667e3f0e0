/*
 * Process-wide static slots for a source bitmap, a result bitmap and two dimensions.
 */
package camera.best.libkirakriacamera.image;

import android.graphics.Bitmap;

public class ImageState {
    public static Bitmap sourceBitmap;
    public static Bitmap resultBitmap;
    public static int width;
    public static int height;
}
