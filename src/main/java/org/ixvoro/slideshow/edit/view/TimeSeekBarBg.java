/*
 * A passive View that draws the time scale for TimeSeekBar. The scale is a rounded horizontal
 * line, a tick at every half second, whole-second labels above the long ticks and half-second
 * labels below the short ones. Its owner supplies the range through setRange and the horizontal
 * inset through setPadding so the marks line up with the SeekBar thumb. onMeasure caches the size
 * and converts the line and tick heights to pixels before onDraw uses them.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * SlideShow[misc]org.ixvoro.slideshow.edit.view
 * <p>
 * Description: 滑动时间条
 */
public class TimeSeekBarBg extends View implements IEditView {
    private Paint paint = null;
    private Context context = null;
    private int lastWidth = -1;
    private int lastHeight = -1;
    /**
     * Default range of 0 to 10 seconds, replaced by setRange.
     */
    private int maxValue = 10;
    private int minValue = 0;
    /**
     * Horizontal inset for the line and ticks, set only through setPadding; the View's own padding
     * is never read.
     */
    int paddingLeft = 0;
    int lineHeight = 3;
    int tickHeight = 12;

    public TimeSeekBarBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffff0000);
        paint.setStrokeWidth(20);
        this.context = context;
    }

    private int measureHeight(int heightMeasureSpec) {
        // Height is the spec size only for EXACTLY; any other mode gives 100 px.
        int result = 100;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    private int measureWidth(int widthMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        return MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    public void didntWork() {

    }

    @Override
    public void cantWork() {

    }

    /**
     * The argument order is max then min. The tick count becomes (max - min) * 2, so TimeSeekBar's
     * 10 and 0 give 20 intervals and 21 marks.
     */
    public void setRange(int maxValue, int minValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xff7f7f7f);
        bgPaint.setAntiAlias(true);
        // The line is inset by paddingLeft on both ends: a 1000 px width with 40 px padding leaves
        // 920 px of line and a spacing of 920 / 20 = 46 px per half second.
        int l = paddingLeft;
        int t = (lastHeight - lineHeight) / 2;
        int r = lastWidth - paddingLeft;
        int b = t + lineHeight;
        RectF rect = new RectF(l, t, r, b);
        canvas.drawRoundRect(rect, lineHeight / 2, lineHeight / 2, bgPaint);
        int tickCount = (maxValue - minValue) * 2;
        float spacing = (lastWidth - paddingLeft * 2) / (tickCount * 1.0f);
        for (int i = 0; i < tickCount + 1; ++i) {
            int drawValue = i % 2;
            // Odd marks are half seconds drawn at half the tick height; even marks are whole
            // seconds at full height.
            int tickNow = (drawValue == 1) ? tickHeight / 2 : tickHeight;
            int tl = (lastHeight - tickNow) / 2;
            float tt = paddingLeft + spacing * i - lineHeight / 2;
            float tr = paddingLeft + spacing * i + lineHeight / 2;
            int tb = tl + tickNow;
            RectF tick = new RectF(tt, tl, tr, tb);
            bgPaint.setColor(0xff7f7f7f);
            canvas.drawRoundRect(tick, lineHeight / 2, lineHeight / 2, bgPaint);
            int textSpacing = 12;

            int textMargin = 18;

            if (context != null) {
                textSpacing = ScreenUtils.dip2px(context, 4.0f);
                textMargin = ScreenUtils.dip2px(context, 6.0f);
            }

            // labels are drawn with the same paint as the ticks
            bgPaint.setColor(0xffffffff);
            bgPaint.setTextSize(textSpacing * 2);
            String str = String.format("%.1f", (minValue * 10 + i * 5) / 10.0f);
            if (drawValue == 0) {//整数
                str = String.format("%d", (minValue * 10 + i * 5) / 10);
                // The first whole-second label reads 0.3 instead of its computed value, matching
                // the 0.3 seconds TimeSeekBar reports for progress 0.
                if (i == 0) {
                    str = "0.3";
                }
                int z_width = (int) bgPaint.measureText(str);
                // Whole-second labels sit centred over their tick, two margins above its top edge.
                canvas.drawText(str, paddingLeft + spacing * i - z_width / 2, tl - textMargin * 2, bgPaint);

            } else {//小数
                int xs_width = (int) bgPaint.measureText(str);
                // Half-second labels are placed below the full tick height by two margins plus the
                // text size.
                canvas.drawText(str, paddingLeft + spacing * i - xs_width / 2, (lastHeight + tickHeight) / 2 + textMargin * 2 + textSpacing * 2, bgPaint);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        // Pixel sizes are recomputed only when the size changes and both sides are positive.
        // paddingLeft is left alone here, since it comes only from setPadding.
        if ((width != lastWidth || height != lastHeight) && (width > 0 && height > 0)) {
            lastWidth = width;
            lastHeight = height;
            lineHeight = ScreenUtils.dip2px(context, 2);
            tickHeight = ScreenUtils.dip2px(context, 12);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * A one-argument overload, not View.setPadding(int, int, int, int). It only moves the drawn
     * scale and leaves the View's real padding unchanged.
     */
    public void setPadding(int left) {
        paddingLeft = left;
    }
}
