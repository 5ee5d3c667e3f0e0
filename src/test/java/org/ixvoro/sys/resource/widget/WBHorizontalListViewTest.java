/*
 * Exercises WBHorizontalListView under Robolectric in two ways. The first test uses a row of plain
 * text items and checks how touches become item clicks and scrolling. The second test uses the
 * filter bar's adapter and counts how often each position is bound. The list helper builds,
 * measures and lays out a 200 x 40 list whose items are each 50 px wide. Touches go through
 * dispatchTouchEvent, so the view's own touch handling decides between a tap and a drag. The
 * clicked field collects the reported positions in the order they arrive, and the assertions index
 * into it.
 */
package org.ixvoro.sys.resource.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.videoeditor.edit.view.filter.FilterAdapter;
import org.ixvoro.videoeditor.edit.view.filter.FilterCatalog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WBHorizontalListViewTest {

    /**
     * Positions reported to the item click listener, in order; a drag that reports nothing leaves
     * it unchanged.
     */
    private final List<Integer> clicked = new ArrayList<>();

    /**
     * The fixed 50 px item width and the 200 px list width are what the pixel arithmetic in the
     * tests relies on, so changing either breaks those numbers.
     */
    private WBHorizontalListView list(int items) {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items; i++) {
            names.add("item" + i);
        }
        WBHorizontalListView list = new WBHorizontalListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // MATCH_PARENT height makes each item fill the 40 px row, so y 20 in touch always
                // lands on an item.
                v.setLayoutParams(new ViewGroup.LayoutParams(50, ViewGroup.LayoutParams.MATCH_PARENT));
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });
        // Exact measure specs fix the list at 200 x 40 before layout, with no parent needed.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 40);
        return list;
    }

    /**
     * Both the down time and the event time are taken now, and the event is recycled once it has
     * been dispatched. y is fixed at 20, the middle of the 40 px row.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 20, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void tapReportsTheAdapterPositionUnderTheFingerAfterAScroll() {
        WBHorizontalListView list = list(10);
        // All ten items are children, including those lying beyond the 200 px width, so the count
        // equals the adapter size.
        assertEquals(10, list.getChildCount());

        touch(list, MotionEvent.ACTION_DOWN, 120);
        touch(list, MotionEvent.ACTION_UP, 120);
        // items are 50 px wide: x 120 is the third
        assertEquals(2, (int) clicked.get(0));

        // drag 150 px to the left, then tap the same spot
        touch(list, MotionEvent.ACTION_DOWN, 180);
        // The finger moves 180 → 100 → 30, 150 px in all, so the content scrolls 150 px to the
        // left.
        touch(list, MotionEvent.ACTION_MOVE, 100);
        touch(list, MotionEvent.ACTION_MOVE, 30);
        touch(list, MotionEvent.ACTION_UP, 30);
        // scrollX records that 150 px offset, and the drag reported no click.
        assertEquals(150, list.getScrollX());
        touch(list, MotionEvent.ACTION_DOWN, 120);
        touch(list, MotionEvent.ACTION_UP, 120);
        // After the scroll, x 120 is 120 + 150 = 270 in content, and 270 / 50 = 5.4 gives position
        // 5.
        assertEquals(5, (int) clicked.get(1));
        assertEquals(2, clicked.size());

        // the scroll stops at the end of the row (500 px of items in 200 px)
        touch(list, MotionEvent.ACTION_DOWN, 190);
        touch(list, MotionEvent.ACTION_MOVE, 100);
        touch(list, MotionEvent.ACTION_MOVE, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        // The drag from 190 to 0 would add 190 px, giving 340, but the offset is capped at 500 -
        // 200 = 300.
        assertEquals(300, list.getScrollX());
    }

    @Test
    public void theFilterBarsItemsAreBoundOnceOverSeveralLayouts() {
        Context context = RuntimeEnvironment.getApplication();
        FilterCatalog catalog = new FilterCatalog(context);
        // One InstaFilter per catalog entry, each taken by index from the catalog.
        InstaFilter[] filters = new InstaFilter[catalog.getCount()];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = (InstaFilter) catalog.getRes(i);
        }
        // binds[i] counts the getView calls made for position i.
        final int[] binds = new int[filters.length];
        WBHorizontalListView list = new WBHorizontalListView(context);
        list.setAdapter(new FilterAdapter(context, filters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Counting happens before delegating, so every request is counted even if the
                // super call throws.
                binds[position]++;
                return super.getView(position, convertView, parent);
            }
        });

        // each icon's arrival asks for another layout
        for (int i = 0; i < 3; i++) {
            // requestLayout before each pass forces a real relayout rather than a no-op.
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(88, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 200, 88);
        }
        // Every filter gets a child, even where the row is wider than 200 px.
        assertEquals(filters.length, list.getChildCount());
        for (int i = 0; i < filters.length; i++) {
            // Exactly one bind per position means the three layouts after the first reused the
            // children already built.
            assertEquals("item " + i, 1, binds[i]);
        }
    }
}
