/*
 * Turns a SeekBar's single progress value into a two-ended selection, startProgress to
 * endProgress, each a percent from 0 to 100. The view draws its own track, a highlighted span,
 * grip lines in the middle, two thumb bitmaps and optional time labels, and onDraw never calls
 * super. ProgressListener reads each progress change and decides whether the touch moves the
 * start, the end or the whole span. The pixel edges leftPos and rightPos are derived from the
 * percents in onMeasure, in onProgressChanged, and in onDraw after setRange. A RangeListener is
 * told of each change, with stop false while dragging and true on release.
 */
package org.ixvoro.mediautils.widget;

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

import org.ixvoro.mediautils.R;
import org.ixvoro.mediautils.useless.IWidget;
import org.ixvoro.sys.util.ScreenUtils;

public class DoubleSeekBar2 extends android.widget.SeekBar implements IWidget {

    /**
     * Pixel x of the selection start, computed as paddingLeft + trackWidth * startProgress / 100;
     * rightPos uses the same formula with endProgress.
     */
    private int leftPos;

    private int rightPos;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;

    private int trackWidth;
    private int thumbSize;
    private int trackTop;
    private int trackBottom;
    /**
     * The selection bounds in percent; they start at 0 and 100, which is the whole track.
     */
    private int startProgress = 0;
    private int endProgress = 100;
    private RangeListener rangeListener;
    private Handler handler = new Handler();
    private int videoDuration = 0;
    private Context context = null;

    private int lastWidth = -1;
    private int lastHeight = -1;
    private int paddingOffset = 0;

    /**
     * Set by setRange so the next onDraw turns the new percents into pixel positions.
     */
    private boolean rangeChanged = false;
    private boolean blPlay = false;
    private int indexId = -1;
    private boolean showTime = false;

    boolean draggingStart = false;
    boolean draggingEnd = false;

    /**
     * Progress value at the previous step of a middle drag; each new step moves the span by its
     * distance from this value.
     */
    private int dragOrigin = 0;

    boolean tracking = false;

    boolean draggingMiddle = false;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DoubleSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(20);
        this.context = context;

