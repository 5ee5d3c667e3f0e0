/*
 * A Robolectric test of FitBgBarView that lays the bar out at a fixed 210 px width and clicks its
 * fit, blur and colour controls. It also taps the colour strip and checks the reports the Editor
 * collects in order. tap() sends a down and an up at one time and place. The pointer is set to
 * ColorList index 3 before layout, which fixes the starting colour and the swatch position the tap
 * is measured from.
 */
package org.ixvoro.videoeditor.edit.view.fitbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.sys.color.ColorList;
import org.ixvoro.videoeditor.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FitBgBarViewTest {

    /** Records the choices the bar reports. */
    static class Editor implements FitBgBarView.FitBgBarListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onFitSelected(int mode) { calls.add("fit " + mode); }
        @Override public void onBlurChanged(int size) { calls.add("blur " + size); }
        @Override public void onColorChanged(int color) { calls.add("color " + Integer.toHexString(color)); }
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // y is fixed at 20 and only x varies. Each event is recycled once dispatched, since
        // MotionEvent.obtain takes it from a shared pool.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0);
        v.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 20, 0);
        v.dispatchTouchEvent(up);
        up.recycle();
    }

    @Test
    public void fitModesBlurAndColourAreReportedAndTheFirstGalleryColourIsOnlyKept() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FitBgBarView bar = new FitBgBarView(activity);
        Editor editor = new Editor();
        bar.setOnFitBgBarListener(editor);
        // Points at colour index 3 before the first layout; that colour is not reported then.
        bar.setPointTo(ColorList.get(3));
        FrameLayout root = new FrameLayout(activity);
        root.addView(bar, new FrameLayout.LayoutParams(210, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Measuring and laying out by hand gives the bar its exact 210 px width, on which the tap
        // position below depends.
        root.measure(View.MeasureSpec.makeMeasureSpec(210, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 210, 600);
        shadowOf(Looper.getMainLooper()).idle();
        // the colour under the pointer at the first layout is not reported
        assertTrue(editor.calls.isEmpty());
        // mode 1 is shown at first
        assertTrue(bar.findViewById(R.id.fit_mode_1).isSelected());

        // fill_horizontal selects mode 3 and reports "fit 3".
        bar.findViewById(R.id.fill_horizontal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bar.findViewById(R.id.fit_mode_3).isSelected());
        assertFalse(bar.findViewById(R.id.fit_mode_1).isSelected());

        // the tabs send the stored blur size and colour again
        bar.setBlurSize(5);
        bar.findViewById(R.id.ll_tab_blur).performClick();
        bar.findViewById(R.id.ll_tab_color).performClick();

        // swatches are 10 px, the pointed one spans x 100..110: a tap at 125 picks two on
        tap(bar.findViewById(R.id.color_library_view), 125);

        // 125 is 25 px past the pointed swatch's start at 100, so the tap lands on index 5.
        assertEquals(Arrays.asList("fit 3", "blur 5",
                "color " + Integer.toHexString(ColorList.get(3)),
                "color " + Integer.toHexString(ColorList.get(5))), editor.calls);
    }
}
