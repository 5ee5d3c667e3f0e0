package org.norratec.photoselectorforvideo.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at the top of the list drawn over the rows.
 * The next section's header pushes it up as it scrolls in. Works with adapters that implement
 * {@link PinnedHeaderAdapter}; other adapters show as a plain list.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * What the list needs to know about the sections of its adapter.
     */
    public interface PinnedHeaderAdapter {
        boolean isSectionHeader(int position);

        int getSectionForPosition(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        int getSectionHeaderType(int section);
    }

    private OnScrollListener scrollListener;
    private ListAdapter listAdapter;
    private PinnedHeaderAdapter headerAdapter;
    private View pinnedHeader;
    private int pinnedHeaderType = -1;
    // Negative while the next section's header pushes the pinned one up.
    private int pinnedHeaderOffset;

    public PinnedHeaderListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pinnedHeader = null;
        pinnedHeaderType = -1;
        pinnedHeaderOffset = 0;
        listAdapter = adapter;
        headerAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        updatePinnedHeader(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    private void updatePinnedHeader(int firstVisibleItem, int visibleItemCount) {
        // Positions of the list's own header views come before the adapter's positions.
        int first = firstVisibleItem - getHeaderViewsCount();
        int count = listAdapter == null ? 0 : listAdapter.getCount();
        if (headerAdapter == null || count == 0 || visibleItemCount == 0 || first < 0 || first >= count) {
            pinnedHeader = null;
            pinnedHeaderOffset = 0;
            invalidate();
            return;
        }

        int section = headerAdapter.getSectionForPosition(first);
        int type = headerAdapter.getSectionHeaderType(section);
        // A header view is reused only for a section header of the same type.
        View convertView = type == pinnedHeaderType ? pinnedHeader : null;
        pinnedHeader = headerAdapter.getSectionHeaderView(section, convertView, this);
        pinnedHeaderType = type;
        measurePinnedHeader(pinnedHeader);

        // The first section header below the top pushes the pinned one up once they touch.
        pinnedHeaderOffset = 0;
        int headerHeight = pinnedHeader.getMeasuredHeight();
        for (int i = 1; i < visibleItemCount && first + i < count; i++) {
            if (headerAdapter.isSectionHeader(first + i)) {
                View next = getChildAt(i);
                if (next != null && next.getTop() < headerHeight) {
                    pinnedHeaderOffset = next.getTop() - headerHeight;
                }
                break;
            }
        }
        invalidate();
    }

    private void measurePinnedHeader(View header) {
        // The pinned header is never added to the list, so it gets the params a row would get.
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(generateDefaultLayoutParams());
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerAdapter == null || pinnedHeader == null) {
            return;
        }
        int saved = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedHeaderOffset);
        canvas.clipRect(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
        pinnedHeader.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
