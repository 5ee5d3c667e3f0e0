package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to new places. A drag starts when a touch lands where the
 * listener says the row's handle is; a picture of the row then follows the finger, and each time
 * it passes over another row the listener is asked to exchange the two.
 */
public class DragListView extends ListView {

    /**
     * Steps of a drag. Positions are adapter positions; touch points are raw screen coordinates.
     */
    public abstract static class DragItemListener {
        /**
         * Moves the item at from to to; returns whether it moved.
         */
        public abstract boolean onItemExchange(int from, int to);

        public void onDragAction(int index, View view, int action, int rawX, int rawY) {
        }

        public void onItemMoved(int from, int to, View origin, View current) {
        }

        /**
         * The picture of the row that follows the finger, made from source.
         */
        public Bitmap afterDragBitmapCreated(View origin, Bitmap source) {
            return source;
        }

        public void beforeDragBitmapCreated(View origin) {
        }

        public boolean isDragHandleHit(View origin, int rawX, int rawY) {
            return false;
        }

        public void onDragEnd() {
        }
    }

    private DragItemListener dragItemListener;
    private int dragIndex = INVALID_POSITION;
    private Bitmap dragBitmap;
    private float dragTop;
    private float touchOffset;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragItemListener(DragItemListener listener) {
        this.dragItemListener = listener;
    }

    private View rowAt(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dragItemListener != null) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            View row = position == INVALID_POSITION ? null : rowAt(position);
            if (row != null && dragItemListener.isDragHandleHit(row, (int) ev.getRawX(), (int) ev.getRawY())) {
                startDrag(position, row, ev.getY());
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(int position, View row, float y) {
        dragItemListener.beforeDragBitmapCreated(row);
        Bitmap source = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(source));
        dragBitmap = dragItemListener.afterDragBitmapCreated(row, source);
        dragIndex = position;
        touchOffset = y - row.getTop();
        dragTop = row.getTop();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragIndex == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        dragItemListener.onDragAction(dragIndex, rowAt(dragIndex), action, (int) ev.getRawX(), (int) ev.getRawY());
        if (action == MotionEvent.ACTION_MOVE) {
            dragTop = ev.getY() - touchOffset;
            int target = pointToPosition(getWidth() / 2, (int) ev.getY());
            if (target != INVALID_POSITION && target != dragIndex
                    && dragItemListener.onItemExchange(dragIndex, target)) {
                dragItemListener.onItemMoved(dragIndex, target, rowAt(dragIndex), rowAt(target));
                dragIndex = target;
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragIndex = INVALID_POSITION;
            if (dragBitmap != null) {
                dragBitmap.recycle();
                dragBitmap = null;
            }
            dragItemListener.onDragEnd();
            invalidate();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null && !dragBitmap.isRecycled()) {
            canvas.drawBitmap(dragBitmap, 0, dragTop, null);
        }
    }
}
