/*
 * A SeekBar subclass that paints its own time scale under the thumb. The scale is a rounded line
 * with a tick per half second, whole-second labels above the long ticks and half-second labels
 * below the short ones. onMeasure caches the size and converts the line and tick heights to
 * pixels, and onDraw uses that cache before letting SeekBar draw the thumb on top. Progress p maps
 * to p / 2 + minValue seconds, and every progress change, from the user or from setCurSelTime, is
 * reported to the TimeSeekBar2Listener.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * SlideShow[misc]org.ixvoro.slideshow.edit.view
 * <p>
 * Description: 滑动时间条
 */
public class TimeSeekBar2 extends SeekBar implements SeekBar.OnSeekBarChangeListener, IEditView {
    private Paint paint = null;
    private Context context = null;
    /**
     * Size cache filled by onMeasure; -1 until the first measure with a positive width and height.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int maxValue = 10;
    private int minValue = 0;

    private TimeSeekBar2Listener listener;

    int paddingLeft = 0;
    /**
     * Initial heights in pixels, replaced by 2 dp and 12 dp conversions on the first valid
     * measure.
     */
    int lineHeight = 3;
    int tickHeight = 12;

    public TimeSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffff0000);
        paint.setStrokeWidth(20);

        this.context = context;


        Drawable drawable = new ColorDrawable(0);
        setProgressDrawable(drawable);

        // One step per half second over the range, (10 - 0) * 2 = 20 steps, starting at step 4,
        // which is 2.0 seconds.
        setMax((maxValue - minValue) * 2);
        setProgress(4);

        setOnSeekBarChangeListener(this);

    }

    private int measureHeight(int heightMeasureSpec) {
        // Takes the spec size only for EXACTLY; AT_MOST and UNSPECIFIED both fall back to 100 px.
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
        int specSize = MeasureSpec.getSize(widthMeasureSpec);

        // Returns whatever size the spec carries, whatever its mode.
        return specSize;
    }


    @Override protected void onDraw(Canvas canvas) {
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xff7f7f7f);
        bgPaint.setAntiAlias(true);

        // The line runs from the left padding to the same distance from the right edge, centred
        // vertically with lineHeight thickness.
        int l = getPaddingLeft();
        int t = (lastHeight - lineHeight) / 2;
        int r = lastWidth - l;
        int b = t + lineHeight;

        RectF rect = new RectF(l, t, r, b);
        canvas.drawRoundRect(rect, lineHeight / 2, lineHeight / 2, bgPaint);

        int tickCount = (maxValue - minValue) * 2;
        // tickCount intervals need tickCount + 1 marks. With padding 40 px and width 1000 px,
        // spacing is (1000 - 80) / 20 = 46 px, so mark i sits at 40 + 46 * i.
        float spacing = (lastWidth - l * 2) / (tickCount * 1.0f);

        for (int i = 0; i < tickCount + 1; i++) {
            int drawValue = i % 2;
            // Even marks are whole seconds and get the full tickHeight; odd marks are half seconds
            // and get half of it.
            int tickNow = (drawValue == 1) ? tickHeight / 2 : tickHeight;
            int tl = (lastHeight - tickNow) / 2;
            // Each tick is a lineHeight-wide bar centred on its x position.
            float tt = spacing * i + l - lineHeight / 2;
            float tr = spacing * i + l + lineHeight / 2;
            int tb = tl + tickNow;

            RectF tick = new RectF(tt, tl, tr, tb);
            bgPaint.setColor(0xff7f7f7f);
            canvas.drawRoundRect(tick, lineHeight / 2, lineHeight / 2, bgPaint);


            int textSpacing = 12;//4dp
            int textMargin = 18;//6dp

            // The pixel defaults above are used only when context is null; otherwise 4 dp and 6 dp
            // are converted for the current density.
            if (context != null) {
                textSpacing = ScreenUtils.dip2px(context, 4.0f);

                textMargin = ScreenUtils.dip2px(context, 6.0f);
            }

            // labels are drawn with the same paint as the ticks
            bgPaint.setColor(0xffffffff);
            bgPaint.setTextSize(textSpacing * 2);

            // The label value is in tenths, minValue * 10 + i * 5. So i = 3 gives 15 and prints
            // 1.5, while i = 4 gives 20 and the whole-number branch prints 2.
            String str = String.format("%.1f", (minValue * 10 + i * 5) / 10.0f);
            if (drawValue == 0) {//整数
                str = String.format("%d", (minValue * 10 + i * 5) / 10);
                int z_width = (int) bgPaint.measureText(str);
                // Whole-second labels are centred on the tick and drawn two margins above its top.
                // Half-second labels go below the long tick height plus two margins and the text
                // size.
                canvas.drawText(str, spacing * i + l - z_width / 2, tl - textMargin * 2, bgPaint);
            } else {//小数
                int xs_width = (int) bgPaint.measureText(str);
                canvas.drawText(str, spacing * i + l - xs_width / 2, (lastHeight + tickHeight) / 2 + textMargin * 2 + textSpacing * 2, bgPaint);
            }

        }
        // SeekBar draws the thumb after the scale, keeping it on top.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        // Pixel sizes are recomputed only when the measured size changes and both sides are
        // positive, so a zero-size pass keeps the previous cache.
        if ((width != lastWidth || height != lastHeight) && (width > 0 && height > 0)) {
            paddingLeft = getPaddingLeft();
            lastWidth = width;
            lastHeight = height;
            lineHeight = ScreenUtils.dip2px(context, 2);
            tickHeight = ScreenUtils.dip2px(context, 12);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //真实的时间
        TimeSeekBar2Listener currentListener = listener;
        if (currentListener != null) {
            // There is no tracking check and no 0.3 substitute here: progress 0 reports 0.0
            // seconds, and programmatic changes notify too.
            float realTime = progress / 2.0f + minValue;
            currentListener.onSeekValueChanged(this, realTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void didntWork() {

    }

    @Override
    public void cantWork() {

    }

    /**
     * 设置当前的滑动时间
     */
    public void setCurSelTime(float time) {
        // Same conversion as TimeSeekBar.setCurSelTime: 1.5 seconds gives (int)(15 + 0.1) / 5 = 3.
        int progress = (int) (time * 10 - minValue * 10 + 0.1) / 5;
        setProgress(progress);
    }

    public interface TimeSeekBar2Listener {
        void onSeekValueChanged(TimeSeekBar2 timeSeekBar, float curTimePs);
    }


    public void setOnTimeSeekBarChangeListener(TimeSeekBar2Listener l) {
        listener = l;
    }

    public float getCurSelectTime() {
        // Inverse of setCurSelTime: progress 3 gives 1.5 seconds.
        return getProgress() / 2.0f + minValue;
    }
}
