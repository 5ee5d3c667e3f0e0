/*
 * Drives StickerCanvasView with raw touch events and checks each sticker's matrix, the selection
 * and the count. The first test goes through StickerManager: add a bitmap sticker, drag it, turn
 * and scale it with its corner handle, then delete it with the top-left handle. The second test
 * adds a sticker directly and shows that a touch away from it clears the selection without
 * removing it. The point helper maps bitmap-local coordinates through the sticker's current
 * matrix, so every position asserted is in view pixels. Native graphics mode gives real Bitmap and
 * Matrix behaviour.
 */
package org.ixvoro.sys.sticker.drawonview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerCanvasViewTest {

    /**
     * Set by each test, because touch sends its events here.
     */
    private StickerCanvasView canvas;

    /**
     * Events go straight to onTouchEvent, so no interception or dispatch logic takes part. Times
     * of 0 are enough here.
     */
    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        canvas.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Where bitmap point (x, y) appears on the canvas under the sticker's matrix.
     */
    private float[] point(Sticker sticker, float x, float y) {
        float[] p = {x, y};
        sticker.getMatrix().mapPoints(p);
        return p;
    }

    @Test
    public void stickerIsAddedMovedScaledRotatedAndDeleted() {
        canvas = new StickerCanvasView(RuntimeEnvironment.getApplication(), null);
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 400);
        // the editors drive the canvas through StickerManager, which also removes on delete
        StickerManager manager = new StickerManager(canvas);

        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // 400, 400 passes the canvas size to the manager; the 80 px width and centring below
        // follow from it.
        int id = manager.addBitmapSticker(bitmap, 400, 400);
        assertTrue(id > 0);
        assertEquals(1, canvas.getStickersCount());
        Sticker sticker = canvas.getStickers().get(0);
        // The id the manager returned is the one the sticker carries.
        assertEquals(id, sticker.id);
        // a fifth of the width (80 px) placed at ((400 - 80) / 2, (400 - 80) / 2)
        float[] topLeft = point(sticker, 0, 0);
        assertEquals(160f, topLeft[0], 0.01f);
        assertEquals(160f, topLeft[1], 0.01f);

        // drag from inside the sticker: it is selected and follows the finger
        touch(MotionEvent.ACTION_DOWN, 200, 180);
        assertSame(sticker, canvas.getCurRemoveSticker());
        touch(MotionEvent.ACTION_MOVE, 250, 230);
        // The move of (+50, +50) shifts the top-left from (160, 160) to (210, 210).
        touch(MotionEvent.ACTION_UP, 250, 230);
        topLeft = point(sticker, 0, 0);
        assertEquals(210f, topLeft[0], 0.01f);
        assertEquals(210f, topLeft[1], 0.01f);

        // the corner handle, turned a quarter round the centre at twice the distance
        float[] centre = point(sticker, 50, 25);
        float[] corner = point(sticker, 100, 50);
        float dx = corner[0] - centre[0];
        float dy = corner[1] - centre[1];
        touch(MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        // The vector (dx, dy) turned by 90° is (-dy, dx); doubling it doubles the distance from
        // the centre.
        touch(MotionEvent.ACTION_MOVE, centre[0] - 2 * dy, centre[1] + 2 * dx);
        touch(MotionEvent.ACTION_UP, centre[0] - 2 * dy, centre[1] + 2 * dx);
        float[] v = new float[9];
        sticker.getMatrix().getValues(v);
        // hypot(scaleX, skewY) is the matrix's scale: 0.8 × 2 = 1.6.
        assertEquals(1.6f, (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]), 0.001f);
        // atan2(skewY, scaleX) is the rotation, a quarter turn here.
        assertEquals(90f, (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])), 0.01f);
        float[] newCentre = point(sticker, 50, 25);
        // Rotation and scaling are about the centre, which stays where it was.
        assertEquals(centre[0], newCentre[0], 0.01f);
        assertEquals(centre[1], newCentre[1], 0.01f);

        // the handle on the top-left corner deletes it; its bitmap was the manager's to recycle
        topLeft = point(sticker, 0, 0);
        touch(MotionEvent.ACTION_DOWN, topLeft[0], topLeft[1]);
        touch(MotionEvent.ACTION_UP, topLeft[0], topLeft[1]);
        assertEquals(0, canvas.getStickersCount());
        // The recycled bitmap shows the manager's delete path ran, not just a removal from the
        // canvas.
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void touchOutsideClearsTheSelection() {
        canvas = new StickerCanvasView(RuntimeEnvironment.getApplication(), null);
        // Only a layout, with no measure; the 400 x 400 bounds are all the touches need.
        canvas.layout(0, 0, 400, 400);
        Sticker sticker = new Sticker(1);
        sticker.setBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        Matrix trans = new Matrix();
        trans.setTranslate(10, 10);
        // The second matrix carries the (10, 10) translation, so the 40 x 40 sticker covers 10..50
        // on both axes.
        canvas.addSticker(sticker, new Matrix(), trans, new Matrix());

        // (30, 30) is inside 10..50 and selects the sticker.
        touch(MotionEvent.ACTION_DOWN, 30, 30);
        assertSame(sticker, canvas.getCurRemoveSticker());
        touch(MotionEvent.ACTION_UP, 30, 30);
        // (300, 300) hits no sticker: the selection is cleared and the sticker stays.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals(null, canvas.getCurRemoveSticker());
        assertEquals(1, canvas.getStickersCount());
    }
}