        setOnSeekBarChangeListener(new ProgressListener());
    }

    /**
     * Returns the offered size whatever the mode is, so the width is always the size the parent
     * passes in.
     */
    private int getSpecSize(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case  View.MeasureSpec.AT_MOST:
                return size;
            case View.MeasureSpec.EXACTLY:
                return size;
            case View.MeasureSpec.UNSPECIFIED:
                return size;
        }
        return size;
    }

    /**
     * Uses the parent's height only under EXACTLY; AT_MOST, UNSPECIFIED and any other mode give
     * 100 px.
     */
    private int resolveSize(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case  View.MeasureSpec.AT_MOST:
                return 100;
            case View.MeasureSpec.EXACTLY:
                return size;
            case View.MeasureSpec.UNSPECIFIED:
                return 100;
        }

        return 100;
    }

    public int getIndexId() {
        return indexId;
    }

    public void clearThumbs() {
        leftBitmap = null;
        rightBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rangeChanged) {
            rangeChanged = false;
            paddingOffset = getPaddingLeft();
            // Example: paddingLeft 20, trackWidth 400 and startProgress 25 give leftPos = 20 + 400
            // * 25 / 100 = 120.
            leftPos = paddingOffset +  (int) (trackWidth * (startProgress * 1.0f) / 100) ;
            rightPos = paddingOffset + (int) (trackWidth * (endProgress * 1.0f) / 100) ;
        }

        Paint paint = new Paint();
        paint.setColor(0xff7f7f7f);
        paint.setAntiAlias(true);
        // The track thickness and the thumb half-width both come from round, which is 5 dp when a
        // context is present and 15 px without one; the corner radius is half of it.
        int round = 15;
        if (context != null) {
            round = ScreenUtils.dip2px(context, 5f);
        }
        // The grey track runs from the left padding to trackWidth plus the right padding; with
        // equal paddings that ends at width minus padding, the same x that rightPos reaches at 100
        // percent.
        RectF rect = new RectF(getPaddingLeft(), trackTop, trackWidth + getPaddingRight(), trackBottom);
        canvas.drawRoundRect(rect, round/2, round/2, paint);

        RectF rect2 = new RectF(leftPos, trackTop, rightPos, trackBottom);
        paint.setColor(context.getResources().getColor(R.color.colorAccent));
        canvas.drawRoundRect(rect2, round/2, round/2, paint);

        // gap is in percent here: 20 percent of the span, but at least 5. Example: a span of 60
        // gives gap 12 and 60 > 36, so the grips are drawn; a span of 14 gives gap 5 and 14 < 15,
        // so they are not.
        int gap = ((endProgress - startProgress) * 20/ 100);
        if (gap < 5) {
            gap = 5;
        }

        // Draw the grip lines in the middle of the selected range when it is wide enough
        if ((endProgress - startProgress) > (3 * gap)) {
            paint.setColor(Color.WHITE);
            // Midpoint of the span in percent, turned into pixels on the next lines.
            float tp = ((endProgress + startProgress) / 2.0f) * 1.0f;
            float p = trackWidth * tp / 100;

            int pos = paddingOffset + (int) p;

            if (context != null) {
                // gap is reused as the pixel spacing between the grip lines: dp of half the
                // percent gap, after integer division, but never less than round. Example: a
                // percent gap of 12 becomes 6 dp.
                int tGap = ScreenUtils.dip2px(context, gap/2);
                if (tGap > round) {
                    gap = tGap;
                } else {
                    gap = round;
                }

            } else {
                gap = round;
            }

            paint.setStrokeWidth(3);
            // The three grip lines are inset from the track edges by round; the two outer lines
            // are a further 3 px shorter at each end than the centre line.
            canvas.drawLine(pos - gap,  trackTop + round + 3, pos - gap, trackBottom - round - 3, paint);

            canvas.drawLine(pos,  trackTop + round, pos, trackBottom - round, paint);

            canvas.drawLine(pos + gap,  trackTop + round + 3, pos + gap, trackBottom - round - 3, paint);

            paint.setStrokeWidth(1);
        }

        if (leftBitmap != null && !leftBitmap.isRecycled()) {
            // Each thumb bitmap is scaled into a box 2 * round wide and the full track height,
            // centred on the selection edge.
            Rect dstRect = new Rect(leftPos - round, trackTop, leftPos + round, trackBottom);

            canvas.drawBitmap(leftBitmap, null, dstRect , paint);
        } else {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        }

        if (rightBitmap != null && !rightBitmap.isRecycled()) {
            Rect dstRect = new Rect(rightPos - round, trackTop, rightPos + round, trackBottom);
            canvas.drawBitmap(rightBitmap, null, dstRect , paint);
        } else {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        }

        // The time labels appear only while a touch is being tracked and a duration is known; each
        // is centred over its edge, 20 px above the track.
        if (showTime) {
            if (videoDuration > 0 && tracking) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(24);
                String startTime = formatTime(startProgress);
                int textWidth = (int) paint.measureText(startTime);
                canvas.drawText(startTime, leftPos - (textWidth /2), trackTop - 20, paint);
                String endTime = formatTime(endProgress);
                textWidth = (int) paint.measureText(endTime);
                canvas.drawText(endTime, rightPos - (textWidth /2), trackTop - 20, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSpecSize(widthMeasureSpec);
        int height = resolveSize(heightMeasureSpec);

        // Geometry is rebuilt only when the measured size differs from the stored one and is
        // positive.
        if (lastWidth != width || lastHeight != height) {
            if (width > 0 && height > 0) {
                paddingOffset = getPaddingLeft();
                lastWidth = width;
                trackWidth = width - getPaddingLeft() * 2;
                thumbSize = ScreenUtils.dip2px(context, 25);

                leftPos = getPaddingLeft();
                rightPos = width - getPaddingLeft();

                // The track is thumbSize (25 dp) tall and centred vertically. Example: height 100
                // and thumbSize 75 give trackTop 12 and trackBottom 87.
                trackTop = (height - thumbSize) / 2;

                trackBottom = trackTop + thumbSize;

                // Adds the current percents, so a range set before the first measure still lands
                // in the right place.
                if (startProgress != 0) {
                    leftPos += (int) ((startProgress * 1.0f) / 100 * trackWidth);
                }

                if (endProgress != 100) {
                    rightPos = getPaddingLeft() + (int) ((endProgress * 1.0f) / 100 * trackWidth);
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * percent runs 0..100 and videoDuration is in ms. The division by 1000 is integer, so
     * sub-second parts are dropped first. For example, duration 125500 at percent 50 gives 125 * 50
     * / 100 = 62 s, shown as "01:02".
     */
    public String formatTime(int percent) {
        if (videoDuration == 0) {
            return "00:00";
        }
        int time = (int) (videoDuration / 1000 * percent * 1.0f / 100);
        int minutes = 0;
        int seconds = 0;
        if (time >= 60) {
            minutes = time / 60;
            seconds = time - (minutes * 60);
        } else {
            seconds = time;
        }

        String result = String.format("%d:%d", minutes, seconds);

        // Any field below 10 gets a leading zero; minutes of 10 or more print as they are.
        // Example: 605 s gives "10:05".
        if (minutes < 10) {
            if (seconds < 10) {
                result = String.format("0%d:0%d", minutes, seconds);
            } else {
                result = String.format("0%d:%d", minutes, seconds);
            }
        } else {
            if (seconds < 10) {
                result = String.format("%d:0%d", minutes, seconds);
            }
        }

        return result;
    }

    public void setThumbs(Bitmap left, Bitmap right) {
        leftBitmap = left;
        rightBitmap = right;
    }

    public void setIndexId(int index) {
        this.indexId = index;
    }

    /**
     * This overload takes a RangeListener, so it does not replace the SeekBar listener; the
     * constructor's call with a ProgressListener resolves to SeekBar's own method.
     */
    public void setOnSeekBarChangeListener(RangeListener listener) {
        rangeListener = listener;
    }

    public void setVideoDuration(int duration) {
        videoDuration = duration;
    }

    /**
     * Stores the percents only; pixel positions are recomputed in the next onDraw, and this method
     * does not request a redraw.
     */
    public void setRange(int startProgress, int endProgress) {
        this.startProgress = startProgress;
        this.endProgress = endProgress;
        rangeChanged = true;
    }

    /**
     * Turns the one SeekBar progress value into changes to the two selection bounds.
     */
    class ProgressListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Which end to move is chosen only while no middle drag is active; a middle drag lasts
            // until the touch starts or stops again. A progress below the start moves the start,
            // and one above the end moves the end.
            if (!draggingMiddle) {
                if (progress < startProgress) {
                    draggingStart = true;
                } else if (progress > endProgress) {
                    draggingStart = false;
                } else {
                    // Example: with the range 20..80 the gap is 12, so progress 40 (> 32 and < 68)
                    // starts a middle drag, while progress 30 is nearer the start (10 < 50) and
                    // moves the start.
                    int gap = ((endProgress - startProgress) * 20/ 100);
                    if (gap < 5) {
                        gap = 5;
                    }
                    // A touch well inside the range moves the whole range
                    if (progress > startProgress + gap && progress < endProgress - gap) {
                        draggingMiddle = true;
                        dragOrigin = progress;
                    }
                    // Near an edge the nearer bound is moved; a tie moves the end.
                    if (!draggingMiddle) {
                        if ((progress - startProgress) < (endProgress - progress)) {
                            draggingStart = true;
                        } else {
                            draggingStart = false;
                        }
                    }
                }
            }

            if (draggingMiddle) {
                if (progress - dragOrigin != 0) {
                    // The offset is clamped so the span keeps its width inside 0..100. Example:
                    // 70..90 with offset +15 is clamped to +10, which gives 80..100.
                    int offset = progress - dragOrigin;
                    if (progress > dragOrigin) {
                        if ((endProgress + offset) > 100) {
                            offset = 100 - endProgress;
                        }
                    } else {
                        if ((startProgress + offset) < 0) {
                            offset = 0 - startProgress;
                        }
                    }

                    startProgress += offset;
                    endProgress += offset;
                    dragOrigin = progress;
                }
            } else {
                if (draggingStart) {
                    startProgress = progress;
                } else {
                    endProgress = progress;
                }
            }

            // fromUser is not checked, so a progress change set from code moves the range in the
            // same way and is reported with stop false.
            if (rangeListener != null) {
                rangeListener.onRangeChanged(DoubleSeekBar2.this,
                        startProgress,
                        endProgress,
                        false);
            }

            // Pixel edges are refreshed from the new percents; this method does not call
            // invalidate itself.
            float p = (startProgress * 1.0f);
            p = trackWidth * p / 100;
            leftPos = paddingOffset + (int) p;

            p = (endProgress *1.0f);
            p = trackWidth * p / 100;
            rightPos = paddingOffset + (int) p;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // tracking turns on the time labels in onDraw, and the middle-drag state is cleared so
            // each touch chooses its mode anew.
            tracking = true;
            draggingMiddle = false;
            paddingOffset = getPaddingLeft();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the final range with stop true, then redraws so the time labels disappear.
            tracking = false;
            draggingMiddle = false;
            if (rangeListener != null) {
                rangeListener.onRangeChanged(DoubleSeekBar2.this,
                        startProgress,
                        endProgress,
                        true);
            }
            invalidate();
        }
    }

    @Override
    public void iwa() {

    }

    @Override
    public void iwb() {

    }

    @Override
    public void iwc() {

    }

    /**
     * Both positions are percents from 0 to 100; in this class stop is true only in the call made
     * from onStopTrackingTouch.
     */
    public static interface RangeListener {
        void onRangeChanged(DoubleSeekBar2 seekBar, int leftPosition, int rightPosition, boolean stop);
    }
}
