/*
 * Combines a stock SeekBar with a TimeSeekBarBg scale drawn behind it to pick a time in
 * half-second steps between minValue and maxValue seconds. Progress p maps to p / 2 + minValue
 * seconds, with the zero position reported as 0.3. The setters convert seconds or milliseconds
 * back to a progress. Only changes made while the user drags the thumb reach the
 * TimeSeekBarListener.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.edit.IEditView;

/**
 * SlideShow[misc]org.ixvoro.slideshow.edit.view
 * <p>
 * Description: 滑动时间条
 */
public class TimeSeekBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener, IEditView {

    private Context context = null;
    /**
     * With these defaults the bar runs from 0 to 10 seconds.
     */
    private int maxValue = 10;
    private int minValue = 0;
    private SeekBar seekBar = null;
    private TimeSeekBarListener listener;


    int paddingLeft = 0;
    int lineHeight = 3;
    int tickHeight = 12;
    TimeSeekBarBg bg;

    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TimeSeekBar(Context context) {
        super(context);
        init(context);
    }

    public void reset() {

    }

    /**
     * Raised between start and stop of a touch drag. onProgressChanged only notifies while it is
     * set, so setProgress calls from the setters stay silent.
     */
    boolean isTracking = false;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isTracking) {
            //真实的时间
            TimeSeekBarListener currentListener = listener;
            if (currentListener != null) {
                // Progress 5 gives 5 / 2.0 + 0 = 2.5 seconds. Progress 0 would give 0 and is
                // replaced by 0.3, matching the first label drawn by TimeSeekBarBg.
                float realTime = progress / 2.0f + minValue;
                if (realTime == 0)
                    realTime = 0.3f;
                currentListener.onSeekValueChanged(this, realTime);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTracking = false;
    }

    //  设置当前真实时间
    public void setCurSelTime(float time) {
        // Seconds to progress: 2.5 gives (int)(25 + 0.1) / 5 = 25 / 5 = 5. The 0.1 keeps a float
        // result like 24.9999 from truncating to 24, and the integer division rounds down to a
        // half-second step.
        int progress = (int) (time * 10 - minValue * 10 + 0.1) / 5;
        seekBar.setProgress(progress);
    }

    //  更新滑动条位置
    public void setCurSelectTime(int timeMs) {
        int progress;
        // Anything below 300 ms snaps to progress 0, the position reported as 0.3 seconds.
        if (timeMs < 300) {
            progress = 0;//设置为最小值300ms
        } else {
            // timeMs / 100 is integer division into tenths: 2750 ms gives 27, then (int)27.1 / 5 =
            // 5, which is 2.5 seconds, so values round down to the half-second step.
            progress = (int) (timeMs / 100 - minValue * 10 + 0.1) / 5;

        }
        seekBar.setProgress(progress);
    }

    public interface TimeSeekBarListener {
        void onSeekValueChanged(TimeSeekBar timeSeekBar, float curTimePs);
    }


    public void setOnTimeSeekBarChangeListener(TimeSeekBarListener l) {
        listener = l;
    }

    public float getCurSelectTime() {
        // Uses the same mapping as onProgressChanged, including the 0.3 substitute for progress 0,
        // but works whether or not the user is dragging.
        float time = seekBar.getProgress() / 2.0f + minValue;
        if (time == 0.0f) {
            time = 0.3f;
        }
        return time;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.layout_time_seekbar, this, true);
        this.context = context;
        seekBar = (SeekBar) findViewById(R.id.time_progress);
        bg = (TimeSeekBarBg) findViewById(R.id.time_progress_bg);

        // The background gets the same range and the SeekBar's left padding so its ticks line up
        // with the thumb's travel.
        bg.setRange(maxValue, minValue);
        bg.setPadding(seekBar.getPaddingLeft());

        // A transparent progress drawable hides the stock track, leaving only the thumb over the
        // drawn scale.
        Drawable drawable = new ColorDrawable(0);

        seekBar.setProgressDrawable(drawable);
        // Twice the range gives one step per half second: (10 - 0) * 2 = 20.
        seekBar.setMax((maxValue - minValue) * 2);
        // Starts at progress 4, which is 2.0 seconds.
        seekBar.setProgress(4);
        seekBar.setOnSeekBarChangeListener(this);
    }
}
