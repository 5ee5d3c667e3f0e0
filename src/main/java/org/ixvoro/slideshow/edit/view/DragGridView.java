/*
 * A GridView whose items can be reordered by long-press dragging. On ACTION_DOWN,
 * dispatchTouchEvent records the touch, copies the touched child into dragBitmap and schedules
 * longPressRunnable after dragResponseDelay; moving off the item or lifting the finger cancels it.
 * Once it fires, the item is hidden and a translucent ImageView copy is added as a separate
 * window. onTouchEvent then moves that copy with the finger, while switchItemPosition reports each
 * crossing to OnChangeListener and autoScrollRunnable scrolls whenever the finger is in the top or
 * bottom quarter. The host must move its data in onItemSwitched; this class only tracks
 * dragPosition and which cell is hidden.
 */
package org.ixvoro.slideshow.edit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.ixvoro.slideshow.useless.edit.IEditView;

/**
 * 长按item后可拖拽交换位置的GridView
 */
public class DragGridView extends GridView implements IEditView {
    /**
     * Milliseconds the finger must stay on an item before dragging starts; it is read at each
     * ACTION_DOWN, so setDragResponseMS affects the next press only.
     */
    private long dragResponseDelay = 1000;// 长按拖拽反应时间，默认1000毫秒
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    /**
     * Adapter position of the hidden dragged cell; it is set to the target after every switch, so
     * it follows the dragged item rather than the starting cell.
     */
    private int dragPosition;// 正在拖拽的position
    /**
     * Distance from the touch point to the dragged child's left/top edge, kept so the floating
     * copy stays under the finger at the spot where it was grabbed.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Set on each press to a quarter and three quarters of the grid height; for an 800px grid
     * these are 200 and 600.
     */
    private int edgeTop;    //y坐标小于此值自动滚动
    private int edgeBottom; //y坐标大于此值自动滚动

    private View dragItemView = null; // 正在被拖拽的view
    private Bitmap dragBitmap; // 被拖拽的view生成的bitmap
    private boolean dragging = false; // 是否正在拖拽
    private OnChangeListener listener; // 拖拽监听
    private Vibrator vibrator;
    private int statusBarHeight;
    private WindowManager windowManager; // WindowManager
    private WindowManager.LayoutParams dragLayoutParams; // item镜像的布局参数
    private ImageView dragImageView; // item镜像
    /**
     * Screen coordinate minus grid-local coordinate at ACTION_DOWN, used to turn grid-local touch
     * points into window positions for the overlay.
     */
    private int rawOffsetX;
    private int rawOffsetY;

