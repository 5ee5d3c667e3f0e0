/*
 * Shows a range selector over a stock SeekBar whose max is a media length, with bitmap thumbs,
 * optional time labels while dragging, and grip lines when the range is wide. SeekBar handles the
 * touches itself; an internal SeekBarListener reads its progress and moves the left thumb, the
 * right thumb or the whole range, depending on where the drag begins. Progress values use the same
 * units as maxProgress, while OnValueChangedListener receives them as fractions of maxProgress.
 * setVideoDuration and setRange change the values outside a drag, and onMeasure and onDraw turn
 * them into pixel positions.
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
import android.util.Log;
import android.widget.SeekBar;
import org.ixvoro.sys.util.ScreenUtils;

public class DoubleSeekBar2 extends SeekBar {
    /**
     * Pixel x of each thumb, padding included, kept in step with leftProgress and rightProgress.
     */
    private int leftX, rightX;
    private int trackWidth, thumbSize;
    private int trackTop, trackBottom;
    /**
     * Baseline y of the time labels, set by onMeasure so that the text fits above the track.
     */
    private int labelY = 0;
    private int leftProgress = 0, rightProgress = 100;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private OnValueChangedListener valueListener;
    private Handler handler = new Handler();
    /**
     * Upper bound of the range, kept equal to SeekBar's max by setVideoDuration.
     */
    private int maxProgress = 100;
    private Context context = null;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private int paddingStart = 0;
    private boolean needsInit = false;
    private boolean unusedFlag = false;
    private int indexId = -1;
    private boolean showLabels = false;

    /**
     * Drag state: movingLeft and movingWhole select what the drag moves, tracking is true from
     * start to stop of SeekBar tracking, and progressHandled marks that the first change of the
     * drag has been classified.
     */
    boolean movingLeft = false;
    boolean draggingFlag = false;
    private int dragStartProgress = 0;
    boolean tracking = false;
    boolean movingWhole = false;
    boolean progressHandled = false;

    /**
     * SeekBar progress at the previous change, used as the base for shifting the whole range.
     */
    int lastProgress = 0;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DoubleSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.RED);
        strokePaint.setStrokeWidth(20f);
        this.context = context;
        // The range logic runs only through this listener, so every update comes from SeekBar's
        // own progress callbacks.
        setOnSeekBarChangeListener(new SeekBarListener());
    }

    private int getSizeOrDefault(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int result = MeasureSpec.getSize(measureSpec);
        return specMode == MeasureSpec.EXACTLY ? result : 100;
    }

    private int getSpecSize(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    public int getIndexId() {
        return indexId;
    }

    public void clearBitmaps() {
        leftBitmap = null;
        rightBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set by setRange: thumb pixels are rebuilt from the new progress values before drawing.
        if (needsInit) {
            needsInit = false;
            paddingStart = getPaddingLeft();
            leftX = paddingStart + (int) (trackWidth * (leftProgress * 1f) / maxProgress);
            rightX = paddingStart + (int) (trackWidth * (rightProgress * 1f) / maxProgress);
        }
        Paint paint = new Paint();
        paint.setColor(0xFF666666);
        paint.setAntiAlias(true);
        int cornerRadius = 15;
        if (context != null) {
            cornerRadius = ScreenUtils.dip2px(context, 5);
        }
        RectF bgRect = new RectF(getPaddingLeft(), trackTop, getPaddingRight() + trackWidth, trackBottom);
        canvas.drawRoundRect(bgRect, cornerRadius / 2, cornerRadius / 2, paint);
        RectF seekRect = new RectF(leftX, trackTop, rightX, trackBottom);
        paint.setColor(0xFFFF6622);
        canvas.drawRoundRect(seekRect, cornerRadius / 2, cornerRadius / 2, paint);

        // Grip-line threshold from the same margin rule as the drag classification: 20% of the
        // range, at least 5% of maxProgress, then taken as a percentage of maxProgress. Example:
        // maxProgress 90000 and range 0–90000 give margin 18000 and thumbXOffset 20.
        int margin = (rightProgress - leftProgress) * 20 / 100;
        if (margin < maxProgress * 0.05) {
            margin = (int) (maxProgress * 0.05f);
        }
        int thumbXOffset = (int) (margin * 100.0 / (float) maxProgress);
        // Grip lines in the middle of the selection when it is wide enough
        if ((rightProgress - leftProgress) > (thumbXOffset * 3)) {
            paint.setColor(0xFFFFFFFF);
            float centerX = trackWidth * ((rightProgress + leftProgress) / 2f) / maxProgress;
            centerX = paddingStart + (int) centerX;

            // Line spacing is half the offset taken as dp, never less than cornerRadius; an offset
            // of 20 gives 10 dp on each side of the centre line.
            int thumbXDiffCenterLine = thumbXOffset / 2;

            if (context != null) {
                thumbXDiffCenterLine = ScreenUtils.dip2px(context, thumbXDiffCenterLine);
                if (thumbXDiffCenterLine < cornerRadius) {
                    thumbXDiffCenterLine = cornerRadius;
                }
            } else {
                thumbXDiffCenterLine = cornerRadius;
            }

            // The outer lines are 3 px shorter at each end than the middle one.
            paint.setStrokeWidth(3);
            float leftLineX = centerX - thumbXDiffCenterLine;
            canvas.drawLine(leftLineX, trackTop + cornerRadius + 3, leftLineX, trackBottom - cornerRadius - 3, paint);
            canvas.drawLine(centerX, trackTop + cornerRadius, centerX, trackBottom - cornerRadius, paint);
            canvas.drawLine(centerX + thumbXDiffCenterLine, trackTop + cornerRadius + 3, centerX + thumbXDiffCenterLine, trackBottom - cornerRadius - 3, paint);

            paint.setStrokeWidth(1);
        }

        // Each thumb bitmap is stretched to twice cornerRadius wide and the full track height.
        if (leftBitmap != null && !leftBitmap.isRecycled()) {
            Rect leftDst = new Rect(leftX - cornerRadius, trackTop, leftX + cornerRadius, trackBottom);
            canvas.drawBitmap(leftBitmap, null, leftDst, paint);
        } else {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        }
        if (rightBitmap != null && !rightBitmap.isRecycled()) {
            Rect rightDst = new Rect(rightX - cornerRadius, trackTop, rightX + cornerRadius, trackBottom);
            canvas.drawBitmap(rightBitmap, null, rightDst, paint);
        } else {
            Log.e("Test", "DoubleSeekBar2 bitmap is null or is recycle");
        }

        // Labels appear only during a drag, when enabled and when maxProgress is positive.
        if (showLabels && maxProgress > 0 && tracking) {
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(24);
            String leftStr = formatTime(leftProgress);
            int leftStrWidth = (int) paint.measureText(leftStr);
            canvas.drawText(leftStr, leftX - leftStrWidth / 2, labelY, paint);

            String rightStr = formatTime(rightProgress);
            int rightStrWidth = (int) paint.measureText(rightStr);
            canvas.drawText(rightStr, rightX - rightStrWidth / 2, labelY, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSpecSize(widthMeasureSpec);
        int height = getSizeOrDefault(heightMeasureSpec);
        // Recomputes only when the size differs from the last layout, and places the thumbs from
        // the current progress so a range set earlier survives layout.
        if (lastWidth != width || lastHeight != height) {
            if (width > 0 && height > 0) {
                paddingStart = getPaddingLeft();
                lastWidth = width;
                trackWidth = width - 2 * getPaddingLeft();

                thumbSize = ScreenUtils.dip2px(context, 25);

                leftX = getPaddingLeft();
                rightX = width - getPaddingLeft();
                trackTop = (height - thumbSize) / 2;
                trackBottom = trackTop + thumbSize;

                // Example: maxProgress 100, leftProgress 25, trackWidth 800 and padding 20 give
                // leftX 20 + 200 = 220.
                if (leftProgress != 0) {
                    leftX = leftX + (int) (leftProgress * 1f / maxProgress * trackWidth);
                }
                if (rightProgress != maxProgress) {
                    rightX = getPaddingLeft() + (int) (rightProgress * 1f / maxProgress * trackWidth);
                }

                // Shrink the track if the time labels do not fit above it
                labelY = trackTop - 20;
                strokePaint.setTextSize(24);
                Paint.FontMetrics fm = strokePaint.getFontMetrics();
                // fm.top is negative, so this tests whether the label's top would rise above the
                // view. If so, the label moves down to just fit, and the track shrinks to 20 dp,
                // then 16 dp, while its top is less than 6 px below the label baseline.
                if (labelY + (int) (fm.top) < 0) {
                    labelY = 0 - (int) fm.top + 5;
                    if (trackTop - 6 < labelY) {
                        thumbSize = ScreenUtils.dip2px(context, 20);
                        trackTop = (height - thumbSize) / 2;
                        trackBottom = trackTop + thumbSize;
                    }
                    if (trackTop - 6 < labelY) {
                        thumbSize = ScreenUtils.dip2px(context, 16);
                        trackTop = (height - thumbSize) / 2;
                        trackBottom = trackTop + thumbSize;
                    }
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Example: maxProgress 90000 (90 s) at progress 45000 gives 45 s, shown as 00:45. A maxProgress
     * of 0 returns "00:00".
     */
    public String formatTime(int progress) {
        // Whole seconds of the length scaled by progress / maxProgress; the split then gives
        // minutes and the remaining seconds, so 125 s becomes 02:05.
        int videoLength = maxProgress / 1000;
        if (maxProgress == 0) {
            return "00:00";
        }
        int second = (int) (videoLength * (progress * 1f) / maxProgress);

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

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    public void setOnValueChangedListener(OnValueChangedListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setVideoDuration(int videoDuration) {
        // Keeps the selection at the same fractions of the length. Example: max 100 with range
        // 25–75, then a duration of 60000, gives 15000–45000.
        float tmpLeftProgress = leftProgress * 1f / maxProgress;
        float tmpRightProgress = rightProgress * 1f / maxProgress;

        maxProgress = videoDuration;
        leftProgress = (int) (maxProgress * tmpLeftProgress);
        rightProgress = (int) (maxProgress * tmpRightProgress);
        if (rightProgress > maxProgress) {
            rightProgress = maxProgress;
        }

        // SeekBar's max follows maxProgress, so its progress uses the same units as the range; its
        // own progress is moved to the end.
        setMax(maxProgress);
        setProgress(maxProgress);
    }

    public void setBitmaps(Bitmap left, Bitmap right) {
        this.leftBitmap = left;
        this.rightBitmap = right;
    }

    /**
     * Stores the range in maxProgress units and caps the end at maxProgress; needsInit makes
     * onDraw recompute the thumb pixels.
     */
    public void setRange(int leftProgress, int rightProgress) {
        this.leftProgress = leftProgress;
        this.rightProgress = rightProgress;
        this.needsInit = true;
        if (this.rightProgress > maxProgress) {
            this.rightProgress = maxProgress;
        }
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by code outside a drag (setVideoDuration's setMax and setProgress) is
            // not a range change.
            if (!fromUser && !tracking) {
                return;
            }
            // On the first change of a drag, decide whether to move a thumb or the whole range
            if (!progressHandled) {
                if (progress < leftProgress) {
                    movingLeft = true;
                } else if (progress > rightProgress) {
                    movingLeft = false;
                } else {
                    // Middle zone: a start more than margin inside both thumbs drags the whole
                    // range. Example: maxProgress 90000 and range 20000–60000 give margin 8000, so
                    // starts between 28000 and 52000 move the whole range, while a start at 25000
                    // is nearer the left thumb and moves it.
                    int margin = (rightProgress - leftProgress) * 20 / 100;
                    if (margin < maxProgress * 0.05) {
                        margin = (int) (maxProgress * 0.05f);
                    }
                    if (progress > (leftProgress + margin) && progress < (rightProgress - margin)) {
                        movingWhole = true;
                        dragStartProgress = progress;
                    }

                    if (!movingWhole) {
                        // Outside the middle zone the nearer thumb moves; an equal distance moves
                        // the right thumb.
                        if (progress - leftProgress < rightProgress - progress) {
                            movingLeft = true;
                        } else {
                            movingLeft = false;
                        }
                    }
                }
                lastProgress = progress;
                progressHandled = true;
            }

            // Shifts both ends by the progress change since the last call, limited so the left
            // stays at or above 0 and the right at or below SeekBar's max, which keeps the width.
            // Example: left 0 with a change of -500 shifts by 0.
            if (movingWhole) {
                int diff = progress - lastProgress;
                if ((leftProgress + diff) < 0) {
                    diff = 0 - leftProgress;
                }
                if ((rightProgress + diff) > getMax()) {
                    diff = getMax() - rightProgress;
                }
                leftProgress += diff;
                rightProgress += diff;
                leftX = paddingStart + (int) (trackWidth * (leftProgress * 1f) / maxProgress);
                rightX = paddingStart + (int) (trackWidth * (rightProgress * 1f) / maxProgress);
                lastProgress = progress;
            } else if (movingLeft) {
                // A thumb stops at the other one rather than crossing it.
                if (progress <= rightProgress) {
                    leftProgress = progress;
                } else {
                    leftProgress = rightProgress;
                }
                leftX = paddingStart + (int) (trackWidth * (leftProgress * 1f) / maxProgress);
            } else {
                if (progress >= leftProgress) {
                    rightProgress = progress;
                } else {
                    rightProgress = leftProgress;
                }
                rightX = paddingStart + (int) (trackWidth * (rightProgress * 1f) / maxProgress);

            }
            // Reports fractions of maxProgress with commit false while the drag goes on.
            if (valueListener != null) {
                valueListener.onValueChanged(DoubleSeekBar2.this, (leftProgress * 1.0f / maxProgress), (rightProgress * 1.0f / maxProgress), false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Resets the per-drag state so the next progress change classifies the drag afresh.
            tracking = true;
            movingWhole = false;
            paddingStart = getPaddingLeft();
            progressHandled = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Ends the drag, so the redraw hides the labels, and reports the final range with
            // commit true.
            tracking = false;
            movingWhole = false;
            if (valueListener != null) {
                valueListener.onValueChanged(DoubleSeekBar2.this, (leftProgress * 1.0f / maxProgress), (rightProgress * 1.0f / maxProgress), true);
            }
            invalidate();
        }
    }

    /**
     * leftValue and rightValue are fractions 0–1 of maxProgress.
     */
    public interface OnValueChangedListener {
        void onValueChanged(DoubleSeekBar2 seekBar, float leftValue, float rightValue, boolean commit);
    }


}
