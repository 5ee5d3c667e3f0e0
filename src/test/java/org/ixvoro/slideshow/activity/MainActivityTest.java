/*
 * Checks the splash screen's timed hand-off to home by advancing Robolectric's main looper in two
 * steps that straddle the three-second mark.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.ixvoro.slideshow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The splash shows the terms line and goes on to home after three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashGoesOnToHome() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.text)).getText().toString().contains("Terms of Service"));

        // 2900 ms is just short of three seconds, so nothing may have started yet; the next 200 ms
        // takes the looper to 3100 ms, past the delay.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The splash must also have called finish after starting home.
        assertTrue(splash.isFinishing());
    }
}