    private Handler handler = new Handler();
    /**
     * Runs on the handler only if no up, cancel or off-item move removed it first; dragBitmap and
     * dragItemView were captured at ACTION_DOWN.
     */
    private Runnable longPressRunnable = new Runnable() {   //长按启动拖拽
        @Override
        public void run() {
            dragging = true;
            vibrator.vibrate(50);
            dragItemView.setVisibility(View.INVISIBLE); // 隐藏该item
            showDragView(dragBitmap, downX, downY);
        }
    };
    /**
     * Re-posts itself every 25 ms while moveY is outside the middle band, so scrolling continues
     * even when the finger stops; each pass also retries a switch under the stationary finger.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int dy = 0;
            if (moveY > edgeBottom) {
                // Asks for the dragged item's top to end up 80px higher than it is now, which
                // scrolls the grid to show rows below; the upper-edge branch does the opposite.
                dy = -80;
                handler.postDelayed(autoScrollRunnable, 25);
            } else if (moveY < edgeTop) {
                dy = 80;
                handler.postDelayed(autoScrollRunnable, 25);
            } else {
                handler.removeCallbacks(autoScrollRunnable);
            }

            switchItemPosition(moveX, moveY);
            // getChildAt is indexed relative to the first visible position, so scrolling happens
            // only while the dragged cell is on screen.
            final View firstVisibleView = getChildAt(dragPosition - getFirstVisiblePosition());
            if (firstVisibleView != null) {
                smoothScrollToPositionFromTop(dragPosition, firstVisibleView.getTop() + dy);
            }
        }
    };

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Requires an Activity context, because getStatusBarHeight casts it; the height is
        // subtracted from every overlay y.
        statusBarHeight = getStatusBarHeight(context); // 获取状态栏的高度
    }

    private void showDragView(Bitmap bitmap, int x, int y) {
        // 创建item镜像的布局参数
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: grid at screen y 300, status bar 50, press at local y 120 on an item whose top
        // is 100. Then offsetY is 20 and rawOffsetY is 300, so the window y is 120-20+300-50 =
        // 350, the item's top in window coordinates.
        dragLayoutParams.x = x - offsetX + rawOffsetX;
        dragLayoutParams.y = y - offsetY + rawOffsetY - statusBarHeight;

        dragLayoutParams.alpha = 0.55f;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay takes no touches or focus, so every event still reaches this grid.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // 初始化dragImageView
        dragImageView = new ImageView(getContext());
        if (null != bitmap && !bitmap.isRecycled()) {
            dragImageView.setImageBitmap(bitmap);
        } else {
            dragImageView.setImageBitmap(null);
        }
        // The copy lives in its own window above the layout, so it moves independently of grid
        // scrolling; removeDragView must take it down.
        windowManager.addView(dragImageView, dragLayoutParams);
    }

    // 获取状态栏高度
    private static int getStatusBarHeight(Context context) {
        // The top of the visible display frame is the status bar height while the bar is shown.
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        // Falls back to reading the platform's internal status_bar_height dimension by reflection;
        // any failure is printed and leaves the result at 0.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object dimens = c.newInstance();
                Field field = c.getField("status_bar_height");
                int dimenId = Integer.parseInt(field.get(dimens).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(dimenId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * Hit test in grid coordinates using the child's left and top; edges count as inside, and a
     * null view is never hit.
     */
    private boolean isPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int left = view.getLeft();
        int top = view.getTop();
        if (x < left || x > left + view.getWidth() || y < top || y > top + view.getHeight()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Fired on every press, including presses that never become drags.
                if (listener != null) {
                    listener.onTouchDown();
                }
                downX = (int) ev.getX();
                downY = (int) ev.getY();

                // A press on empty space leaves dragPosition as INVALID_POSITION and schedules
                // nothing.
                dragPosition = pointToPosition(downX, downY);
                if (dragPosition == AdapterView.INVALID_POSITION)
                    break;

                // 最后一个item不可拖拽
                View childAt = getChildAt(dragPosition - getFirstVisiblePosition());
                if (childAt != null) {
                    // Item tags are read as the adapter position in a decimal string; the item
                    // whose tag equals count-1 can never be dragged.
                    String s = (String) childAt.getTag();
                    if (s != null) {
                        int position = Integer.parseInt(s);
                        int count = getAdapter().getCount();
                        if (position == count - 1) {
                            break;
                        }
                    }
                }

                handler.postDelayed(longPressRunnable, dragResponseDelay);

                // dragItemView and the bitmap are captured now so the delayed runnable can use
                // them without another lookup.
                dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
                offsetY = downY - dragItemView.getTop();
                offsetX = downX - dragItemView.getLeft();
                rawOffsetY = (int) (ev.getRawY() - downY);
                rawOffsetX = (int) (ev.getRawX() - downX);
                edgeTop = getHeight() / 4;
                edgeBottom = getHeight() * 3 / 4;

                // The drawing cache is copied with createBitmap and then destroyed, so dragBitmap
                // owns its own pixels; the previous copy is recycled first.
                dragItemView.setDrawingCacheEnabled(true);
                Bitmap bm = dragItemView.getDrawingCache();
                if (null != bm && !bm.isRecycled()) {
                    recycleBitmap(dragBitmap);
                    dragBitmap = Bitmap.createBitmap(bm);
                }
                dragItemView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_MOVE:
                int tempX = (int) ev.getX();
                int tempY = (int) ev.getY();
                // Leaving the pressed item's bounds before the delay ends cancels the drag, so
                // scrolls and flings don't turn into drags.
                if (!isPointInView(dragItemView, tempX, tempY)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                break;
        }
        // Events are always forwarded, so plain clicks, scrolling and item clicks still work when
        // no drag starts.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending long-press and auto-scroll runs so they can't fire after detaching, and
        // removes any overlay window still shown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        removeDragView();
        dragging = false;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While dragging, every move and the release are consumed here, so the GridView itself
        // neither scrolls nor clicks on them.
        if (dragging && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    moveDragView(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finishDrag();
                    dragging = false;
                    break;
            }
            return true;
        }

        return super.onTouchEvent(ev);
    }

