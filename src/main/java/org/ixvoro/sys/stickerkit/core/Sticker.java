package org.ixvoro.sys.stickerkit.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A bitmap placed on a StickerCanvasView. The matrix maps the bitmap's pixels to the canvas; the
 * canvas sets the id when the sticker is added.
 */
public class Sticker {

    /** Given by the canvas on add, counting from 1; 0 until then. */
    public int id;
    /** The value the creator passed; the canvas does not read it. */
    public int type;
    public Matrix matrix = new Matrix();
    private Bitmap bitmap;

    public Sticker(int type) {
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Width of the bitmap in its own pixels, 0 without one. */
    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /** Applies m after the current placement, e.g. a translation in canvas pixels. */
    public void applyMatrix(Matrix m) {
        matrix.postConcat(m);
    }

    /**
     * A new bitmap of width x height with this sticker's bitmap fitted in its middle, e.g. for a
     * list thumbnail; null without a bitmap.
     */
    public Bitmap renderBitmap(int width, int height) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float k = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        Matrix fit = new Matrix();
        fit.setScale(k, k);
        fit.postTranslate((width - bitmap.getWidth() * k) / 2f, (height - bitmap.getHeight() * k) / 2f);
        new Canvas(out).drawBitmap(bitmap, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Drops the bitmap; the caller that made it decides whether to recycle it. */
    public void release() {
        bitmap = null;
    }
}
