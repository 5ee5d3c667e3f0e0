/*
 * Opens the settings screen twice against the "setting" preferences. The first opening writes the
 * switch defaults; taps then change them, and a pick from the date-format dialog stores its index.
 * The second opening must show what was stored. The setting helper reads the stored strings
 * through PreferenceHelper, so each check covers what was written and not only what the widgets
 * show.
 */
package camera.best.libkirakriacamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import camera.best.libkirakriacamera.R;

import com.valvatec.dialog.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplateStickerCameraSettingActivityTest {

    /**
     * Returns the stored string for key in the "setting" group, or null when nothing was written;
     * the time_format check relies on that null.
     */
    private static String setting(String key) {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceHelper.getPreference(context, "setting", key);
    }

    @Test
    public void firstRunStoresTheDefaultsAndTheSwitchesAndDateFormatAreKept() {
        TemplateStickerCameraSettingActivity screen =
                Robolectric.buildActivity(TemplateStickerCameraSettingActivity.class).setup().get();
        // shutter sound and time stamp start off, the front mirror on; the date format is not written
        assertEquals("close", setting("shutter_sound"));
        assertEquals("open", setting("frontmirror"));
        assertEquals("close", setting("time_stamp"));
        assertNull(setting("time_format"));
        SwitchCompat sound = screen.findViewById(R.id.mSlideSwitchView_sound);
        assertFalse(sound.isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.mSlideSwitchView_frontmirror)).isChecked());

        // Each tap flips the stored value between "open" and "close" right away, with no separate
        // save step.
        sound.performClick();
        ((SwitchCompat) screen.findViewById(R.id.mSlideSwitchView_frontmirror)).performClick();
        assertEquals("open", setting("shutter_sound"));
        assertEquals("close", setting("frontmirror"));

        // the second of the five formats is year first
        TextView time = screen.findViewById(R.id.select_timestamp);
        // Before any pick, the shown time has a two-digit leading field and a 12-hour clock with
        // AM or PM.
        assertTrue(time.getText().toString().matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));
        time.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks position 1, the second format, whose index is stored as the string "1".
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("1", setting("time_format"));
        assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M"));

        // A new instance reads the stored values back, so both switches show their flipped states
        // and the time text keeps the four-digit year format.
        TemplateStickerCameraSettingActivity again =
                Robolectric.buildActivity(TemplateStickerCameraSettingActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.mSlideSwitchView_sound)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.mSlideSwitchView_frontmirror)).isChecked());
        assertTrue(((TextView) again.findViewById(R.id.select_timestamp)).getText().toString().startsWith("2"));
    }
}
