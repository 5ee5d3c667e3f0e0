/*
 * Tests for TimeSeekBar and for TimeEditView, which embeds one next to a switch. The bar's SeekBar
 * has a max of 20, one step per half second up to 10 s. Milliseconds snap down to a half-second
 * step, and step 0 reads as 0.3 s rather than 0. The listener hears only changes made between
 * onStartTrackingTouch and onStopTrackingTouch; set calls and progress changed after the drag ends
 * are not reported.
 */
package org.ixvoro.slideshow.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeSeekBarTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void durationsSnapDownToHalfSecondsAndZeroReadsAsPointThree() {
        TimeSeekBar bar = new TimeSeekBar(context);
        // starts at 2 s
        assertEquals(2.0f, bar.getCurSelectTime(), 0f);
        // 2999 ms is 5.998 half-seconds, floored to 5 steps, which reads as 2.5 s.
        bar.setCurSelectTime(2999);
        assertEquals(2.5f, bar.getCurSelectTime(), 0f);
        // 499 ms floors to step 0, which reads as 0.3 s.
        bar.setCurSelectTime(499);
        assertEquals(0.3f, bar.getCurSelectTime(), 0f);
        bar.setCurSelectTime(10000);
        assertEquals(10.0f, bar.getCurSelectTime(), 0f);
        // The seconds setter snaps the same way: 2.7 s floors to step 5, which is 2.5 s.
        bar.setCurSelTime(2.7f);
        assertEquals(2.5f, bar.getCurSelectTime(), 0f);
        bar.setCurSelTime(3.0f);
        assertEquals(3.0f, bar.getCurSelectTime(), 0f);
    }

    @Test
    public void onlyAUserDragIsReported() {
        TimeSeekBar bar = new TimeSeekBar(context);
        final List<Float> reported = new ArrayList<>();
        bar.setOnTimeSeekBarChangeListener(new TimeSeekBar.TimeSeekBarListener() {
            @Override
            public void onSeekValueChanged(TimeSeekBar timeSeekBar, float curTimePs) {
                reported.add(curTimePs);
            }
        });
        SeekBar seekBar = bar.findViewById(R.id.time_progress);
        assertEquals(20, seekBar.getMax());

        bar.setCurSelectTime(5000);
        assertTrue(reported.isEmpty());

        bar.onStartTrackingTouch(seekBar);
        // Progress 7 is 3.5 s and progress 0 reads as 0.3 s; both fall inside the drag, so both
        // are reported.
        seekBar.setProgress(7);
        seekBar.setProgress(0);
        bar.onStopTrackingTouch(seekBar);
        // This change comes after tracking stopped, so it is not reported.
        seekBar.setProgress(3);
        assertEquals(2, reported.size());
        assertEquals(3.5f, reported.get(0), 0f);
        assertEquals(0.3f, reported.get(1), 0f);
    }

    @Test
    public void timeEditorSendsTheSwitchStateWithEachTime() {
        TimeEditView editor = new TimeEditView(context);
        final List<String> events = new ArrayList<>();
        editor.setTimeEditViewChangedListener(new TimeEditView.TimeEditListener() {
            @Override
            public void onTimeEditChanged(boolean isSwitchOn, float time) {
                events.add(isSwitchOn + " " + time);
            }
        });
        TimeSeekBar bar = editor.findViewById(R.id.time_seekbar);
        SeekBar seekBar = bar.findViewById(R.id.time_progress);
        // Setting 4000 ms from code sends nothing to the editor's listener.
        editor.setCurTimeMs(4000);
        assertTrue(events.isEmpty());

        bar.onStartTrackingTouch(seekBar);
        seekBar.setProgress(9);
        bar.onStopTrackingTouch(seekBar);

        Switch toAll = editor.findViewById(R.id.switch_button);
        // Turning the switch on sends right away, with the current 4.5 s; the later drag to step 2
        // sends "true 1.0".
        toAll.setChecked(true);
        bar.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2);
        bar.onStopTrackingTouch(seekBar);
        // switching off sends nothing
        toAll.setChecked(false);

        assertEquals("[false 4.5, true 4.5, true 1.0]", events.toString());
    }
}
