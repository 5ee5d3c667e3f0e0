// Stand-in for XRefreshView (com.andview.refreshview), which the registry does not serve: a layout around
// one scrolling child; pulling down at its top refreshes, pulling up or scrolling to its end loads more.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.utils.LogUtils;

public class XRefreshView extends FrameLayout {

    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);

        void onLoadMore(boolean isSilence);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }

        @Override
        public void onLoadMore(boolean isSilence) {
        }
    }

    private XRefreshViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean moveForHorizontal;
    private int pinnedTime;

    private boolean refreshing;
    private boolean loadingMore;
    private boolean loadComplete;

    private final int touchSlop;
    // How far the content must be pulled (after damping) to refresh or load more.
    private final int threshold;
    private float downX;
    private float downY;
    // 1 while pulling down, -1 while pulling up, 0 otherwise.
    private int dragDirection;

    private XRefreshViewFooter footer;
    private View scrollHooked;

    private final Runnable resetContent = new Runnable() {
        @Override
        public void run() {
            View content = getContent();
            if (content != null && !refreshing) {
                content.animate().translationY(0).setDuration(200).start();
            }
        }
    };

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        updateFooter();
    }

    public void setPinnedTime(int pinnedTime) {
        this.pinnedTime = pinnedTime;
    }

    public void setMoveForHorizontal(boolean isForHorizontalMove) {
        moveForHorizontal = isForHorizontalMove;
    }

    public void stopRefresh() {
        if (!refreshing) {
            return;
        }
        LogUtils.d("stopRefresh");
        refreshing = false;
        // The content stays pulled down for the pinned time, then slides back.
        removeCallbacks(resetContent);
        postDelayed(resetContent, pinnedTime);
    }

    public void stopLoadMore() {
        LogUtils.d("stopLoadMore");
        loadingMore = false;
        updateFooter();
    }

    public void setLoadComplete(boolean hasComplete) {
        LogUtils.d("setLoadComplete " + hasComplete);
        loadComplete = hasComplete;
        if (hasComplete) {
            loadingMore = false;
        }
        updateFooter();
    }

    void attachFooter(XRefreshViewFooter footer) {
        this.footer = footer;
        updateFooter();
    }

    private void updateFooter() {
        if (footer != null) {
            footer.showState(pullLoadEnable, loadingMore, loadComplete);
        }
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void startRefresh() {
        if (!pullRefreshEnable || refreshing || loadingMore) {
            return;
        }
        LogUtils.d("onRefresh");
        refreshing = true;
        removeCallbacks(resetContent);
        View content = getContent();
        if (content != null) {
            // No header view is drawn in this stub, so a refresh only shifts the content down by
            // the threshold; the library's XRefreshView adds a default header that shows the
            // refresh state.
            content.animate().translationY(threshold).setDuration(100).start();
        }
        if (listener != null) {
            listener.onRefresh(true);
        }
    }

    void startLoadMore() {
        if (!pullLoadEnable || loadingMore || loadComplete || refreshing) {
            return;
        }
        LogUtils.d("onLoadMore");
        loadingMore = true;
        updateFooter();
        if (listener != null) {
            // This stub always reports a load-more that is not silent; the library can start a
            // silent load-more, which reaches the listener with true.
            listener.onLoadMore(false);
        }
    }

    // A scroll that leaves a list longer than this view at its end loads more.
    private void onContentScrolled() {
        View content = getContent();
        if (content != null && content.canScrollVertically(-1) && !content.canScrollVertically(1)) {
            startLoadMore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View content = getContent();
        if (content instanceof RecyclerView && content != scrollHooked) {
            scrollHooked = content;
            ((RecyclerView) content).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (recyclerView == getContent()) {
                        onContentScrolled();
                    }
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(resetContent);
        super.onDetachedFromWindow();
    }

    // Starts a pull when the move is vertical enough and the content is at the matching edge.
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || refreshing || loadingMore) {
            return false;
        }
        if (moveForHorizontal && Math.abs(dx) > Math.abs(dy)) {
            return false;
        }
        View content = getContent();
        if (content == null) {
            return false;
        }
        if (dy > 0 && pullRefreshEnable && !content.canScrollVertically(-1)) {
            dragDirection = 1;
        } else if (dy < 0 && pullLoadEnable && !loadComplete && !content.canScrollVertically(1)) {
            dragDirection = -1;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragDirection = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragDirection != 0 || startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0 && !startDrag(ev)) {
                    return true;
                }
                if (content != null) {
                    // Damped, and only in the direction of the pull.
                    float offset = (ev.getY() - downY) / 2;
                    content.setTranslationY(dragDirection > 0 ? Math.max(0, offset) : Math.min(0, offset));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection == 0) {
                    return true;
                }
                float pulled = content == null ? 0 : content.getTranslationY() * dragDirection;
                boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= threshold;
                int direction = dragDirection;
                dragDirection = 0;
                if (release && direction > 0) {
                    startRefresh();
                } else {
                    if (release && direction < 0) {
                        startLoadMore();
                    }
                    if (content != null) {
                        content.animate().translationY(0).setDuration(200).start();
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
