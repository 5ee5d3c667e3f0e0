/*
 * Checks that PreferenceHelper keeps string values under a pair of file name and key. Writing
 * again to the same pair replaces the value, and the same key read from another file name gives
 * null.
 */
package com.valvatec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    @Test
    public void valueWrittenUnderFileAndKeyIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_total_show", "3");
        assertEquals("3", PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_total_show"));
        // The second write to the same file and key replaces "3" rather than keeping it alongside.
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_total_show", "4");
        assertEquals("4", PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_total_show"));
        // same key in another file is separate
        assertNull(PreferenceHelper.getPreference(context, "setting", "bvp_total_show"));
    }
}
