/*
 * Robolectric test that TextDialogFragment shows, in its dialog's text view, the string passed
 * under "text_key". The dialog is shown through a FragmentActivity's support fragment manager. The
 * main looper is idled so the transaction and the dialog's creation run before the view is looked
 * up.
 */
package org.ixvoro.videoeditor.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.ixvoro.videoeditor.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextDialogFragmentTest {

    @Test
    public void showsTheTextOfItsArgument() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TextDialogFragment dialog = new TextDialogFragment();
        Bundle args = new Bundle();
        args.putString("text_key", "Preparing the preview");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "text");
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = dialog.getDialog().findViewById(R.id.text);
        assertEquals("Preparing the preview", text.getText().toString());
    }
}
