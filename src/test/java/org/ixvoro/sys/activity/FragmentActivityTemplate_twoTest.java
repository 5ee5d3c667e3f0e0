/*
 * Checks how FragmentActivityTemplate_two sets up its window and handles its loading dialog. The
 * window has no action bar and the fullscreen flag is set. Immersive mode puts IMMERSIVE_FLAGS on
 * the decor view and puts them back when focus returns, while normal mode leaves the bars visible.
 * showProcessDialog adds a LoadingDialog under PROCESS_DIALOG_TAG and replaces any earlier one.
 * dismissProcessDialog clears it, even when called before the show has taken effect.
 */
package org.ixvoro.sys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import beauty.musicvideo.videoeditor.videoshow.R;

@RunWith(RobolectricTestRunner.class)
public class FragmentActivityTemplate_twoTest {

    /**
     * Takes the activity through create, start and resume before it is returned.
     */
    private FragmentActivityTemplate_two activity() {
        return Robolectric.buildActivity(FragmentActivityTemplate_two.class).setup().get();
    }

    /**
     * Runs pending main-looper tasks. The fragment assertions below come after it, because adding
     * or removing the dialog does not take effect at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowIsFullScreenWithoutTitleBar() {
        FragmentActivityTemplate_two activity = activity();

        assertNull(activity.getSupportActionBar());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void immersiveModeHidesBarsAndHidesThemAgainOnFocus() {
        FragmentActivityTemplate_two activity = activity();
        View decor = activity.getWindow().getDecorView();

        activity.setWindowMode(FragmentActivityTemplate_two.WINDOW_MODE_IMMERSIVE);
        assertEquals(FragmentActivityTemplate_two.IMMERSIVE_FLAGS, decor.getSystemUiVisibility());

        // bars brought back (swipe, dialog); regaining focus hides them again
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Regaining focus in immersive mode puts the flags back.
        activity.onWindowFocusChanged(true);
        assertEquals(FragmentActivityTemplate_two.IMMERSIVE_FLAGS, decor.getSystemUiVisibility());

        activity.setWindowMode(FragmentActivityTemplate_two.WINDOW_MODE_NORMAL);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        // In normal mode, regaining focus leaves the bars visible.
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    @Test
    public void processDialogShowsOnceAndDismisses() {
        FragmentActivityTemplate_two activity = activity();
        // The custom style shows its text in a TextView with id message, which is checked below.
        activity.setProcessDialogType(LoadingDialog.LOADING_STYLE_CUSTOM);

        activity.showProcessDialog();
        idle();
        // The dialog held by the activity must be the fragment found under the tag.
        LoadingDialog first = activity.processDialog;
        assertSame(first, activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentActivityTemplate_two.PROCESS_DIALOG_TAG));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.dlg_processing),
                ((TextView) shown.findViewById(R.id.message)).getText().toString());

        // a second show replaces the first: one loading dialog at a time
        activity.showProcessDialog();
        idle();
        assertNotSame(first, activity.processDialog);
        // The first dialog is removed from the fragment manager and its window is no longer
        // showing.
        assertFalse(first.isAdded());
        assertFalse(shown.isShowing());

        activity.dismissProcessDialog();
        idle();
        // Dismissing clears the activity's reference as well as the fragment.
        assertNull(activity.processDialog);
        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentActivityTemplate_two.PROCESS_DIALOG_TAG));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dismissRightAfterShowLeavesNoDialog() {
        FragmentActivityTemplate_two activity = activity();

        // The dismiss comes before any idle, so it runs before the show has taken effect. After
        // idling, no fragment may remain under the tag.
        activity.showProcessDialog();
        activity.dismissProcessDialog();
        idle();

        assertNull(activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentActivityTemplate_two.PROCESS_DIALOG_TAG));
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog is null if none was ever created; otherwise it must not be showing.
        assertTrue(latest == null || !latest.isShowing());
    }
}
