package org.ixvoro.sys.filter.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/** GPUImage's view with the maker's calls for showing frames that a player pushes in. */
public class GPUImageView extends jp.co.cyberagent.android.gpuimage.GPUImageView {

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GPUImage's renderer clears the frame and then draws the whole image on every draw, so
     * there is no earlier frame to keep: the choice changes nothing here.
     */
    public void setCleanBeforeDraw(boolean clean) {
    }

    /** Replaces the image for the next draw without asking for one; null drops the image. */
    public void setImageWithOutRender(Bitmap bitmap) {
        if (bitmap == null) {
            getGPUImage().deleteImage();
        } else {
            getGPUImage().getRenderer().setImageBitmap(bitmap, false);
        }
    }

    /**
     * The frame as shown, read back from GL; waits for the GL thread, so it must not run on it.
     * Null when the wait is interrupted.
     */
    public Bitmap getImage() {
        try {
            return capture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
