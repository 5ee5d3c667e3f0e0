/*
 * Wraps a TimeSeekBar and an on/off Switch and reports both to one TimeEditListener as a pair of
 * switch state and seconds. Seek changes are forwarded with the current switch state. Turning the
 * switch on sends the bar's current time at once, while turning it off only records the state.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.edit.IEditView;

public class TimeEditView extends FrameLayout implements TimeSeekBar.TimeSeekBarListener, IEditView {
    TimeEditListener changeListener;
    /**
     * Mirrors the Switch so seek callbacks can report it without looking the Switch up again.
     */
    private boolean isSwitchOn = false;
    private TimeSeekBar seekBar;

    public TimeEditView(Context context) {
        super(context);
        init(context);
    }

    public TimeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void didntWork() {

    }

    @Override
    public void cantWork() {

    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.layout_time_edit_view, this, true);

        seekBar = (TimeSeekBar) findViewById(R.id.time_seekbar);
        // This view is the bar's only listener, so every value the bar reports passes through
        // onSeekValueChanged.
        seekBar.setOnTimeSeekBarChangeListener(this);

        Switch switchView = (Switch) (findViewById(R.id.switch_button));
        switchView.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the off-to-on edge notifies, using getCurSelectTime, which reports 0.3 for
                // the zero position; switching off sends nothing.
                if (isChecked) {
                    isSwitchOn = true;
                    //参考SeekBar: on With Time
                    if (seekBar != null) {
                        float time = seekBar.getCurSelectTime();
                        // The listener is read into a local once, so the null check and the call
                        // use the same reference.
                        TimeEditListener listener = changeListener;
                        if (listener != null) {
                            listener.onTimeEditChanged(true, time);
                        }
                    }

                } else {
                    isSwitchOn = false;
                }
            }
        });

    }

    public void resetSeekBar() {
        if (seekBar != null) {
            seekBar.reset();
        }
    }


    /**
     * Takes milliseconds and lets the bar round them down to its half-second steps.
     */
    public void setCurTimeMs(int timeMs) {
        if (seekBar != null) {
            seekBar.setCurSelectTime(timeMs);
        }
    }

    @Override
    public void onSeekValueChanged(TimeSeekBar timeSeekBar, float curTimePs) {
        // curTimePs is in seconds, in half steps above the bar's minimum, and is passed through
        // unchanged.
        TimeEditListener listener = changeListener;
        if (listener != null) {
            listener.onTimeEditChanged(isSwitchOn, curTimePs);
        }
    }

    public interface TimeEditListener {
        /**
         * 获得Switch开关状态+截取时间
         *
         * @param time
         */
        void onTimeEditChanged(boolean isSwitchOn, float time);
    }

    public void setTimeEditViewChangedListener(TimeEditListener changeListener) {
        this.changeListener = changeListener;
    }
}
