/*
 * Exercises the home screen under Robolectric by clicking its buttons and menu items and reading
 * from the shadow activity which intent was started. click() fails the test unless the click
 * starts an intent with a component; callers then match that intent by class name and extras. Each
 * test starts from fresh preferences. everyButtonOpensItsTool sets the authorized preference and
 * grants the camera, audio and media permissions first. theGrantOpensTheToolAskedFor instead
 * answers the permission request by hand.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.valvatec.dialog.PreferenceHelper;

import java.util.concurrent.TimeUnit;

import org.ixvoro.kirakriarecord.activity.StarLightCameraActivity;
import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.mediautils.activity.VideoSelectorActivity;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.view.ObservableScrollView;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.activity.TemplateMultiVideoSelectorActivity;
import org.ixvoro.videoeffect.activity.VideoSelectorActivity2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Home asks for privacy consent once, each tool's button opens its screen (also once the user grants
 * what it asks for), and the drawer's and the overflow menu's items do their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent click(HomeActivity home, int id) {
        // performClick runs the listener synchronously, so any started activity is already
        // recorded when the shadow is read.
        home.findViewById(id).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("nothing started", started);
        // The intent's toString is the failure message, so an implicit intent without a component
        // shows what it carried.
        assertNotNull(started.toString(), started.getComponent());
        return started;
    }

    @Test
    public void firstStartAsksForConsent() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Nothing sets is_authorized in this test, so the first start must show a dialog; only its
        // presence is checked.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void everyButtonOpensItsTool() {
        // Consent is stored before the activity is built, so the home screen starts past it.
        PreferenceHelper.setPreference(app, "is_authorized", "authorized", "true");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The grants are made on the application shadow before any click, so each tool's
        // permission check passes and the click starts the screen instead of asking.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        Intent slideshow = click(home, R.id.btnSlideShow);
        assertEquals(TemplateMultiVideoSelectorActivity.class.getName(), slideshow.getComponent().getClassName());
        // Slideshow and video edit open the same selector and are told apart by menu_mode 1 and 2;
        // a missing extra would read as the default 0 and fail.
        assertEquals(1, slideshow.getIntExtra("menu_mode", 0));
        Intent editor = click(home, R.id.btnVideoEdit);
        assertEquals(TemplateMultiVideoSelectorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("menu_mode", 0));
        assertEquals(VideoSelectorActivity2.class.getName(), click(home, R.id.btnEffect).getComponent().getClassName());
        assertEquals(VideoSelectorActivity.class.getName(), click(home, R.id.btnVideo2Audio).getComponent().getClassName());
        Intent audio = click(home, R.id.btnAudioEdit);
        assertEquals(MusicSelectActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(1, audio.getIntExtra("ProcMode", 0));
        assertEquals(StarLightCameraActivity.class.getName(), click(home, R.id.btnMVRecord).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), click(home, R.id.iv_setting).getComponent().getClassName());
        assertEquals(MineAndDraftActivity.class.getName(), click(home, R.id.iv_user).getComponent().getClassName());
    }

    @Test
    public void theDrawerAndTheOverflowItemsReachTheirActions() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_rate_me, 0);
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theGrantOpensTheToolAskedFor() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnVideoEdit).performClick();
        // With no permissions granted, the click requests them; the recorded request supplies the
        // code and the permission list to answer with.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // reads as granted.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(TemplateMultiVideoSelectorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(2, editor.getIntExtra("menu_mode", 0));
    }

    /**
     * On the first start, home's content being taller than the screen, the hint scrolls it down,
     * back to the top, and is remembered so that it does not run again.
     */
    @Test
    public void theScrollHintGoesDownAndBackOnce() {
        // visible() attaches the window so views are measured and laid out, which the height check
        // and scrolling need.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ObservableScrollView scroll = home.findViewById(R.id.scv_home);
        // This checks the test's own premise: the hint is only expected when the content overflows
        // the screen.
        assertTrue(scroll.getChildAt(0).getHeight() > ScreenUtils.getScreenHeight(home));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        int lowest = 0;
        // 150 frames of 16 ms cover 2.4 s of looper time. computeScroll is called by hand each
        // frame to advance the scroller, and the deepest scrollY seen shows the hint went down
        // before it returned to 0.
        for (int frame = 0; frame < 150; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            scroll.computeScroll();
            lowest = Math.max(lowest, scroll.getScrollY());
        }
        assertTrue(lowest > 0);
        assertEquals(0, scroll.getScrollY());
        // The scrolled value in the slide_show preferences is what the first run leaves behind to
        // stop the hint on later starts.
        assertEquals("scrolled", PreferenceHelper.getPreference(home, "slide_show", "scrolled"));
    }
}
