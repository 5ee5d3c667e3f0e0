/*
 * A two-thumb range selector built on a stock SeekBar: the single progress value is read as a drag
 * of the left thumb, the right thumb or the whole selected span, and the result is kept in
 * startTime and endTime in the units of the max set by setVideoDuration. Touch events go through
 * ProgressHandler, which updates the range and the pixel thumb positions and reports fractions of
 * duration to the OnSeekChangeListener. onMeasure derives the track geometry that both the handler
 * and onDraw use. onDraw paints the track, the selected span, grip lines, thumb bitmaps and
 * optional time labels. setRange only marks positions stale, so trackWidth from a prior measure
 * pass is needed when the next draw recomputes them.
 */
package org.ixvoro.mutimediaselector.cut;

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
import android.widget.SeekBar;

import org.ixvoro.sys.util.ScreenUtils;

/**
 * 双端seekbar
 */
public class VI_VideoCutSeekBar extends SeekBar {

    /**
     * Receives the range as fractions of duration (startTime/duration, endTime/duration); finished
     * is false for each progress change during a drag and true once when the touch is released.
     */
    public interface OnSeekChangeListener {
        /**
         * @param startProgress 起始进度
         * @param endProgress   结束进度
         * @param finished      当滑动是停止回调
         */
        void onSeekChanged(VI_VideoCutSeekBar video_cutSeekBar, float startProgress, float endProgress, boolean finished);
    }

    /**
     * Baseline for the time labels, placed above the track and pushed down in onMeasure so the
     * text ascent stays inside the view.
     */
    private int labelY = 0;
    /**
     * Selected range in progress units, from 0 to duration; single-thumb drags clamp each end
     * against the other so startTime never passes endTime.
     */
    private int startTime = 0;
    private int endTime = 100;
    private Handler handler = new Handler();
    private int duration = 100;
    private Context context = null;
    /**
     * The -1 values differ from any real size, so the first measure pass with a positive size
     * always computes geometry.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    /**
     * Pixel width of the track; a value v maps to x = paddingLeft + v * trackWidth / duration.
     */
    private int trackWidth;
    private int trackTop;
    private int trackBottom;
    private int thumbSize;


    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    /**
     * Pixel x centres of the thumbs in view coordinates, left padding included.
     */
    private int leftThumbX;
    private int rightThumbX;
    private OnSeekChangeListener seekListener;
    private int paddingLeft = 0;
    /**
     * Set by setRange so the next onDraw recomputes the thumb pixels from the new range.
     */
    private boolean needsLayout = false;
    private boolean unusedFlagV = false;
    private int indexId = -1;
    private boolean showLabels = false;
    /**
     * Chooses which thumb a non-range drag moves; decided on the first progress event of a touch.
     */
    boolean draggingLeft = false;
    boolean unusedFlagZ = false;
    private int pressedProgress = 0;
    boolean tracking = false;
    /**
     * True when the touch began well inside the selection, so moves shift both ends together.
     */
    boolean draggingRange = false;
    /**
     * Cleared in onStartTrackingTouch so that only the first progress event of each touch picks
     * the drag mode.
     */
    boolean handlingProgress = false;
    /**
     * Previous progress value, used to compute the per-event delta of a range drag.
     */
    int lastProgress = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int getIndexId() {
        return indexId;
    }

    public void setIndexId(int id) {
        indexId = id;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener onSeekChangeListener) {
        seekListener = onSeekChangeListener;
    }

    /**
     * Progress values and thumb pixel positions all scale by this value, so it sets the units for
     * setRange and for the listener fractions.
     */
    public void setVideoDuration(int videoDuration) {
        duration = videoDuration;
        setMax(duration);
        setProgress(duration);
    }

    /**
     * Stores the bounds and resets the drag state; the thumb pixels are recomputed on the next
     * onDraw through needsLayout, and the bounds are not clamped to duration.
     */
    public void setRange(int start, int end) {
        startTime = start;
        endTime = end;
        lastProgress = 0;
        draggingRange = false;
        draggingLeft = false;
        leftThumbX = 0;
        needsLayout = true;
    }




    public void clearBitmaps() {
        leftBitmap = null;
        rightBitmap = null;
    }

