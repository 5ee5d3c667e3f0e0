/*
 * Reads an image's EXIF rotation and decodes it with its longer side at most 1280 pixels, upright,
 * with even width and height. loadScaledBitmap first decodes only the bounds and picks a subsample
 * factor from the long side. It then decodes the pixels and reads the rotation through
 * readExifRotation. One matrix then scales and rotates the bitmap, and a final crop trims any odd
 * edge.
 */
package camera.best.libkirakriacamera.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import org.ixvoro.sys.bitmap.BitmapLoader2;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageLoader {

    /**
     * Returns degrees derived from the EXIF orientation. The result is -1 for schemes other than
     * file and content, and for a file URI whose EXIF read throws before a value is computed.
     * Content URIs return whatever readContentRotation gives.
     */
    public static int readExifRotation(Context context,Uri imgUri)
    {
        ExifInterface exif = null;
        int orientation = -1;
        int rotation = -1;
        String scheme = imgUri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            try {
                exif = new ExifInterface(imgUri.getPath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                rotation = BitmapLoader2.exifOrientationToDegrees(orientation);
            } catch (Exception e) {
            }
        } else if ("content".equalsIgnoreCase(scheme)) {

            // Check image orientation
            rotation = BitmapLoader2.readContentRotation(context, imgUri);
        }
        return rotation;
    }
    public static Bitmap loadScaledBitmap(Context context,Uri imgUri)
    {
        Bitmap mBitmap = null;
        // Limit for the longer side in pixels; it is a float so the scale factor below divides in
        // floating point.
        final float constraint = 1280;
        if (imgUri != null) {
            try {
                // Check image size
                InputStream stream = context.getContentResolver().openInputStream(imgUri);
                BitmapFactory.Options bmOption = new BitmapFactory.Options();
                bmOption.inJustDecodeBounds = true;
                // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
                // The stream is consumed, so each real decode below opens a new one.
                BitmapFactory.decodeStream(stream, null, bmOption);
                BitmapLoader2.close(stream);
                int width = bmOption.outWidth;
                int height = bmOption.outHeight;
                // Swaps so that width holds the longer side, since only that side drives the
                // subsample factor.
                if (height > width) {
                    int origin = height;
                    height = width;
                    width = origin;
                }
                // Resize image
                int rotation = 0;
                // Integer division: a long side of 4000 gives 3 and takes the subsampled path,
                // while 2000 gives 1 and decodes at full size, leaving all scaling to the matrix.
                int scale = width / (int)constraint;
                if (scale >= 2) {
                    bmOption.inSampleSize = scale;
                    bmOption.inJustDecodeBounds = false;
                    stream = context.getContentResolver().openInputStream(imgUri);
                    mBitmap = BitmapFactory.decodeStream(stream, null, bmOption);
                    BitmapLoader2.close(stream);
                } else {
                    stream = context.getContentResolver().openInputStream(imgUri);
                    mBitmap = BitmapFactory.decodeStream(stream);
                    BitmapLoader2.close(stream);
                }
                if (mBitmap == null) {
                    return null;
                }

                rotation = ImageLoader.readExifRotation(context, imgUri);

                Matrix matrix = new Matrix();
                // The factor comes from the longer decoded side; for example 2000x1500 gives
                // 1280/2000 = 0.64, which yields 1280x960.
                if (mBitmap.getWidth() > mBitmap.getHeight()) {
                    // Scale image down to the size limit
                    if (mBitmap.getWidth() > constraint) {
                        float factor = constraint
                                / mBitmap.getWidth();
                        matrix.postScale(factor, factor);
                    }
                } else {
                    // Scale image down to the size limit
                    if (mBitmap.getHeight() > constraint) {
                        float factor = constraint
                                / mBitmap.getHeight();
                        matrix.postScale(factor, factor);
                    }
                }

                // Rotate image
                if (rotation != 0 && rotation != -1) {
                    matrix.postRotate(rotation);
                }

                // Get bitmap for saving
                if (!mBitmap.isRecycled()) {
                    // Filtering smooths the scaled result. With an identity matrix createBitmap
                    // can hand back the same object, so the source is recycled only when a new
                    // bitmap came back.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(
                            mBitmap,
                            0,
                            0,
                            mBitmap.getWidth(),
                            mBitmap.getHeight(),
                            matrix, true);

                    if (rotatedBitmap != mBitmap) {
                        mBitmap.recycle();
                        mBitmap = rotatedBitmap;
                    }
                }
                if (mBitmap == null) {
                    return null;
                }
                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();
                // Odd sizes lose one pixel column or row from the right or bottom edge, so
                // 1281x961 becomes 1280x960.
                if (w % 2 == 1) {
                    w = w - 1;
                }
                if (h % 2 == 1) {
                    h = h - 1;
                }
                mBitmap = Bitmap.createBitmap(mBitmap,
                        0,
                        0,
                        w,
                        h,
                        null,
                        false);
                return mBitmap;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mBitmap;
    }
}
