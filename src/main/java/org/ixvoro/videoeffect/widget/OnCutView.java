/*
 * Shows the same trim bar and five-icon picker as FitCutView, using a different layout. It adds
 * confirm and cancel buttons and lets the caller choose which icon starts highlighted.
 * Construction stores the range, duration and initial option, then inflates and wires the views.
 * DoubleSeekBar2 changes flow through onRangeChanged to CutClickListener.onRangeAdjusted. Icon
 * taps, confirm and cancel are forwarded to the same listener. Highlighting is posted through a
 * Handler, and release() recycles the handle bitmaps.
 */
package org.ixvoro.videoeffect.widget;

import beauty.musicvideo.videoeditor.videoshow.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ixvoro.videoeffect.useless.IWidget;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;

public class OnCutView extends RelativeLayout implements IWidget {
    DoubleSeekBar2 seekBar;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView durationView;
    ImageView iconOne = null;
    ImageView iconThree = null;
    ImageView iconTwo = null;
    ImageView iconFour = null;
    ImageView iconFive = null;
    /**
     * Created with the constructing thread's Looper, so posted icon updates run on that thread
     * once the current message completes.
     */
    Handler handler = new Handler();
    /**
     * Handle images owned by this view; setupViews decodes them and release() recycles them and
     * clears the fields.
     */
    private Bitmap handleStartBitmap;
    private Bitmap handleEndBitmap;
    /**
     * Optional; every call site checks for null, so events before setOnCutClickListener are
     * dropped.
     */
    private CutClickListener cutListener;
    /**
     * Icon highlighted at construction; the constructor overwrites the default of 1 with
     * initialOption.
     */
    private int selectedIndex = 1;
    private Context context;
    /**
     * Initial bounds in milliseconds, given to the seek bar and used for the first length label.
     */
    private int rangeStart;
    private int rangeEnd;
    private int videoDuration;
    /**
     * Positions in milliseconds from the most recent onRangeChanged, seeded with the initial range
     * so the first callback compares against it.
     */
    private int startTime;
    private int endTime;

