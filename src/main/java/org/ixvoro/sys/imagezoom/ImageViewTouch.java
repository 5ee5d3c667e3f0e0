package org.ixvoro.sys.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

/**
 * Zoomable image view that also reports the user's pan and every change of the image matrix, which
 * the edit panels store as start and end keyframes.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    private OnChangedListener changedListener;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Horizontal pan added by the user on top of the fitted image, in pixels (0 after a reset).
     */
    public float getTransX() {
        return getValue(getDisplayMatrix(), Matrix.MTRANS_X);
    }

    /**
     * Vertical pan added by the user on top of the fitted image, in pixels (0 after a reset).
     */
    public float getTransY() {
        return getValue(getDisplayMatrix(), Matrix.MTRANS_Y);
    }

    /**
     * The listener hears every change of the image matrix (zoom, pan, reset); null removes it.
     */
    public void setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
    }

    @Override
    protected void onImageMatrixChanged() {
        super.onImageMatrixChanged();
        if (changedListener != null) {
            changedListener.onChanged();
        }
    }

    public interface OnChangedListener {
        void onChanged();
    }
}
