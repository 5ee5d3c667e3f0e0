/*
 * Shows a video trim bar with start, end and length labels plus five mutually exclusive option
 * icons, and reports changes to a FitCutClickListener. The constructor stores the range and
 * duration and then inflates the layout. It configures the DoubleSeekBar2 and wires each click
 * area to selectOption followed by onOptionSelected. Seek-bar callbacks go through onRangeChanged,
 * which turns the fractional handle positions into milliseconds, refreshes the labels and calls
 * onRangeAdjusted. startTime, endTime and stateChanged carry state from one callback to the next.
 * Icon highlighting is posted to a Handler, and release() detaches and recycles the two handle
 * bitmaps.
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

public class FitCutView extends RelativeLayout implements IWidget {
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
     * The no-argument Handler binds to the Looper of the thread that builds the view, so
     * selectOption's runnables run there after the current message finishes.
     */
    Handler handler = new Handler();
    /**
     * Decoded in setupViews and handed to the seek bar; release() recycles them and sets these
     * fields to null.
     */
    private Bitmap handleStartBitmap;
    private Bitmap handleEndBitmap;
    /**
     * May stay null; every use checks it first, so nothing is reported until setOnCutClickListener
     * is called.
     */
    private FitCutClickListener cutListener;
    private Context context;
    /**
     * Initial selection bounds, passed to the seek bar and used for the first length label, which
     * formatTime reads as milliseconds.
     */
    private int rangeStart;
    private int rangeEnd;
    private int videoDuration;
    /**
     * Last start and end in milliseconds computed by onRangeChanged; seeding them from the initial
     * range gives the first callback something to compare against.
     */
    private int startTime;
    private int endTime;


    /**
     * The fields are assigned before setupViews because it reads them to configure the seek bar.
     * For example, rangeStart 2000, rangeEnd 7000 and videoDuration 30000 give an initial length
     * label of the duration prefix plus "00:05.0".
     */
    public FitCutView(Context context, int rangeStart, int rangeEnd, int videoDuration) {
        super(context);
        this.context = context;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.videoDuration = videoDuration;
        this.startTime = rangeStart;
        this.endTime = rangeEnd;
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fit_video_cut_view_layout, this, true);
        seekBar = findViewById(R.id.seek_bar1);
        seekBar.setVideoDuration(videoDuration);
        seekBar.setRange(rangeStart, rangeEnd);
        // A bitmap is decoded only when the field is empty or already recycled; otherwise the live
        // one is reused.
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
                // Hiding comes after onRangeChanged, which has just made both labels visible. As a
                // result, a user drag ends with the time labels hidden, and only programmatic
                // changes leave them showing.
                if (byUser) {
                    startTimeView.setVisibility(View.INVISIBLE);
                    endTimeView.setVisibility(View.INVISIBLE);
                }
            }
        });
        startTimeView = findViewById(R.id.start_time);
        endTimeView = findViewById(R.id.end_time);
        durationView = findViewById(R.id.video_duration);
        // The first length label uses the raw difference of the range bounds, e.g. 7000 - 2000 =
        // 5000 shows "00:05.0" after the prefix.
        durationView.setText(this.formatTime(rangeEnd - rangeStart, true));
        iconOne = findViewById(R.id.iv_pick_single);
        iconTwo = findViewById(R.id.iv_pick_grid);
        iconThree = findViewById(R.id.iv_pick_fit);
        iconFour = findViewById(R.id.iv_orient_portrait);
        iconFive = findViewById(R.id.iv_orient_land);
        // Each of the five click areas updates the icons first and then reports the same index, 1
        // to 5, to the listener.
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
        // Option 1 is the default; because selectOption posts, the highlight appears after
        // construction returns.
        selectOption(1);
    }

    /**
     * Records whether the previous onRangeChanged call sent the start position as the first
     * argument, so a repeat callback with unchanged positions makes the same choice again.
     */
    boolean stateChanged = false;

    /**
     * min and max are treated as fractions of videoDuration, and each cast truncates toward zero.
     * With videoDuration 60000, min 0.25 and max 0.5, start becomes 15000 and end 30000. The
     * length label then shows 15000 ms as the prefix plus "00:15.0".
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
        // Traced case by case: a user change or a moved start sends start; unchanged positions
        // repeat the previous choice kept in stateChanged; a programmatic change that moves only
        // the end sends end. The second and third arguments are start and end in both branches.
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
     * The posted runnable highlights exactly one of the five icons; any index other than 1 to 4,
     * including 0 or a negative value, highlights the fifth.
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
     * Bitmaps are taken off the seek bar first, then recycled if still live and dropped, so a
     * second call finds both fields null and skips them.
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
     * Converts milliseconds to mm:ss.t with tenths truncated, prefixing the duration string
     * resource when isDuration is set. For example, 75350 gives totalSeconds 75, minutes 1,
     * seconds 15 and tenths 3, so the result is "01:15.3". Zero or negative input returns "00:00"
     * with no tenths digit.
     */
    public String formatTime(int time, boolean isDuration) {
        String prefix = context.getResources().getString(R.string.duration);
        if (time <= 0) {
            return isDuration ? prefix + "00:00" : "00:00";
        }
        int totalSeconds = (int) Math.floor(time / 1000f);
        int minutes = (int) Math.floor(totalSeconds / 60f);
        int seconds = totalSeconds - minutes * 60;
        // The remainder is 0 to 999 ms, so this yields a single tenths digit from 0 to 9.
        int subSeconds = (int) Math.floor((time - totalSeconds * 1000) * 1.0f / 100);
        // Minutes are padded to two digits but not capped, so 6000000 ms gives "100:00.0".
        String minutesString = minutes >= 10 ? "" + minutes : "0" + minutes;
        String secondsString = seconds >= 10 ? seconds + "" : "0" + seconds;
        subSeconds = subSeconds >= 10 ? 0 : subSeconds;
        String subSecondsString = "." + subSeconds;
        return isDuration ? (prefix + minutesString + ":" + secondsString + subSecondsString) : (minutesString + ":" + secondsString + subSecondsString);
    }

    /**
     * Changes the highlighted icon without calling onOptionSelected, unlike a tap on a click area.
     */
    public void setFitState(int index) {
        selectOption(index);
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

    public void setOnCutClickListener(FitCutClickListener listener) {
        this.cutListener = listener;
    }

    /**
     * onOptionSelected receives 1 to 5 from the click areas. onRangeAdjusted receives a position
     * followed by start and end, all in milliseconds.
     */
    public interface FitCutClickListener {
        void onOptionSelected(int index);
        void onRangeAdjusted(int progress, int minRange, int maxRange);
    }
}
