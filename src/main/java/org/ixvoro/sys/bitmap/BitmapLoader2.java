package org.ixvoro.sys.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static bitmap loading: assets, resources, files and content URIs, whole, with a fixed
 * inSampleSize, or bounded so the long side is at most a given size. Every load returns null
 * when the source cannot be read or decoded.
 */
public class BitmapLoader2 {

    public static Bitmap loadAssetBitmap(Resources res, String path) {
        return loadAssetBitmap(res, path, 1);
    }

    /**
     * sampleSize is BitmapFactory's inSampleSize: 2 halves each side.
     */
    public static Bitmap loadAssetBitmap(Resources res, String path, int sampleSize) {
        InputStream in = null;
        try {
            in = res.getAssets().open(path);
            return BitmapFactory.decodeStream(in, null, sampleOptions(sampleSize));
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    public static Bitmap loadBitmap(Context context, String path) {
        return loadBitmap(context, path, 1);
    }

    public static Bitmap loadBitmap(Context context, String path, int sampleSize) {
        return BitmapFactory.decodeFile(path, sampleOptions(sampleSize));
    }

    /**
     * Decodes the file so that its long side is at most maxSize, without EXIF rotation.
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path,
                sampleOptions(sampleSizeFor(options.outWidth, options.outHeight, maxSize)));
        return bitmap == null ? null : fit(bitmap, maxSize);
    }

    /**
     * Decodes a file or content URI so that its long side is at most maxSize, turned upright
     * as its EXIF orientation says.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            close(in);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // The bounds pass has consumed the stream, so it is opened again.
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null,
                    sampleOptions(sampleSizeFor(options.outWidth, options.outHeight, maxSize)));
            if (bitmap == null) {
                return null;
            }
            bitmap = fit(bitmap, maxSize);
            int degrees = readContentRotation(context, uri);
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        return scaleBitmap(bitmap, maxSize, maxSize);
    }

    /**
     * Scales down, keeping the aspect ratio, to fit maxWidth x maxHeight. A bitmap that already
     * fits is returned as is; the source is never recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
        if (scale >= 1f) {
            return bitmap;
        }
        int dw = Math.max(1, Math.round(w * scale));
        int dh = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, dw, dh, true);
    }

    /**
     * Clockwise degrees for an EXIF orientation value; 0 for normal, mirrored or unknown values.
     */
    public static int exifOrientationToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Clockwise degrees from the EXIF orientation of the image behind a file or content URI;
     * 0 when it has none or cannot be read.
     */
    public static int readContentRotation(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(in);
            return exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL));
        } catch (IOException | SecurityException e) {
            return 0;
        } finally {
            close(in);
        }
    }

    /**
     * The largest power of two that keeps the long side at least maxSize, so the decode never
     * falls below the bound; 1 when the image already fits. 4000x3000 with 960 gives 4
     * (1000 px), and 1000x800 with 960 gives 1.
     */
    static int sampleSizeFor(int width, int height, int maxSize) {
        int longSide = Math.max(width, height);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** scaleBitmap for a bitmap of our own: the sampled one is recycled once replaced. */
    private static Bitmap fit(Bitmap bitmap, int maxSize) {
        Bitmap scaled = scaleBitmap(bitmap, maxSize);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static BitmapFactory.Options sampleOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
