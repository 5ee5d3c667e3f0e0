/*
 * Extends ScrollView with two hooks. Every change of scroll position is passed on to an optional
 * listener. A Scroller set from outside drives the position each animation frame for as long as it
 * reports that it is still moving.
 */
package org.ixvoro.slideshow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * A ScrollView that reports its scroll changes to a listener and can be scrolled by a Scroller
 * given from outside (null stops it).
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    private OnScrollChangedListener onScrollChangedListener;
    private Scroller myScroller;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    /**
     * Posting an invalidate makes the view call computeScroll on the next frame, which starts
     * following the new scroller.
     */
    public void setMyScroller(Scroller scroller) {
        this.myScroller = scroller;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // While the outside scroller still moves, its position is applied and super is skipped, so
        // ScrollView's own fling does not fight it. Once the scroller is done or null, normal
        // scrolling takes over.
        if (myScroller != null && myScroller.computeScrollOffset()) {
            scrollTo(myScroller.getCurrX(), myScroller.getCurrY());
            postInvalidateOnAnimation();
            return;
        }
        super.computeScroll();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // super runs first so ScrollView's state is up to date before the listener sees the
        // change.
        super.onScrollChanged(x, y, oldx, oldy);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(x, y, oldx, oldy);
        }
    }
}
