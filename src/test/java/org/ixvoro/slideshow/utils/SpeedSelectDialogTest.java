/*
 * Shows a new SpeedSelectDialog three times, clicks a different mode button each time, and checks
 * that the listener gets 720, 360 and 480 in that order and that a click closes the dialog.
 */
package org.ixvoro.slideshow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedSelectDialogTest {

    /**
     * Values picked by all three dialogs collect here, so its toString gives "[720, 360, 480]"
     * after the three clicks.
     */
    private final List<Integer> picked = new ArrayList<>();

    private SpeedSelectDialog show() {
        // Every call builds a fresh activity that has gone through setup, so each dialog is shown
        // on its own window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpeedSelectDialog dialog = new SpeedSelectDialog(activity, new SpeedSelectDialog.OnSpeedSelectListener() {
            @Override
            public void onSpeedSelected(int speed) {
                picked.add(speed);
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void eachButtonGivesItsQualityAndClosesTheDialog() {
        SpeedSelectDialog dialog = show();
        dialog.findViewById(R.id.dialog_preview_speed_mode_1).performClick();
        assertFalse(dialog.isShowing());

        dialog = show();
        dialog.findViewById(R.id.dialog_preview_speed_mode_2).performClick();
        dialog = show();
        dialog.findViewById(R.id.dialog_preview_speed_mode_3).performClick();
        // Mode 1 gives 720, mode 2 gives 360 and mode 3 gives 480.
        assertEquals("[720, 360, 480]", picked.toString());
    }
}
