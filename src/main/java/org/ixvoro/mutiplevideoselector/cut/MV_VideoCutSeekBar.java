/*
 * Draws a two-thumb range selector on top of a SeekBar and uses the SeekBar's own progress only as
 * touch input. startValue and endValue are percentages from 0 to 100, mapped to pixel thumb
 * positions as trackLeft + trackWidth * value / 100. onMeasure sizes the track and the label
 * baseline, and onDraw paints the track, the selected range, the grip lines, the thumb bitmaps and
 * the time labels. The inner listener turns each progress change into a move of the left thumb,
 * the right thumb or the whole range. It reports each move to the RangeChangeListener with isUp
 * false, and reports the release with isUp true.
 */
package org.ixvoro.mutiplevideoselector.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import org.ixvoro.sys.util.ScreenUtils;

/**
 * SeekBar to cut video
 * Add text above thumb
 */
public class MV_VideoCutSeekBar extends SeekBar {
    /**
     * Thumb images are scaled into a rect 2 * paddingSize wide, centred on the thumb x; a null or
     * recycled bitmap is logged and not drawn.
     */
    private Bitmap leftThumbBitmap;
    private Bitmap rightThumbBitmap;
    /**
     * Percent positions of the selection; the touch handling clamps each thumb against the other
     * so startValue never exceeds endValue.
     */
    private int startValue;
    private int endValue;

    /**
     * Baseline y of the time labels, set in onMeasure.
     */
    private int textY = 0;

    /**
     * Pixel x of each thumb centre, recomputed from startValue and endValue whenever those change.
     */
    private int leftThumbX;
    private int rightThumbX;
    private int trackLeft;
    private int trackTop;
    private int trackWidth;
    private int trackBottom;
    private int thumbHeight;

    private Handler handler;
    /**
     * formatTime divides this by 1000 to get whole seconds; 0 makes every label read "00:00".
     */
    private int videoDuration = 0;
    private Paint strokePaint;
    private Context ctx = null;
    /**
     * Compared with the new spec size in onMeasure to decide whether the layout block runs again.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Set by setRange and consumed by the next onDraw, which recomputes the thumb x positions from
     * the new values.
     */
    private boolean needsLayout = false;
    private boolean hasPendingUpdate = false;

    private int indexId = -1;

    private boolean showLabels = false;

    /**
     * Chosen on the first progress change of a touch: true means progress drives startValue, false
     * means it drives endValue.
     */
    boolean movingLeft = false;
    boolean mightDoubleClick = false;

    private int dragStart = 0;
    boolean touching = false;
    boolean draggingRange = false;
    /**
     * Cleared on touch start so that only the first progress change of each touch picks the mode.
     */
    boolean progressHandled = false;
    /**
     * Previous progress while dragging the whole range; the difference from the new progress is
     * the shift applied to both ends.
     */
    int lastProgress = 0;

    /**
     * Registers the internal listener through the SeekBar overload.
     * setOnSeekBarChangeListener(RangeChangeListener) is a separate overload, so setting an
     * outside listener never replaces the touch handling. strokePaint is only used in onMeasure to
     * read font metrics at text size 24.
     */
    public MV_VideoCutSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        handler = new Handler();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(20);

        startValue = 0;
        endValue = 100;

        ctx = context;

