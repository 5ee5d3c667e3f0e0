/*
 * Verifies that DialogUtils.showMessage opens an AlertDialog with the given title and message.
 * Pressing its positive button must close it and, when a listener is given, call that listener
 * once. Robolectric's ShadowAlertDialog hands back the latest dialog shown, so each test reads it
 * right after the call.
 */
package org.ixvoro.sys.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void showsTitleAndMessageAndOkClosesThenCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener count clicks, because locals it captures
        // must be effectively final.
        final int[] okClicks = {0};

        DialogUtils.showMessage(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                okClicks[0]++;
            }
        }, "Tip", "Contact us");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tip", shadowOf(dialog).getTitle().toString());
        assertEquals("Contact us", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted, such as the dismissal, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one call proves the listener ran once for a single click.
        assertEquals(1, okClicks[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okWithoutListenerJustCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A null listener must be accepted, and the positive button still closes the dialog.
        DialogUtils.showMessage(activity, null, "Tip", "Contact us");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
    }
}