    private void switchItemPosition(int x, int y) {
        int position = pointToPosition(x, y);
        // Ignores moves within the same cell and over gaps between cells.
        if (position != dragPosition && position != AdapterView.INVALID_POSITION) {

            // 不与最后一个item交换
            View childAt = getChildAt(position - getFirstVisiblePosition());
            if (childAt != null) {
                String s = (String) childAt.getTag();
                if (s != null) {
                    int tagPosition = Integer.parseInt(s);
                    int count = getAdapter().getCount();
                    if (tagPosition == count - 1) {
                        return;
                    }
                }
            }

            // The target cell becomes the hidden one and the old cell is shown again, so the
            // hidden cell follows the dragged data after onItemSwitched.
            View dragView = getChildAt(position - getFirstVisiblePosition());
            if (dragView != null) {
                dragView.setVisibility(View.INVISIBLE);
            }
            View view = getChildAt(dragPosition - getFirstVisiblePosition());
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (null != listener) {
                listener.onItemSwitched(dragPosition, position);
            }
            dragPosition = position;
        }
    }

    private void moveDragView(int x, int y) {
        dragLayoutParams.x = x - offsetX + rawOffsetX;
        dragLayoutParams.y = y - offsetY + rawOffsetY - statusBarHeight;

        // Only reached while dragging with dragImageView set, so the view was already added by
        // showDragView.
        windowManager.updateViewLayout(dragImageView, dragLayoutParams);
        switchItemPosition(x, y);

        // Removing before posting keeps a single auto-scroll loop alive no matter how many moves
        // arrive.
        handler.removeCallbacks(autoScrollRunnable);
        handler.post(autoScrollRunnable);
    }

    private void finishDrag() {
        // If the final cell has scrolled off screen it can't be made visible here, so onDragEnd
        // lets the host refresh the adapter instead.
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (null != listener) {
                listener.onDragEnd();
            }
        }
        removeDragView();
    }

    private void removeDragView() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
        // recycleBitmap skips null and already recycled bitmaps, so a later call after a finished
        // drag changes nothing more.
        recycleBitmap(dragBitmap);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 设置响应拖拽的毫秒数，默认是1000毫秒
     */
    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseDelay = dragResponseMS;
    }

    // 设置拖拽监听
    public void setOnChangeListener(OnChangeListener l) {
        listener = l;
    }

    /**
     * Host callbacks. onItemSwitched gives old and new adapter positions for each step, and the
     * steps chain because each to becomes the next from. onTouchDown comes on every press, and
     * onDragEnd only when the dropped item is off screen.
     */
    public interface OnChangeListener {
        // 当item交换位置的时候回调的方法，我们只需要在该方法中实现数据的交换即可
        void onItemSwitched(int from, int to);

        void onTouchDown();

        void onDragEnd();
    }

    @Override
    public void cantWork() {

    }

    @Override
    public void didntWork() {

    }
}
