/*
 * Checks that LoadingDialog chooses its dialog by style. The custom style builds a plain Dialog
 * that shows the message above a running frame-animation spinner. The default style gives the
 * platform ProgressDialog. Each test goes through show, which hosts the fragment in a Robolectric
 * activity and drains the main looper before reading the dialog back.
 */
package org.ixvoro.sys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import beauty.musicvideo.videoeditor.videoshow.R;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    /**
     * DialogFragment.show commits its transaction through the main looper. Idling the looper lets
     * the fragment create its dialog, so getDialog() returns it instead of null.
     */
    private static Dialog show(LoadingDialog loading) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        loading.show(activity.getSupportFragmentManager(), "loading");
        shadowOf(Looper.getMainLooper()).idle();
        return loading.getDialog();
    }

    @Test
    public void customStyleShowsMessageUnderRunningSpinner() {
        LoadingDialog loading = LoadingDialog.newInstance("Loading...");
        loading.setLoadingStyle(LoadingDialog.LOADING_STYLE_CUSTOM);

        Dialog dialog = show(loading);

        assertTrue(dialog.isShowing());
        // The custom style must not fall back to ProgressDialog. If it did, the views looked up
        // below would not be there.
        assertFalse(dialog instanceof ProgressDialog);
        assertEquals("Loading...", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ImageView spinner = dialog.findViewById(R.id.spinnerImageView);
        // The spinner's drawable must be an AnimationDrawable that is already started once the
        // dialog shows. The cast fails if it is any other drawable.
        assertTrue(((AnimationDrawable) spinner.getDrawable()).isRunning());
        // the style travels in the arguments, so a recreated dialog keeps its look
        assertEquals(LoadingDialog.LOADING_STYLE_CUSTOM,
                loading.requireArguments().getInt(LoadingDialog.ARG_STYLE));
    }

    @Test
    public void defaultStyleIsThePlatformProgressDialog() {
        // No setLoadingStyle call is made, so whatever style newInstance leaves in place is the
        // one checked.
        Dialog dialog = show(LoadingDialog.newInstance("Loading..."));

        assertTrue(dialog.isShowing());
        assertTrue(dialog instanceof ProgressDialog);
    }
}