        setOnSeekBarChangeListener(new ThumbChangeHandler());
    }

    // Only an exact height is used; any other mode falls back to 100
    private int measureHeight(int heightMeasureSpec) {
        int specMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int specSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == View.MeasureSpec.EXACTLY) {
            return specSize;
        }
        return 100;
    }

    /**
     * Takes the spec size whatever the mode.
     */
    private int measureWidth(int widthMeasureSpec) {
        return View.MeasureSpec.getSize(widthMeasureSpec);
    }

    public int getIndexId() {
        return indexId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 1000 and left padding 20 give trackWidth 960, since the left padding is
        // subtracted for both sides, and rightThumbX 980; startValue 25 moves leftThumbX to 20 +
        // 240 = 260.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        if ((lastWidth != width || lastHeight != height) && width > 0 && height > 0) {
            trackLeft = getPaddingLeft();
            lastWidth = width;

            trackWidth = width - getPaddingLeft() * 2;

            thumbHeight = ScreenUtils.dip2px(ctx, 25);

            leftThumbX = getPaddingLeft();
            rightThumbX = width - getPaddingLeft();

            // Centres the track vertically in the measured height.
            trackTop = (height - thumbHeight) / 2;
            trackBottom = trackTop + thumbHeight;

            if (startValue != 0) {
                leftThumbX += (int) (startValue * 1.0f / 100 * trackWidth);
            }
            if (endValue != 100) {
                rightThumbX = getPaddingLeft() + (int) (endValue * 1.0f / 100 * trackWidth);
            }

            // Puts the label baseline 20 px above the track. fm.top is negative, so when the text
            // top would fall above the view, the baseline moves down to -fm.top + 5.
            textY = trackTop - 20;
            strokePaint.setTextSize(24);
            Paint.FontMetrics fm = strokePaint.getFontMetrics();

            if (textY + (int) fm.top < 0) {
                textY = 0 - (int) fm.top;
                textY += 5;
                // Shrink the track so the time labels fit above it
                if (trackTop - 6 < textY) {
                    thumbHeight = ScreenUtils.dip2px(ctx, 20);
                    trackTop = (height - thumbHeight) / 2;
                    trackBottom = trackTop + thumbHeight;
                }
                // Checked again after the 20dp attempt, so a still-too-tall track drops to 16dp.
                if (trackTop - 6 < textY) {
                    thumbHeight = ScreenUtils.dip2px(ctx, 16);
                    trackTop = (height - thumbHeight) / 2;
                    trackBottom = trackTop + thumbHeight;
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    public void clearBitmaps() {
        leftThumbBitmap = null;
        rightThumbBitmap = null;
    }

    /**
     * num is a percent of the duration. Example: videoDuration 125000 gives 125 s, and num 50
     * gives (int) 62.5 = 62 s, which becomes minute 1, second 2 and then "01:02"; single digits
     * get a leading zero.
     */
    public String formatTime(int num) {
        int second = 0;
        int minute = 0;
        int duration = (videoDuration/1000);
        String result = "";
        if(videoDuration == 0) {
            result = "00:00";
        } else {
            second = (int) (duration * num * 1.0f / 100);
            if (second >= 60) {
                minute = second / 60;
            }
            second = second - (minute * 60);
            result = String.format("%d:%d", minute, second);
            if (minute < 10) {
                if (second < 10) {
                    result = String.format("0%d:0%d", minute, second);
                } else {
                    result = String.format("0%d:%d", minute, second);
                }
            } else {
                if (second < 10) {
                    result = String.format("%d:0%d", minute, second);
                }
            }
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // paddingSize, 5dp when a context exists, is the thumb half-width, twice the corner
        // radius, and the vertical inset of the grip lines.
        int paddingSize = 15;
        if(needsLayout) {
            needsLayout = false;

            // Recompute thumb positions after setRange
            trackLeft = getPaddingLeft();
            leftThumbX = trackLeft + (int)(trackWidth*(startValue*1.0f)/100);
            rightThumbX = trackLeft + (int)(trackWidth*(endValue*1.0f)/100);
        }

        Paint p = new Paint();
        p.setColor(0xff7f7f7f);
        p.setAntiAlias(true);
        if (null != ctx){
            paddingSize = ScreenUtils.dip2px(ctx, 5);
        }
        RectF allRound = new RectF(getPaddingLeft(), trackTop, trackWidth + getPaddingRight(), trackBottom);
        canvas.drawRoundRect(allRound, paddingSize/2, paddingSize/2, p);

        RectF rect = new RectF(leftThumbX, trackTop, rightThumbX, trackBottom);
        p.setColor(0xffe7374e);
        canvas.drawRoundRect(rect, paddingSize/2, paddingSize/2, p);

        // The step is 20% of the range with a floor of 5, the same rule the touch handler uses for
        // its central drag zone. Example: a range of 60 gives step 12, and 60 > 36, so grips are
        // drawn; a range of 10 gives step 5, and 10 > 15 fails.
        int step = (endValue - startValue)*20/100;
        int minStep = 5;
        step = step < minStep ? minStep : step;
        int indexRegion = 3;

        // Grip lines in the middle of the selected range when it is wide enough
        if (endValue - startValue > step*indexRegion) {
            p.setColor(Color.WHITE);
            // Grips are centred at the midpoint of startValue and endValue.
            float leftThumbOffset = trackWidth * ((endValue + startValue)/2.0f) / 100;
            int middle = trackLeft + (int)leftThumbOffset;

            int minwid =15;
            if (null != ctx){
                // Grip spacing grows with the step but is never narrower than paddingSize.
                minwid = ScreenUtils.dip2px(ctx, step/2);
                if (minwid < paddingSize){
                    minwid = paddingSize;
                }
            } else {
                minwid = paddingSize;
            }
            p.setStrokeWidth(3);
            canvas.drawLine(middle -minwid, trackTop+paddingSize+3, middle -minwid, trackBottom-paddingSize-3, p);
            canvas.drawLine(middle, trackTop+paddingSize, middle, trackBottom-paddingSize, p);
            canvas.drawLine(middle +minwid, trackTop+paddingSize+3, middle +minwid, trackBottom-paddingSize-3, p);
            p.setStrokeWidth(1);
        }

        if(leftThumbBitmap == null || leftThumbBitmap.isRecycled()) {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        } else {
            Rect leftRect = new Rect(leftThumbX - paddingSize, trackTop, leftThumbX + paddingSize, trackBottom);
            canvas.drawBitmap(leftThumbBitmap, null, leftRect, p);
        }

        if(rightThumbBitmap == null || rightThumbBitmap.isRecycled()) {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        } else {
            Rect rightRect = new Rect(rightThumbX - paddingSize, trackTop, rightThumbX + paddingSize, trackBottom);
            canvas.drawBitmap(rightThumbBitmap, null, rightRect, p);
        }

        // Labels appear only during a touch, each centred horizontally on its thumb at textY.
        if(showLabels && videoDuration > 0) {
            if (touching) {
                p.setColor(Color.WHITE);
                p.setTextSize(24);

                String startTime = formatTime(startValue);
                int duration = (int) p.measureText(startTime);
                canvas.drawText(startTime, leftThumbX - (duration / 2), textY, p);

                String endTime = formatTime(endValue);
                duration = (int) p.measureText(endTime);
                canvas.drawText(endTime, rightThumbX - (duration / 2), textY, p);
            }
        }
    }

    public void setBitmaps(Bitmap leftBitmap, Bitmap rightBitmap) {
        leftThumbBitmap = leftBitmap;
        rightThumbBitmap = rightBitmap;
    }

    /**
     * Values are stored unclamped, and the pixel positions only follow on the next onDraw.
     */
    public void setRange(int start, int end) {
        startValue = start;
        endValue = end;

        needsLayout = true;
    }

    public void setIndexId(int index) {
        indexId = index;
    }

    /**
     * 对SeekBar滚动条是really没影响哒，只是对外辅助作用
     *
     */
    class ThumbChangeHandler implements SeekBar.OnSeekBarChangeListener {
        /**
         * On the first change of a touch, a progress outside the range picks the thumb on that
         * side. Inside the range, a point more than dragStep from both ends drags the whole range;
         * otherwise the nearer thumb moves, and ties go to the right thumb. Example: with start 20
         * and end 80, dragStep is 12, so progress 50 drags the range, 25 moves the left thumb and
         * 75 moves the right thumb.
         */
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // On the first change of a touch decide whether the left thumb,
            // the right thumb or the whole range is moved
            if(!progressHandled) {
                if(progress < startValue) {
                    movingLeft = true;
                } else if(progress > endValue) {
                    movingLeft = false;
                } else {
                    int dragStep = (endValue - startValue)*20/100;
                    int minDragStep = 5;
                    dragStep = dragStep < minDragStep ? minDragStep : dragStep;
                    if (progress>startValue+dragStep && progress < endValue-dragStep) {
                        draggingRange = true;
                        dragStart = progress;
                    }

                    if(!draggingRange) {
                        if (progress - startValue < endValue - progress) {
                            movingLeft = true;
                        } else {
                            movingLeft = false;
                        }
                    }
                }
                lastProgress = progress;
                progressHandled = true;
            }

            if(draggingRange) {
                // The shift is clamped so startValue stays at or above 0 and endValue at or below
                // getMax(), which keeps the range width fixed. Example: start 10, end 50 and a
                // move of -15 clamp to -10, giving 0 and 40.
                int offset = progress - lastProgress;
                if(startValue + offset < 0) {
                    offset = 0 - startValue;
                }
                if(endValue + offset > getMax()) {
                    offset = getMax() - endValue;
                }
                startValue += offset;
                endValue += offset;

                float leftThumbOffset = trackWidth * (startValue * 1.0f) / 100;
                leftThumbX = trackLeft + (int)leftThumbOffset;
                float rightThumbOffset = trackWidth * (endValue * 1.0f) / 100;
                rightThumbX = trackLeft + (int)rightThumbOffset;
                lastProgress = progress;
            } else {
                if (movingLeft) {
                    // The left thumb stops at endValue and the right thumb at startValue, so the
                    // thumbs can meet but never cross.
                    int leftPos = progress;
                    if (leftPos > endValue) {
                        leftPos = endValue;
                    }
                    startValue = leftPos;

                    float leftThumbOffset = trackWidth * (startValue * 1.0f) / 100;
                    leftThumbX = trackLeft + (int) leftThumbOffset;
                } else {
                    int rightPos = progress;
                    if (rightPos < startValue) {
                        rightPos = startValue;
                    }
                    endValue = rightPos;

                    float rightThumbOffset = trackWidth * (endValue * 1.0f) / 100;
                    rightThumbX = trackLeft + (int) rightThumbOffset;
                }
            }

            // Fires on every progress change with isUp false, carrying the percent values.
            if(rangeListener != null) {
                rangeListener.onRangeChanged(MV_VideoCutSeekBar.this, startValue, endValue, false);
            }
        }

        /**
         * Sets touching so onDraw shows the labels, and resets the mode flags so the next progress
         * change decides the mode anew.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            touching = true;
            draggingRange = false;
            trackLeft = getPaddingLeft();
            progressHandled = false;
        }

        /**
         * Sends the final range with isUp true, and invalidates so the labels vanish once touching
         * is false.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            touching = false;
            draggingRange = false;
            if(rangeListener != null) {
                rangeListener.onRangeChanged(MV_VideoCutSeekBar.this, startValue, endValue, true);
            }
            invalidate();
        }
    }

    /**
     * Stores the outside listener, which may stay null; every call on it is guarded.
     */
    public void setOnSeekBarChangeListener(RangeChangeListener listener) {
        this.rangeListener = listener;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public interface RangeChangeListener {
        /**
         * startValue and endValue are percents; isUp is true only for the call made when the touch
         * ends.
         */
        void onRangeChanged(MV_VideoCutSeekBar rangeSeekBar, int startValue, int endValue, boolean isUp);
    }

    private RangeChangeListener rangeListener;

}
