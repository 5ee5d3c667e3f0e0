/*
 * Trimming panel that wraps a two-thumb seek bar. It takes a start, end and duration in
 * milliseconds, turns the bar's fractional thumb values back into milliseconds, and shows them as
 * start, end and length labels. Each change is forwarded with a play position to an
 * OnRangeChangedListener. setRange repositions an existing panel for another resource, and release
 * must be called once the panel is discarded so the thumb bitmaps it decoded are recycled.
 */
package org.ixvoro.videoeditor.edit.view.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ixvoro.videoeditor.R;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;

public class CutEditView extends RelativeLayout {
    DoubleSeekBar2 seekBar;
    private Bitmap thumbLeft, thumbRight;

    private int startTime = 0, endTime = 100, videoDuration = 100;
    private int selectedStart = 0, selectedEnd = 100;
    ImageView leftIcon = null;
    ImageView rightIcon = null;
    ImageView centerIcon = null;
    ImageView bottomIcon = null;
    ImageView topIcon = null;
    private TextView startTimeText, endTimeText, durationText;
    private OnRangeChangedListener listener;
    private Context context = null;

    Handler uiHandler = new Handler();

    /**
     * The selection starts equal to the given range; all three values are in milliseconds.
     */
    public CutEditView(Context context, int startTime, int endTime, int videoDuration) {
        super(context);
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.videoDuration = videoDuration;
        selectedStart = startTime;
        selectedEnd = endTime;

        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_cut_edit, this, true);

        seekBar = (DoubleSeekBar2) findViewById(R.id.doubleSeekbar);
        seekBar.setVideoDuration(videoDuration);
        seekBar.setRange(startTime, endTime);
        // Thumbs are decoded only when missing or already recycled, so a panel whose bitmaps were
        // released can decode them again.
        if (thumbLeft == null || thumbLeft.isRecycled()) {
            thumbLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_clip_left_select);
        }
        if (thumbRight == null || thumbRight.isRecycled()) {
            thumbRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_clip_right_select);
        }
        seekBar.setBitmaps(thumbLeft, thumbRight);
        seekBar.setOnValueChangedListener(new DoubleSeekBar2.OnValueChangedListener() {
            @Override
            public void onValueChanged(DoubleSeekBar2 seekBar, float leftValue, float rightValue, boolean fromUser) {
                onRangeChanged(leftValue, rightValue, fromUser);
                // onRangeChanged has just made the start and end labels visible; while the user is
                // dragging they are hidden again, so only the length label stays visible.
                if (fromUser) {
                    startTimeText.setVisibility(INVISIBLE);
                    endTimeText.setVisibility(INVISIBLE);
                }
            }
        });

        startTimeText = (TextView) findViewById(R.id.startTimeNew);
        endTimeText = (TextView) findViewById(R.id.endTime);
        durationText = (TextView) findViewById(R.id.duration);
        durationText.setText(formatTime(endTime - startTime, true));
    }

    /**
     * Set after a report that used the start as play position; cleared when a report uses the end
     * instead.
     */
    private boolean pendingSeek = false;

    /**
     * Thumb values are fractions of the duration; for example, duration 10000 with left 0.2 and
     * right 0.75 gives start 2000, end 7500 and a length of 5500.
     */
    private void onRangeChanged(float leftValue, float rightValue, boolean fromUser) {
        int selectedStartBak = selectedStart;
        int selectedEndBak = selectedEnd;
        selectedStart = (int) (videoDuration * leftValue);
        startTimeText.setVisibility(VISIBLE);
        startTimeText.setText(formatTime((int) (videoDuration * leftValue), false));
        selectedEnd = (int) (videoDuration * rightValue);
        endTimeText.setVisibility(VISIBLE);
        endTimeText.setText(formatTime((int) (videoDuration * rightValue), false));

        int duration = (int) ((rightValue - leftValue) * videoDuration);
        durationText.setText(formatTime(duration, true));

        if (listener != null) {
            // A non-user update that kept the start reports the end as play position
            if (!fromUser && selectedStartBak == selectedStart && (selectedStartBak != selectedStart || selectedEndBak != selectedEnd || !pendingSeek)) {
                pendingSeek = false;
                listener.onRangeChanged((int) (rightValue * videoDuration), selectedStart, selectedEnd);
                return;
            }
            pendingSeek = true;
            listener.onRangeChanged((int) (videoDuration * leftValue), (int) (leftValue * videoDuration), (int) (rightValue * videoDuration));
        }
    }

    /**
     * Bitmaps are detached from the seek bar before they are recycled.
     */
    public void release() {
        if (seekBar != null) {
            seekBar.clearBitmaps();
        }
        if (thumbLeft != null) {
            if (!thumbLeft.isRecycled()) {
                thumbLeft.recycle();
            }
            thumbLeft = null;
        }
        if (thumbRight != null) {
            if (!thumbRight.isRecycled()) {
                thumbRight.recycle();
            }
            thumbRight = null;
        }
    }

    /**
     * The prefix comes from a string resource and is added only when showPrefix is set.
     * Non-positive times print as 00:00 with no tenths digit.
     */
    public String formatTime(int timeMillis, boolean showPrefix) {
        String prefix = context.getResources().getString(R.string.s_d_crop_time);
        if (timeMillis <= 0) {
            if (showPrefix) {
                return prefix + "00:00";
            } else {
                return "00:00";
            }
        }

        int total = (int) (Math.floor(timeMillis / 1000.0f));
        int minute = (int) (Math.floor(total / 60.0f));
        int second = total - 60 * minute;
        // For example, 65432 ms gives total 65, minute 1, second 5 and haomiao 4, which prints as
        // 01:05.4.
        int haomiao = (int) Math.floor((timeMillis - total * 1000) * 1.0f / (100));
        String timeText = (minute >= 10 ? minute + "" : "0" + minute) + ":" + (second >= 10 ? second + "" : "0" + second) + "." + (haomiao >= 10 ? 0 : haomiao);
        if (showPrefix) {
            return prefix + timeText;
        } else {
            return timeText;
        }
    }

    /**
     * Replaces both the range and the selection with the new millisecond values and re-applies
     * them to the seek bar and the length label.
     */
    public void setRange(int rangeStart, int rangeStartProgress, int rangeEnd, int rangeEndProgress, int videoDuration, int batteryLevel) {
        this.startTime = rangeStart;
        this.endTime = rangeEnd;
        this.videoDuration = videoDuration;
        selectedStart = rangeStart;
        selectedEnd = rangeEnd;

        if (seekBar != null) {
            seekBar.setVideoDuration(videoDuration);
            seekBar.setRange(startTime, endTime);
        }
        if (durationText != null) {
            durationText.setText(formatTime(endTime - startTime, true));
        }
    }

    public void setOnCutEditViewListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public interface OnRangeChangedListener {
        void onRangeChanged(int playPosition, int start, int end);
    }

}