    public VI_VideoCutSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(20);
        this.context = context;
        // The view registers its own change listener; replacing it through
        // setOnSeekBarChangeListener would stop the range from updating.
        setOnSeekBarChangeListener(new ProgressHandler());
    }

    class ProgressHandler implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Example: duration 1000, range 200 to 600 gives minLength 400*20/100 = 80, above the
            // 5% floor of 50. Progress 250 is below 280, so it is not a range drag; startSpan 50
            // is less than endSpan 350, so the left thumb moves. Progress 400 lies between 280 and
            // 520, so the whole range is dragged.
            if (!handlingProgress) {
                if (progress < startTime) {
                    draggingLeft = true;
                } else if (progress > endTime) {
                    draggingLeft = false;
                } else {
                    int minLength = (endTime - startTime) * 20 / 100;
                    if (minLength < (duration * 0.05))
                        minLength = (int) (duration * 0.05f);

                    if ((progress > (startTime + minLength))
                            && (progress < (endTime - minLength))) {
                        draggingRange = true;
                        pressedProgress = progress;
                    }
                    if (!draggingRange) {
                        int endSpan = endTime - progress;
                        int startSpan = progress - startTime;
                        if (startSpan < endSpan) {
                            draggingLeft = true;
                        } else {
                            draggingLeft = false;
                        }
                    }
                }
                // Recording progress here makes the delta of this first event zero in a range
                // drag, so the range does not jump on press.
                lastProgress = progress;
                handlingProgress = true;
            }
            if (draggingRange) {
                // The delta is clamped so the range shifts without leaving 0..max and keeps its
                // width; e.g. start 50 with delta -80 becomes span -50, so start lands on 0.
                int span = progress - lastProgress;
                if (startTime + span < 0) {
                    span = 0 - startTime;
                }
                if (endTime + span > getMax()) {
                    span = getMax() - endTime;
                }
                startTime += span;
                endTime += span;
                leftThumbX = paddingLeft + (int) (startTime * 1.0f * trackWidth / duration);
                rightThumbX = paddingLeft + (int) (endTime * 1.0f * trackWidth / duration);
                lastProgress = progress;
            } else {
                // Thumbs may meet but not cross, since progress is clamped to the opposite end
                // before it is stored.
                if (draggingLeft) {
                    if (progress > endTime) {
                        progress = endTime;
                    }
                    startTime = progress;
                    leftThumbX = paddingLeft + (int) (startTime * 1.0f * trackWidth / duration);
                } else {
                    if (progress < startTime) {
                        progress = startTime;
                    }
                    endTime = progress;
                    rightThumbX = paddingLeft + (int) (endTime * 1.0f * trackWidth / duration);
                }
            }
            if (seekListener != null) {
                seekListener.onSeekChanged(VI_VideoCutSeekBar.this, startTime * 1.0f / duration, endTime * 1.0f / duration, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Resetting these lets the next onProgressChanged pick a drag mode afresh; paddingLeft
            // is re-read from the view for the thumb pixel formula.
            tracking = true;
            draggingRange = false;
            paddingLeft = getPaddingLeft();
            handlingProgress = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
            draggingRange = false;
            if (seekListener != null) {
                seekListener.onSeekChanged(VI_VideoCutSeekBar.this, startTime * 1.0f / duration, endTime * 1.0f / duration, true);
            }

            // Redraws so the time labels, which show only while tracking, go away.
            invalidate();
        }
    }

    /**
     * Returns the spec size whatever the mode.
     */
    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        return MeasureSpec.getSize(measureSpec);
    }

    /**
     * Falls back to 100 px when the parent leaves height open or gives only an upper bound; an
     * exact spec is used as given.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            result = 100;
        } else if (mode == MeasureSpec.AT_MOST) {
            result = 100;
        } else if (mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        // Geometry is recomputed only when the size changed and both dimensions are positive.
        if ((measuredWidth != width || measuredHeight != height) && width > 0 && height > 0) {
            paddingLeft = getPaddingLeft();
            measuredWidth = width;
            // Left padding is taken off twice, so the right thumb's default x, width -
            // paddingLeft, is the end of the track.
            trackWidth = (width - getPaddingLeft() * 2);
            thumbSize = ScreenUtils.dip2px(context, 25);
            leftThumbX = getPaddingLeft();
            rightThumbX = width - getPaddingLeft();

            trackTop = (height - thumbSize) / 2;
            trackBottom = trackTop + thumbSize;
            // Example: width 1000, padding 20 gives trackWidth 960; start 250 of 1000 puts
            // leftThumbX at 20 + 240 = 260.
            if (startTime != 0) {
                leftThumbX += (int) (startTime * 1.0f / duration * trackWidth);
            }
            if (endTime != duration) {
                rightThumbX = getPaddingLeft()
                        + (int) (endTime * 1.0f / duration * trackWidth);
            }
            // The label sits 20 px above the track; if the text top would go above the view, the
            // baseline moves to -fm.top + 5, and while the track top stays within 6 px of it the
            // thumb height shrinks from 25 dp to 20 and then 16 dp.
            labelY = trackTop - 20;
            paint.setTextSize(24);
            Paint.FontMetrics fm = paint.getFontMetrics();
            if ((labelY + (int) fm.top) < 0) {
                labelY = 0 - (int) fm.top + 5;

                if ((trackTop - 6) < labelY) {
                    thumbSize = ScreenUtils.dip2px(context, 20);
                    trackTop = (height - thumbSize) / 2;
                    trackBottom = trackTop + thumbSize;
                }

                if ((trackTop - 6) < labelY) {
                    thumbSize = ScreenUtils.dip2px(context, 16);
                    trackTop = (height - thumbSize) / 2;
                    trackBottom = trackTop + thumbSize;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // setRange leaves the thumb pixels stale; they are rebuilt here from the current range and
        // trackWidth.
        if (needsLayout) {
            needsLayout = false;

            paddingLeft = getPaddingLeft();
            leftThumbX = paddingLeft + (int) (startTime * 1.0f * trackWidth / duration);
            rightThumbX = paddingLeft + (int) (endTime * 1.0f * trackWidth / duration);
        }

        Paint p = new Paint();
        p.setColor(0xFF7F7F7F);//剪切条杠

        p.setAntiAlias(true);

        // Corner radius and thumb half-width: 5 dp, or 15 px without a context.
        int r = 15;
        if (context != null) {
            r = ScreenUtils.dip2px(context, 5);
        }

        RectF rec = new RectF(getPaddingLeft(), trackTop, trackWidth + getPaddingRight(), trackBottom);
        canvas.drawRoundRect(rec, r / 2, r / 2, p);

        //选定区域
        RectF rec0 = new RectF(leftThumbX, trackTop, rightThumbX, trackBottom);
        p.setColor(0xFFE7374E);
        canvas.drawRoundRect(rec0, r / 2, r / 2, p);

        // Grip width uses the same rule as the drag threshold (20% of the range, at least 5% of
        // duration), then expressed as a percent of duration. Example: duration 1000, range 400
        // gives 80, then 8; 400 > 24, so grips are drawn with a half-width of 4 dp, raised to at
        // least r.
        int selectTrackWidth = (endTime - startTime) * 20 / 100;

        if (selectTrackWidth < (duration * 0.05)) {
            selectTrackWidth = (int) (duration * 0.05f);
        }
        selectTrackWidth = (int) (selectTrackWidth * 100.0 / duration);

        if (endTime - startTime > selectTrackWidth * 3) {
            p.setColor(Color.WHITE);
            int center = (int) (trackWidth * ((endTime + startTime) / 2.0f) / duration) + paddingLeft;
            int halfTrackWidth = r;
            if (context != null) {
                halfTrackWidth = ScreenUtils.dip2px(context, selectTrackWidth / 2);
            }
            if (halfTrackWidth < r)
                halfTrackWidth = r;

            p.setStrokeWidth(3);
            // Three white lines at the centre of the selection; the outer two are 3 px shorter at
            // each end than the middle one.
            canvas.drawLine(center - halfTrackWidth, trackTop + r + 3, center - halfTrackWidth, trackBottom - r - 3, p);

            canvas.drawLine(center, trackTop + r, center, trackBottom - r, p);
            canvas.drawLine(center + halfTrackWidth, trackTop + r + 3, center + halfTrackWidth, trackBottom - r - 3, p);
            p.setStrokeWidth(1);
        }

        // Each bitmap is scaled into a 2r-wide box centred on its thumb and spanning the track
        // height; a missing or recycled bitmap is logged and skipped.
        if (leftBitmap == null || leftBitmap.isRecycled()) {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        } else {
            Rect tx = new Rect(leftThumbX - r, trackTop, leftThumbX + r, trackBottom);
            canvas.drawBitmap(leftBitmap, null, tx, p);
        }

        if (rightBitmap == null || rightBitmap.isRecycled()) {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        } else {
            Rect tx = new Rect(rightThumbX - r, trackTop, rightThumbX + r, trackBottom);
            canvas.drawBitmap(rightBitmap, null, tx, p);
        }

        // Labels are drawn only while a touch is being tracked, centred on each thumb.
        if (showLabels && duration > 0) {
            if (tracking) {
                p.setColor(Color.WHITE);
                p.setTextSize(24);
                String text = formatTime(startTime);
                int skip = (int) p.measureText(text);
                canvas.drawText(text, leftThumbX - skip / 2, labelY, p);
                text = formatTime(endTime);
                skip = (int) p.measureText(text);
                canvas.drawText(text, rightThumbX - skip / 2, labelY, p);
            }
        }

    }

    /**
     * Divides duration by 1000 to get seconds, then scales by progress/duration. Example: duration
     * 90500, progress 45250 gives 90 * 0.5 = 45 s, shown as "00:45". Minutes and seconds are
     * zero-padded to two digits, but minutes have no upper bound.
     */
    public String formatTime(int progress) {
        if (duration == 0) {
            return "00:00";
        } else {
            float fraction = progress * 1.0f / duration;
            // Integer division drops the sub-second part of duration before scaling.
            int seconds = (int) (duration / 1000 * fraction);

            int min = 0;
            int sec = 0;
            if (seconds >= 60) {
                min = seconds / 60;
                sec = seconds - min * 60;
            } else {
                sec = seconds;
            }
            String str = String.format("%d:%d", min, sec);
            if (min < 10) {
                if (sec < 10) {
                    str = String.format("0%d:0%d", min, sec);
                } else {
                    str = String.format("0%d:%d", min, sec);
                }
            } else {
                if (sec < 10) {
                    str = String.format("%d:0%d", min, sec);
                }
            }
            return str;
        }
    }


    /**
     * The bitmaps appear on the next onDraw; this setter does not call invalidate.
     */
    public void setThumbBitmaps(Bitmap left,
                                Bitmap right) {
        leftBitmap = left;
        rightBitmap = right;
    }

}
