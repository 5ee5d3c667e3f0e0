/*
 * Opens the record camera's settings screen under Robolectric and checks the values it writes to
 * the "setting" preference group. These are the defaults on first open, the front mirror and time
 * stamp switches flipping between "open" and "close", and the picked date format index. It also
 * checks that a second instance shows the stored switch states.
 */
package camera.best.libfacestickercamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import camera.best.libfacestickercamera.R;

import com.valvatec.dialog.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The record camera's settings: their defaults, the switches and the date format, as stored
 * preferences that the camera and its preview read.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateStickerCameraSettingActivityTest {

    /**
     * Reads one key of the "setting" group through the application context, the store that both
     * screen instances share.
     */
    private static String setting(String key) {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceHelper.getPreference(context, "setting", key);
    }

    @Test
    public void theDefaultsAreStoredAndTheSwitchesAndDateFormatAreKept() {
        TemplateStickerCameraSettingActivity screen =
                Robolectric.buildActivity(TemplateStickerCameraSettingActivity.class).setup().get();
        assertEquals("close", setting("shutter_sound"));
        assertEquals("open", setting("frontmirror"));
        assertEquals("close", setting("time_stamp"));
        // No date format is stored until one is picked.
        assertNull(setting("time_format"));
        SwitchCompat mirror = screen.findViewById(R.id.mSlideSwitchView_frontmirror);
        assertTrue(mirror.isChecked());

        mirror.performClick();
        ((SwitchCompat) screen.findViewById(R.id.mSlideSwitchView_time)).performClick();
        assertEquals("close", setting("frontmirror"));
        assertEquals("open", setting("time_stamp"));

        TextView time = screen.findViewById(R.id.select_timestamp);
        time.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking list position 3 stores its index as the string "3".
        dialog.getListView().performItemClick(null, 3, 3);
        assertEquals("3", setting("time_format"));

        // A fresh activity must read its switch states back from the stored preferences, not from
        // the first instance.
        TemplateStickerCameraSettingActivity again =
                Robolectric.buildActivity(TemplateStickerCameraSettingActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.mSlideSwitchView_frontmirror)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.mSlideSwitchView_time)).isChecked());
    }
}
