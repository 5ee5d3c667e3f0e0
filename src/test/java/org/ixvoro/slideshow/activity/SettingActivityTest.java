/*
 * Clicks the settings entries one by one and checks the Intent each one starts, then checks the
 * back control and the version text on the About screen.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.WebLinks;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each settings entry opens its screen or link; About shows the app's version.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Clicks the view and pops the next started activity the shadow recorded, so each call returns
     * the intent from its own click, or null if nothing was started.
     */
    private static Intent click(SettingActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirTargets() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        assertEquals(AboutActivity.class.getName(), click(activity, R.id.bestfor_about).getComponent().getClassName());

        Intent rate = click(activity, R.id.bestfor_rateus);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link is built from the running package name, so it follows whatever package the
        // test build has.
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());

        Intent instagram = click(activity, R.id.bestfor_follow_instagram);
        // The follow entry opens a fixed profile URL rather than one derived from the package.
        assertEquals("http://instagram.com/_u/example_app", instagram.getDataString());

        assertEquals(WebLinks.privacyPolicyUrl, click(activity, R.id.bestfor_first_link).getDataString());
        assertEquals(WebLinks.termsOfServiceUrl, click(activity, R.id.bestfor_second_link).getDataString());

        // The back control finishes the screen instead of starting another activity.
        activity.findViewById(R.id.setting_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The expected text is formatted from the same about_version string with 1.0, so the
        // assert checks the version value rather than the wording.
        assertEquals(about.getString(R.string.about_version, "1.0"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
