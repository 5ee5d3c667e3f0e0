/*
 * Lays out every adapter item left to right in one row and scrolls the row sideways. Children are
 * bound in onLayout: setAdapter drops them all, and the data set observer sets dataChanged so the
 * next layout asks the adapter again for every position. Layout also records contentWidth, which
 * clampScroll uses to keep the scroll within the content. The GestureDetector handles all touches,
 * because interception routes every gesture to this view.
 */
package org.ixvoro.sys.resource.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's items out in one row and scrolls sideways. A tap on an item goes to
 * the OnItemClickListener with the item's position and id.
 */
public class WBHorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int contentWidth;
    private boolean dataChanged;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Children are rebound only on the next layout, when this flag makes onLayout call
            // getView for each position.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WBHorizontalListView(Context context) {
        this(context, null);
    }

    public WBHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down is needed, since a false result here would make onTouchEvent
                // refuse the gesture and no scroll or tap would follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so adding it reveals content
                // further right; the clamp stops at either end.
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children sit at content coordinates, so the tap is shifted by the scroll: a tap
                // at 50 with scroll 120 tests x 170.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                        // The child index equals the adapter position, because onLayout adds each
                        // child at index i for position i.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // With no children left, the next layout calls getView for every position with no view to
        // reuse, even though dataChanged stays false.
        removeAllViewsInLayout();
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Only positions that already have a laid out child can be scrolled to; before the first
        // layout this does nothing.
        if (position >= 0 && position < getChildCount()) {
            scrollTo(clampScroll(getChildAt(position).getLeft()), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Items are bound from the adapter when it is set or its data changed; other layouts keep them.
        int count = adapter == null ? 0 : adapter.getCount();
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            // The old view is handed to getView as the view to reuse.
            View child = old != null && !dataChanged ? old : adapter.getView(i, old, this);
            if (child != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, lp, true);
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // An item without a fixed width is measured unconstrained, so it takes its natural
            // width; MATCH_PARENT height fills the list exactly, WRAP_CONTENT is capped at it.
            int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(height, lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // When the count shrank, the trailing children have no position left.
        while (getChildCount() > count) {
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
        dataChanged = false;
        contentWidth = x;
        // Content may have shrunk, so the current scroll is pulled back into range.
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int clampScroll(int scrollX) {
        // With contentWidth 900 and width 400 the limit is 500, so 650 becomes 500 and -20 becomes
        // 0; content narrower than the view allows no scroll.
        int max = Math.max(0, contentWidth - getWidth());
        return Math.max(0, Math.min(scrollX, max));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The list takes every gesture, so the items' own click handlers never swallow a tap.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