    /**
     * setupViews reads every field assigned here, so the assignments must come first.
     * initialOption follows selectOption's rule: any value outside 1 to 4 highlights the fifth
     * icon.
     */
    public OnCutView(Context context, int rangeStart, int rangeEnd, int videoDuration, int initialOption) {
        super(context);
        this.context = context;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.videoDuration = videoDuration;
        this.startTime = rangeStart;
        this.endTime = rangeEnd;
        this.selectedIndex = initialOption;
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_cut_view_layout, this, true);
        seekBar = findViewById(R.id.seek_bar1);
        seekBar.setVideoDuration(videoDuration);
        seekBar.setRange(rangeStart, rangeEnd);
        // Decoding is skipped when a live bitmap is already held, and repeated when the held one
        // has been recycled.
        if (handleStartBitmap == null || handleStartBitmap.isRecycled()) {
            handleStartBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.slider_start);
        }
        if (handleEndBitmap == null || handleEndBitmap.isRecycled()) {
            handleEndBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.slider_end);
        }
        seekBar.setBitmaps(handleStartBitmap, handleEndBitmap);
        seekBar.setOnValueChangedListener(new DoubleSeekBar2.OnValueChangedListener() {
            @Override
            public void onValueChanged(DoubleSeekBar2 view, float min, float max, boolean byUser) {
                onRangeChanged(min, max, byUser);
                // onRangeChanged has just made both labels visible; hiding them afterwards means
                // user drags leave them hidden, while programmatic updates keep them shown.
                if (byUser) {
                    startTimeView.setVisibility(View.INVISIBLE);
                    endTimeView.setVisibility(View.INVISIBLE);
                }
            }
        });
        startTimeView = findViewById(R.id.start_time);
        endTimeView = findViewById(R.id.end_time);
        durationView = findViewById(R.id.video_duration);
        // The initial length label is formatted from rangeEnd - rangeStart, e.g. 3000 to 10500
        // gives 7500, shown as the prefix plus "00:07.5".
        durationView.setText(this.formatTime(rangeEnd - rangeStart, true));
        iconOne = findViewById(R.id.iv_pick_single);
        iconTwo = findViewById(R.id.iv_pick_grid);
        iconThree = findViewById(R.id.iv_pick_fit);
        iconFour = findViewById(R.id.iv_orient_portrait);
        iconFive = findViewById(R.id.iv_orient_land);
        // The icon state is updated before the listener hears the index, and the pairing is fixed:
        // single 1, grid 2, fit 3, portrait 4, landscape 5.
        findViewById(R.id.view_pick_single).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(1);
                if (cutListener != null)
                    cutListener.onOptionSelected(1);
            }
        });
        findViewById(R.id.view_pick_grid).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(2);
                if (cutListener != null)
                    cutListener.onOptionSelected(2);
            }
        });
        findViewById(R.id.view_pick_fit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(3);
                if (cutListener != null)
                    cutListener.onOptionSelected(3);
            }
        });
        findViewById(R.id.view_orient_portrait).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(4);
                if (cutListener != null)
                    cutListener.onOptionSelected(4);
            }
        });
        findViewById(R.id.view_orient_land).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(5);
                if (cutListener != null)
                    cutListener.onOptionSelected(5);
            }
        });
        // Confirm and cancel only forward to the listener; they leave the range and selection
        // untouched.
        findViewById(R.id.iv_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cutListener != null)
                    cutListener.onConfirm();
            }
        });

        findViewById(R.id.iv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cutListener != null)
                    cutListener.onCancel();
            }
        });

        // Posted like every selection, so the initial highlight appears after the constructor
        // returns.
        selectOption(selectedIndex);
    }

    /**
     * Remembers whether the last onRangeAdjusted call put start first; used only when a callback
     * brings no change to either position.
     */
    boolean stateChanged = false;

    /**
     * The seek bar's min and max are scaled by videoDuration and truncated to int. For example, a
     * duration of 40000 with min 0.1 and max 0.35 gives start 4000 and end 14000. The length label
     * is then 10000 ms, shown as the prefix plus "00:10.0".
     */
    private void onRangeChanged(float min, float max, boolean byUser) {
        int oldStart = startTime;
        int oldEnd = endTime;
        startTime = (int) (videoDuration * min);
        startTimeView.setVisibility(View.VISIBLE);
        startTimeView.setText(formatTime((int) (videoDuration * min), false));
        endTime = (int) (videoDuration * max);
        endTimeView.setVisibility(View.VISIBLE);
        endTimeView.setText(formatTime((int) (videoDuration * max), false));
        durationView.setText(formatTime((int) ((max - min) * videoDuration), true));
        // Case by case, start is sent first when byUser is set, when start moved, or when nothing
        // moved and the previous call also sent start. Otherwise end is sent first, which happens
        // for a programmatic change that moved only the end, or a repeat after such a change. The
        // last two arguments are start and end in every case.
        if (cutListener != null) {
            // the first argument is the start position unless only the end handle moved
            if (byUser
                    || oldStart != startTime
                    || (oldStart == startTime && oldEnd == endTime && stateChanged)) {

                stateChanged = true;
                cutListener.onRangeAdjusted((int) (videoDuration * min), (int) (videoDuration * min), (int) (videoDuration * max));
            } else {
                stateChanged = false;
                cutListener.onRangeAdjusted((int) (videoDuration * max), (int) (videoDuration * min), (int) (videoDuration * max));
            }
        }
    }

    private void noop() {

    }

    /**
     * Highlights exactly one of the five icons inside a posted runnable; index 5 and any other
     * value outside 1 to 4 select the last icon.
     */
    private void selectOption(final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (index == 1) {
                    if (iconOne != null)
                        iconOne.setSelected(true);
                    if (iconTwo != null)
                        iconTwo.setSelected(false);
                    if (iconThree != null)
                        iconThree.setSelected(false);
                    if (iconFour != null)
                        iconFour.setSelected(false);
                    iconFive.setSelected(false);
                } else if (index == 2) {
                    if (iconOne != null)
                        iconOne.setSelected(false);
                    if (iconTwo != null)
                        iconTwo.setSelected(true);
                    if (iconThree != null)
                        iconThree.setSelected(false);
                    if (iconFour != null)
                        iconFour.setSelected(false);
                    iconFive.setSelected(false);
                } else if (index == 3) {
                    if (iconOne != null)
                        iconOne.setSelected(false);
                    if (iconTwo != null)
                        iconTwo.setSelected(false);
                    if (iconThree != null)
                        iconThree.setSelected(true);
                    if (iconFour != null)
                        iconFour.setSelected(false);
                    iconFive.setSelected(false);
                } else if (index == 4) {
                    if (iconOne != null)
                        iconOne.setSelected(false);
                    if (iconTwo != null)
                        iconTwo.setSelected(false);
                    if (iconThree != null)
                        iconThree.setSelected(false);
                    if (iconFour != null)
                        iconFour.setSelected(true);
                    iconFive.setSelected(false);
                } else {
                    if (iconOne != null)
                        iconOne.setSelected(false);
                    if (iconTwo != null)
                        iconTwo.setSelected(false);
                    if (iconThree != null)
                        iconThree.setSelected(false);
                    if (iconFour != null)
                        iconFour.setSelected(false);
                    iconFive.setSelected(true);
                }
            }
        });
    }

    /**
     * The seek bar's bitmaps are cleared before the bitmaps are recycled; nulling the fields makes
     * a repeated call skip them.
     */
    public void release() {
        noop();
        if (seekBar != null) {
            seekBar.clearBitmaps();
        }
        if (handleStartBitmap != null) {
            if (!handleStartBitmap.isRecycled())
                handleStartBitmap.recycle();
            handleStartBitmap = null;
        }
        if (handleEndBitmap != null) {
            if (!handleEndBitmap.isRecycled())
                handleEndBitmap.recycle();
            handleEndBitmap = null;
        }
    }


    /**
     * Builds mm:ss.t from milliseconds, truncating to tenths and prefixing the duration string
     * resource when isDuration is true. For example, 605900 gives 605 seconds, so 10 minutes, 5
     * seconds and tenths 9: "10:05.9". Non-positive input yields "00:00" without the tenths part.
     */
    public String formatTime(int time, boolean isDuration) {
        String prefix = context.getResources().getString(R.string.duration);
        if (time <= 0) {
            return isDuration ? prefix + "00:00" : "00:00";
        }
        int totalSeconds = (int) Math.floor(time / 1000f);
        int minutes = (int) Math.floor(totalSeconds / 60f);
        int seconds = totalSeconds - minutes * 60;
        // The millisecond remainder lies in 0 to 999, so the tenths value is always a single
        // digit.
        int subSeconds = (int) Math.floor((time - totalSeconds * 1000) * 1.0f / 100);
        String minutesString = minutes >= 10 ? "" + minutes : "0" + minutes;
        String secondsString = seconds >= 10 ? seconds + "" : "0" + seconds;
        subSeconds = subSeconds >= 10 ? 0 : subSeconds;
        String subSecondsString = "." + subSeconds;
        return isDuration ? (prefix + minutesString + ":" + secondsString + subSecondsString) : (minutesString + ":" + secondsString + subSecondsString);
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

    public void setOnCutClickListener(CutClickListener listener) {
        this.cutListener = listener;
    }

    /**
     * onRangeAdjusted passes a position and then start and end, in milliseconds; onConfirm and
     * onCancel come from the two buttons with no arguments.
     */
    public interface CutClickListener {
        void onOptionSelected(int index);
        void onRangeAdjusted(int progress, int minRange, int maxRange);
        void onConfirm();
        void onCancel();
    }
}
