/*
 * Checks when ColorGalleryView reports a colour to its listener. Setting the pointer in code
 * reports nothing, and the first layout reports the pointed colour. A tap then reports the tapped
 * swatch, and a drag moves the pointer by the dragged distance and reports once. The gallery sits
 * in a 210 x 40 FrameLayout and receives touches through dispatchTouchEvent. With 10 px swatches
 * every expected index follows from the x positions.
 */
package org.ixvoro.sys.widget.colorgallery;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.ixvoro.sys.color.ColorList;
import org.ixvoro.sys.picker.listener.OnColorSelectedListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorGalleryViewTest {

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // y is fixed at 20, inside the 40 px height.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 20, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void reportsThePointedColourAtFirstLayoutThenEachPick() {
        ColorGalleryView gallery = new ColorGalleryView(RuntimeEnvironment.getApplication());
        final List<Integer> colors = new ArrayList<>();
        gallery.setupGallery(10, 40, 0, true);
        gallery.setListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                colors.add(color);
            }
        });
        // moving the pointer in code reports nothing
        gallery.setPointTo(3);
        assertEquals(0, colors.size());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent gives the gallery exactly 210 x 40 px.
        parent.addView(gallery, new FrameLayout.LayoutParams(210, 40));
        parent.measure(View.MeasureSpec.makeMeasureSpec(210, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 210, 40);
        // The first layout reports ColorList index 3, the index set before there was a listener to
        // call.
        assertEquals(ColorList.get(3), (int) colors.get(0));

        // swatches are 10 px (density 1), the pointed one spans x 100..110: a tap at 125 is two on
        touch(gallery, MotionEvent.ACTION_DOWN, 125);
        touch(gallery, MotionEvent.ACTION_UP, 125);
        assertEquals(ColorList.get(5), (int) colors.get(1));

        // a drag of 40 px to the left moves the pointer four swatches on
        touch(gallery, MotionEvent.ACTION_DOWN, 150);
        // The pointer is at 5 after the tap; a 40 px drag is 4 swatches, giving index 9.
        touch(gallery, MotionEvent.ACTION_MOVE, 130);
        touch(gallery, MotionEvent.ACTION_MOVE, 110);
        touch(gallery, MotionEvent.ACTION_UP, 110);
        assertEquals(ColorList.get(9), (int) colors.get(2));
        // The drag reported only once, on release, not on each move.
        assertEquals(3, colors.size());
    }
}
