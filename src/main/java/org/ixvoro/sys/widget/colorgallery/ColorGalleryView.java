/*
 * Draws the ColorList colors as a row of swatches shifted left by scrollPx, with the swatch at
 * pointed centered under a white outline. A drag moves scrollPx between 0 and the last swatch, and
 * release snaps to the nearest index; a tap picks the swatch hit, and a cancel returns to pointed.
 * select moves pointed and tells both listeners. The first layout with a nonzero width runs it
 * once for the starting index.
 */
package org.ixvoro.sys.widget.colorgallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.ixvoro.sys.color.ColorList;
import org.ixvoro.sys.picker.listener.OnColorChangedListener;
import org.ixvoro.sys.picker.listener.OnColorSelectedListener;

/**
 * A sideways strip of the ColorList swatches with a pointer in the middle. Dragging moves the strip,
 * and on release the swatch under the pointer is selected; a tap selects the swatch tapped. The
 * selection, and the swatch under the pointer at the first layout, go to the listener.
 */
public class ColorGalleryView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float density;

    private int itemWidth;
    private int itemHeight;
    private int spacing;
    private boolean pointerVisible = true;

    /**
     * Pixels the row is moved left; swatch i is centered when this equals i * step().
     */
    private float scrollPx;
    /**
     * Starts at 0, so the first layout reports ColorList.get(0) unless setPointTo ran earlier.
     */
    private int pointed;
    private boolean reportedFirst;

    /**
     * Finger x and scroll at ACTION_DOWN; each move is measured from these, not from the previous
     * move.
     */
    private float downX;
    private float downScroll;
    private boolean dragging;

    private OnColorChangedListener changedListener;
    private OnColorSelectedListener selectedListener;

    public ColorGalleryView(Context context) {
        this(context, null);
    }

    public ColorGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Default: 10 by 40 dp swatches with no gap and the pointer shown.
        setupGallery(10, 40, 0, true);
    }

    /**
     * Sizes in dp: the swatch width and height and the gap between swatches; whether the pointer
     * shows.
     */
    public void setupGallery(int width, int height, int gap, boolean showPointer) {
        // The floor of 1 pixel keeps step() above 0 when gap is 0, which the divisions in
        // onTouchEvent need.
        itemWidth = Math.max(1, (int) (width * density));
        itemHeight = Math.max(1, (int) (height * density));
        spacing = (int) (gap * density);
        pointerVisible = showPointer;
        // Keeps the same swatch centered under the new sizes; with density 2, width 10 and gap 0,
        // step is 20, so pointed 3 gives scrollPx 60.
        scrollPx = pointed * step();
        requestLayout();
        invalidate();
    }

    public void setListener(OnColorChangedListener listener) {
        changedListener = listener;
    }

    public void setListener(OnColorSelectedListener listener) {
        selectedListener = listener;
    }

    public void setGalleryPointerViewVisibility(boolean visible) {
        pointerVisible = visible;
        invalidate();
    }

    /**
     * Moves the pointer to a palette position without telling the listener.
     */
    public void setPointTo(int index) {
        if (index < 0 || index >= ColorList.size()) {
            return;
        }
        pointed = index;
        scrollPx = index * step();
        invalidate();
    }

    private int step() {
        return itemWidth + spacing;
    }

    private void select(int index) {
        setPointTo(index);
        int color = ColorList.get(pointed);
        if (changedListener != null) {
            changedListener.onColorChanged(color);
        }
        if (selectedListener != null) {
            selectedListener.onColorSelected(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height wraps one swatch plus padding within the parent's spec; width takes what the spec
        // allows.
        int h = resolveSize(itemHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Waits for a layout with real width, so the first report comes once, after the view is
        // sized.
        if (!reportedFirst && right > left) {
            reportedFirst = true;
            select(pointed);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Left edge of the centered slot; with width 300 and itemWidth 20 it is 140, and swatch 3
        // at scrollPx 60 and step 20 lands exactly there.
        int first = (getWidth() - itemWidth) / 2;
        int top = (getHeight() - itemHeight) / 2;
        for (int i = 0; i < ColorList.size(); i++) {
            float left = first + i * step() - scrollPx;
            // Swatches wholly past either edge are not drawn.
            if (left + itemWidth < 0 || left > getWidth()) {
                continue;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ColorList.get(i));
            canvas.drawRect(left, top, left + itemWidth, top + itemHeight, paint);
        }
        if (pointerVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.WHITE);
            canvas.drawRect(first, top, first + itemWidth, top + itemHeight, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scroll that centers the last swatch.
        float max = (ColorList.size() - 1) * step();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downScroll = scrollPx;
                dragging = false;
                // Keeps a scrolling parent from taking the gesture, so sideways drags reach this
                // view.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once past the slop, dragging stays true for the rest of the gesture, even if the
                // finger comes back.
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // With downScroll 60 and the finger moving from 200 to 170, scrollPx becomes
                    // 90, within 0 and max.
                    scrollPx = Math.max(0, Math.min(max, downScroll + downX - event.getX()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                int index;
                if (dragging) {
                    // Nearest swatch: 90 / 20 = 4.5 rounds up to 5.
                    index = Math.round(scrollPx / step());
                } else {
                    // A tap: the swatch under the finger.
                    float x = event.getX() - (getWidth() - itemWidth) / 2f + scrollPx;
                    // x is the tap along the row from swatch 0's left edge; a tap at 185 with
                    // width 300, itemWidth 20 and scrollPx 60 gives x 105, index 5.
                    index = (int) Math.floor(x / step());
                    // Taps in a gap, or before the first or past the last swatch, select nothing.
                    if (index < 0 || index >= ColorList.size() || x - index * step() >= itemWidth) {
                        return true;
                    }
                }
                select(Math.max(0, Math.min(ColorList.size() - 1, index)));
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture returns to the pointed swatch without telling the listeners.
                scrollPx = pointed * step();
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
