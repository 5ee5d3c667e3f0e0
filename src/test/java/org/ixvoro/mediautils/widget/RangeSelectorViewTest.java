package org.ixvoro.mediautils.widget;

import static org.junit.Assert.assertArrayEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeSelectorViewTest {
    private final List<int[]> reports = new ArrayList<>();
    private RangeSelectorView view;

    @Before
    public void setUp() {
        // a 60 s file, 20 % .. 80 % selected; the bar is 1000 px wide, so x / 10 is a percentage
        view = new RangeSelectorView(RuntimeEnvironment.getApplication(), 0, 20, 60000, 80, 60000, 100);
        view.setOnCutClickListener((at, startMs, endMs, start, end) -> reports.add(new int[] {at, startMs, endMs, start, end}));
        view.seekBar.setPadding(0, 0, 0, 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 1000, view.getMeasuredHeight());
    }

    @Test
    public void aTouchOutsideOrNearAnEdgeMovesThatEdge() {
        drag(100);
        assertReport(6000, 6000, 48000, 10, 80);
        drag(900);
        assertReport(54000, 6000, 54000, 10, 90);
        drag(200); // inside, but within the edge zone (a fifth of the range): the start follows
        assertReport(12000, 12000, 54000, 20, 90);
    }

    @Test
    public void aTouchInTheMiddleMovesTheWholeRangeUpToTheEnd() {
        drag(500, 600, 900); // +10 %, then +30 % of which only 10 % fit
        assertReport(60000, 24000, 60000, 40, 100);
    }

    private void drag(int... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs[i], 10, 0));
        }
        view.seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xs[xs.length - 1], 10, 0));
    }

    /**
     * The report of the last move (the release repeats the range): time under the moved thumb,
     * start and end in ms and in percent.
     */
    private void assertReport(int... expected) {
        assertArrayEquals(expected, reports.get(reports.size() - 2));
        assertArrayEquals(Arrays.copyOfRange(expected, 1, 5), Arrays.copyOfRange(reports.get(reports.size() - 1), 1, 5));
    }
}
