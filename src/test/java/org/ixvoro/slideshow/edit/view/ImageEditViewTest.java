/*
 * Builds an ImageEditView over a slide list with a listener that records each callback as a
 * string. It lays out the transition toolbar at 2000 by 80 px and taps its items with synthetic
 * touches. The tests check which transition key reaches onTransApplied and with how many selected
 * slides. They also check that the prev, next and two random controls reach the listener, and that
 * with an empty list no transition is applied.
 */
package org.ixvoro.slideshow.edit.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.slideshow.widget.TransToolBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageEditViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in call order; onTransApplied is recorded as the selection size and the key, or
     * null.
     */
    private final List<String> events = new ArrayList<>();

    private ImageEditView editView(List<VideoImageRes> srcList) {
        ImageEditView view = new ImageEditView(context, 0, null);
        view.setSrcList(srcList);
        view.setImageListViewRandomListener(new ImageEditView.ImageEditListener() {
            @Override
            public void onPrevClicked() {
                events.add("prev");
            }

            @Override
            public void onNextClicked() {
                events.add("next");
            }

            @Override
            public void onRandomClicked() {
                events.add("random");
            }

            @Override
            public void onTransApplied(List<VideoImageRes> selectList, TransRes res) {
                events.add(selectList.size() + " " + (res == null ? "null" : res.getKey()));
            }
        });
        return view;
    }

    /**
     * Sends a down and, 50 ms later, an up at the item's centre in the list's own coordinates.
     * getLeft is in content coordinates, so the scroll offset is subtracted; y needs no scroll
     * term. Both events go back to the pool through recycle.
     */
    private static void tap(View list, View item) {
        long t = SystemClock.uptimeMillis();
        float x = item.getLeft() - list.getScrollX() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void aTappedTransitionGoesToTheSelectedSlidesAndNoneIsNull() {
        List<VideoImageRes> srcList = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            srcList.add(new VideoImageRes());
        }
        ImageEditView view = editView(srcList);
        TransToolBar bar = view.findViewById(R.id.trans_toolbar);
        // Measuring and laying out the toolbar gives its items real bounds; without it every
        // getLeft and getWidth would be 0 and each tap would land at the origin.
        bar.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 2000, 80);

        // random, none, gradient, fence ...
        tap(bar, bar.getChildAt(1));
        tap(bar, bar.getChildAt(3));
        view.findViewById(R.id.prev).performClick();
        view.findViewById(R.id.next).performClick();
        // Both the random icon and its text label call onRandomClicked, which is why random
        // appears twice.
        view.findViewById(R.id.random).performClick();
        view.findViewById(R.id.tv_random).performClick();
        // only the first slide is selected
        assertEquals("[1 null, 1 trans_fence, prev, next, random, random]", events.toString());
    }

    @Test
    public void withNoSlideSelectedATransitionDoesNothing() {
        // An empty list leaves no slide that can be selected.
        ImageEditView view = editView(new ArrayList<VideoImageRes>());
        TransToolBar bar = view.findViewById(R.id.trans_toolbar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 2000, 80);
        // Tapping a transition here must record nothing, not even a call with an empty selection.
        tap(bar, bar.getChildAt(2));
        assertEquals("[]", events.toString());
    }
}
