/*
 * Counts one more saved video, calls RateManager.tryShowRate, and reads the outcome from the
 * latest dialog and the bvp_rate_prefs preferences. The remote rate JSON is set straight through
 * RatePrefs, or in one test is fetched by RemoteConfigManager from a properties file.
 * RatePrefs.rateFlag is set true before each test and false after it, so each test starts from the
 * same state.
 */
package org.ixvoro.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.valvatec.dialog.PreferenceHelper;
import com.zenritec.photoeditor.videoeditor.ad.RemoteConfigManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rate prompt after a save: the chance from the remote rate JSON, the don't-show-again flag,
 * the first-open flag, the daily and total caps, and the save-count schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // rateFlag is static, so without the reset in tearDown its value would carry into later
        // tests.
        RatePrefs.rateFlag = true;
    }

    @After
    public void tearDown() {
        RatePrefs.rateFlag = false;
    }

    /**
     * Stores the rate JSON under the key names as written, including rate_positon; rate_rate is
     * 100 in the tests that expect a prompt, and rate_again_times sets the spacing between later
     * shows.
     */
    private void rateJson(int rate, int againTimes) {
        RatePrefs.setRateJson(activity, "{\"rate_again_times\":" + againTimes + ",\"rate_positon\":1,\"rate_rate\":"
                + rate + ",\"rate_user\":1}");
    }

    /** One more saved video, then the prompt's try; true when the rate dialog showed. */
    private boolean saveAndTry() {
        // The dialog shadow is cleared first, so a dialog from an earlier try can't be taken for
        // this one.
        ShadowDialog.reset();
        RatePrefs.incrementInshareSaved(activity);
        new RateManager(false).tryShowRate(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof RateDialog && dialog.isShowing();
    }

    private String pref(String key) {
        return PreferenceHelper.getPreference(activity, "bvp_rate_prefs", key);
    }

    @Test
    public void withoutRemoteJsonTheChanceIsZero() {
        assertEquals(false, saveAndTry());
        // With no show, no total-show count is ever written.
        assertNull(pref("bvp_total_show"));
    }

    @Test
    public void rateJsonFetchedFromRemoteConfigAtStartOpensThePrompt() throws Exception {
        File fetched = File.createTempFile("remote_config", ".properties");
        Files.write(fetched.toPath(), ("beauty_rate_json={\"rate_again_times\":0,\"rate_positon\":1,"
                + "\"rate_rate\":100,\"rate_user\":1}\n").getBytes("UTF-8"));
        // The property names the file that is read during init; idling the main looper lets the
        // fetch finish before the property is cleared and the file deleted.
        System.setProperty("remoteconfig.file", fetched.getPath());
        try {
            FirebaseApp.initializeApp(activity);
            RemoteConfigManager.getInstance().init(activity);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("remoteconfig.file");
            fetched.delete();
        }

        assertTrue(saveAndTry());
    }

    @Test
    public void firstSaveShowsOnceThenTheDailyCapHolds() {
        rateJson(100, 0);

        assertTrue(saveAndTry());
        assertEquals("1", pref("bvp_today_show"));
        assertEquals("1", pref("bvp_total_show"));
        // one show a day and one in all by default
        assertEquals(false, saveAndTry());
    }

    @Test
    public void dontShowAgainAndTheFirstOpenFlagBlock() {
        rateJson(100, 0);
        RatePrefs.setDontShowAgain(activity);
        // With dont-show-again set, nothing shows even at a chance of 100.
        assertEquals(false, saveAndTry());

        // Writing "0" under the flag's key clears dont-show-again.
        PreferenceHelper.setPreference(activity, "bvp_rate_prefs", "bvp_rate_dont_show_again", "0");
        RatePrefs.setFirstOpen(activity, "2");
        // "2" asks for a launch after the first one, and this is the first
        assertEquals(false, saveAndTry());
        RatePrefs.rateFlag = false;
        // Once rateFlag is false, the first-open setting no longer blocks and the prompt shows.
        assertTrue(saveAndTry());
    }

    @Test
    public void savesCountFromFirstShowEveryAgainTimesPlusOne() {
        rateJson(100, 1);
        RatePrefs.setFirstShow(activity, "2");
        // Both caps are raised to 10, so only the save-count schedule decides which saves show.
        RatePrefs.setDayMaxTimes(activity, "10");
        RatePrefs.setShowMaxCount(activity, "10");

        boolean[] shown = new boolean[5];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = saveAndTry();
        }
        // saves 1..5: the 2nd, then every 2nd after it
        assertEquals("[false, true, false, true, false]", java.util.Arrays.toString(shown));
        // Two shows out of five saves are counted in bvp_total_show.
        assertEquals("2", pref("bvp_total_show"));
    }
}
