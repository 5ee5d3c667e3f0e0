/*
 * Draws a two-thumb range selector over a stock SeekBar, with a time label above each thumb, and
 * reports the chosen start and end as percentages 0–100. onMeasure lays out the track and resets
 * the range to the full width. onTouchEvent picks which thumb a gesture drives and lets SeekBar
 * update its own progress, then posts updateProgress 50 ms later to copy that progress into the
 * active thumb. updateProgress moves the thumb, keeps it from passing the other one and notifies
 * the OnRangeChangeListener, with commit true only when the gesture ends. onDraw paints from the
 * shared thumb positions and percentages.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;
import org.ixvoro.sys.util.ScreenUtils;

public class DoubleSeekBar extends SeekBar {

    /**
     * Pixel x of each thumb, including the left padding; onDraw fills the selection between them.
     */
    private int leftThumbX, rightThumbX;
    private int trackWidth, thumbWidth;
    private int trackTop, trackBottom;
    /**
     * Thumb positions as percentages 0–100; updateProgress keeps leftProgress at or below
     * rightProgress.
     */
    private int leftProgress, rightProgress;
    /**
     * Length in milliseconds, used only to turn percentages into time labels.
     */
    private int musicDuration;

    private Bitmap cutViewBitmap;

    private OnRangeChangeListener rangeListener;

    /**
     * Handler bound to the constructing thread's looper; the delayed progress updates run there.
     */
    private Handler handler = new Handler();

    private Context context = null;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int paddingStart = 0;

    private boolean initPending = false;
    private boolean unusedFlag = false;

    private int selectedColor = 0xFFE7374E;
    private int baseColor = 0xFF7F7F7F;

    /**
     * Which thumb the current gesture drives; moved records whether any ACTION_MOVE arrived since
     * ACTION_DOWN.
     */
    boolean leftActive = false;
    boolean moved = false;

    private int touchX = 0;
    boolean dragging = false;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * x of the point the nudge step in updateProgress is measured from.
     */
    private int downX;

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(20f);
        this.context = context;
    }

    /**
     * Copies touchProgress into the active thumb and sets its pixel x to padding + trackWidth *
     * progress / 100 plus a small nudge. Example: padding 20, trackWidth 1000 and left thumb at
     * 30, with the finger 8 px right of downX, give 20 + 300 + 5 = 325.
     */
    private void updateProgress(int x, int touchProgress, boolean commit) {
        // Nudge the thumb a few pixels in the direction of the finger movement
        int step = 5;
        // The nudge is +5 or -5 only when the finger has moved more than 5 px from downX, and
        // downX then follows the finger so the next nudge is measured from here; smaller moves
        // give 0.
        if (x > downX && x - downX > step) {
            downX = x;
        } else if (downX - x > step) {
            step = -5;
            downX = x;
        } else {
            step = 0;
        }
        if (leftActive) {
            // The left thumb never passes the right one. While the thumbs are 10 or more apart, it
            // also may not land exactly on rightProgress; once they are closer, it may.
            if (touchProgress <= rightProgress) {
                if (rightProgress - leftProgress < 10 || touchProgress != rightProgress) {
                    leftProgress = touchProgress;
                    leftThumbX = getPaddingLeft() + (int) (trackWidth * (leftProgress * 1f) / 100) + step;
                }
            }
        } else {
            // Mirror rule for the right thumb: never below leftProgress, and not exactly on it
            // while the thumbs are 10 or more apart.
            if (touchProgress >= leftProgress) {
                if (rightProgress - leftProgress < 10 || touchProgress != leftProgress) {
                    rightProgress = touchProgress;
                    rightThumbX = getPaddingLeft() + (int) (trackWidth * (rightProgress * 1f) / 100) + step;
                }
            }
        }

        // When both percentages meet, the right thumb is drawn exactly on the left one, so the
        // nudge cannot leave them visibly apart.
        if (rightProgress == leftProgress) {
            rightThumbX = leftThumbX;
            downX = x;
        }
        if (rangeListener != null) {
            rangeListener.onRangeChanged(this, leftProgress, rightProgress, commit);
        }
    }

    /**
     * Picks the left thumb when touchX is at or before it, the right thumb when touchX is at or
     * past it, and otherwise the nearer one; an equal distance picks the right thumb.
     */
    private void chooseThumb(int touchX) {
        if (touchX <= leftThumbX) {
            leftActive = true;
        } else if (touchX >= rightThumbX) {
            leftActive = false;
        } else {
            if (touchX - leftThumbX < rightThumbX - touchX) {
                leftActive = true;
            } else {
                leftActive = false;
            }
        }
    }

    /**
     * Uses the height only when the layout fixes it exactly; any other mode gives 100 px.
     */
    private int getSizeOrDefault(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int result = MeasureSpec.getSize(measureSpec);
        return specMode == MeasureSpec.EXACTLY ? result : 100;
    }

    private int getSpecSize(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Recycles the shared thumb bitmap; onDraw then skips the thumb images because it checks
     * isRecycled.
     */
    public void releaseBitmap() {
        recycleBitmap(cutViewBitmap);
    }

    /**
     * Turns a percentage into mm:ss of musicDuration, padding each part to two digits. Example:
     * musicDuration 150000 ms is 150 s, so process 50 gives 75 s, that is 1 min 15 s, shown as
     * 01:15. Minutes of 10 or more get no padding.
     */
    public String formatTime(int process) {
        int videoLength = musicDuration / 1000;
        if (musicDuration == 0) {
            return "00:00";
        }
        int second = (int) (videoLength * process * 1f / 100);

        int min = 0;
        String result = "";
        if (second >= 60) {
            min = second / 60;
        }
        second = second - min * 60;
        result = String.format("%d:%d", min, second);

        if (min < 10) {
            if (second < 10) {
                result = String.format("0%d:0%d", min, second);
            } else {
                result = String.format("0%d:%d", min, second);
            }
        } else {
            if (second < 10) {
                result = String.format("%d:0%d", min, second);
            } else {
                result = String.format("%d:%d", min, second);
            }
        }
        return result;
    }

    /**
     * Marks the range for a reset to the full track, which onDraw applies on its next pass.
     */
    public void requestInit() {
        this.initPending = true;
    }

    public void setColors(int selected, int base) {
        this.selectedColor = selected;
        this.baseColor = base;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pending reset from requestInit: full range, with the thumbs at both track ends, using
        // the width remembered by onMeasure.
        if (initPending) {
            initPending = false;
            leftProgress = 0;
            rightProgress = 100;
            leftThumbX = getPaddingLeft();
            rightThumbX = lastWidth - getPaddingLeft();
        }

        int cornerRadius = 12;
        int dragViewShowHeight = 18;
        // Sizes scale with screen density when a context is present; otherwise the fixed pixel
        // defaults stay.
        if (context != null) {
            cornerRadius = ScreenUtils.dip2px(context, 4);
            dragViewShowHeight = ScreenUtils.dip2px(context, 6);
        }
        Paint paint = new Paint();
        paint.setColor(baseColor);
        paint.setAntiAlias(true);

        RectF bgRect = new RectF(getPaddingLeft(), trackTop, getPaddingRight() + trackWidth, trackBottom);
        canvas.drawRoundRect(bgRect, cornerRadius / 2, cornerRadius / 2, paint);

        RectF seekRect = new RectF(leftThumbX, trackTop, rightThumbX, trackBottom);
        paint.setColor(selectedColor);
        canvas.drawRoundRect(seekRect, cornerRadius / 2, cornerRadius / 2, paint);

        // Both thumbs use the same bitmap, stretched to twice cornerRadius wide and reaching
        // dragViewShowHeight above and below the track.
        if (cutViewBitmap != null && !cutViewBitmap.isRecycled()) {
            Rect leftRect = new Rect(leftThumbX - cornerRadius, trackTop - dragViewShowHeight, leftThumbX + cornerRadius, trackBottom + dragViewShowHeight);
            canvas.drawBitmap(cutViewBitmap, null, leftRect, paint);
            Rect rightRect = new Rect(rightThumbX - cornerRadius, trackTop - dragViewShowHeight, rightThumbX + cornerRadius, trackBottom + dragViewShowHeight);
            canvas.drawBitmap(cutViewBitmap, null, rightRect, paint);
        }
        // Labels are centred over each thumb at twice dragViewShowHeight above the track, with
        // text size twice the corner radius.
        paint.setColor(Color.WHITE);
        paint.setTextSize(cornerRadius * 2);
        String leftText = formatTime(leftProgress);
        int leftTextWidth = (int) paint.measureText(leftText);
        canvas.drawText(leftText, (float) leftThumbX - leftTextWidth / 2, trackTop - dragViewShowHeight * 2, paint);

        String rightText = formatTime(rightProgress);
        int rightTextWidth = (int) paint.measureText(rightText);
        canvas.drawText(rightText, (float) rightThumbX - rightTextWidth / 2, trackTop - dragViewShowHeight * 2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSpecSize(widthMeasureSpec);
        int height = getSizeOrDefault(heightMeasureSpec);
        // Layout is recomputed only when the size differs from the last one, and each recompute
        // resets the range to 0–100.
        if (lastWidth != width || lastHeight != height) {
            if (width > 0 && height > 0) {
                paddingStart = getPaddingLeft();
                lastWidth = width;
                trackWidth = width - 2 * getPaddingLeft();

                thumbWidth = ScreenUtils.dip2px(context, 6);

                leftThumbX = getPaddingLeft();
                rightThumbX = width - getPaddingLeft();
                // Centres the track vertically. Example: height 100 and thumbWidth 18 give
                // trackTop 41 and trackBottom 59.
                trackTop = (height - thumbWidth) / 2;
                trackBottom = trackTop + thumbWidth;

                leftProgress = 0;
                rightProgress = 100;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = (int) event.getX();

        switch (event.getAction()) {
            // A new gesture starts with no thumb chosen and no movement recorded.
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                leftActive = false;
                moved = false;
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                downX = touchX;
                // A tap without movement chooses the thumb by the lift point.
                if (!moved) {
                    chooseThumb(downX);
                }
                final int x = touchX;
                // Runs after super.onTouchEvent below has updated SeekBar's progress, so
                // getProgress returns the value for this touch; it commits, then clears the
                // gesture state.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(x, getProgress(), true);
                        leftActive = false;
                        moved = false;
                        invalidate();
                    }
                }, 50);
                break;
            case MotionEvent.ACTION_MOVE:
                // The thumb is chosen once, on the first move of the gesture. Example: with thumbs
                // at 40 and 45, a move to the right drags the right thumb and a move to the left
                // drags the left one.
                if (!moved) {
                    // With thumbs close together, pick the thumb by drag direction
                    if (Math.abs(rightProgress - leftProgress) < 8) {
                        if (touchX - downX > 0) {
                            leftActive = false;
                        } else {
                            leftActive = true;
                        }
                    } else {
                        chooseThumb(touchX);
                    }

                }
                moved = true;
                dragging = true;
                final int moveX = touchX;
                // Each move posts an update with commit false that reads SeekBar's progress after
                // super has handled this event.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(moveX, getProgress(), false);
                    }
                }, 50);
                break;
        }
        // SeekBar's own handling updates getProgress; returning true keeps this gesture's events
        // coming to this view.
        super.onTouchEvent(event);
        return true;
    }

    public void setCutViewBitmap(Bitmap cutViewBitmap) {
        this.cutViewBitmap = cutViewBitmap;
    }

    public void setMusicDuration(int musicDuration) {
        this.musicDuration = musicDuration;
    }

    /**
     * Overloads SeekBar's method by parameter type and only stores the range listener; SeekBar's
     * own change listener is left unchanged.
     */
    public void setOnSeekBarChangeListener(OnRangeChangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    /**
     * Receives both thumbs as percentages 0–100; commit is false while dragging and true once the
     * finger lifts or the gesture is cancelled.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(DoubleSeekBar seekBar, int leftProgress, int rightProgress, boolean commit);
    }
}
