package org.ixvoro.slideshow.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.ixvoro.slideshow.R;

/**
 * Asks the user to confirm what message says: OK closes the dialog and calls onConfirm, Cancel
 * (or back) only closes it.
 */
public class ConfirmDialog extends AlertDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Asks to confirm a deletion.
     */
    public ConfirmDialog(ConfirmListener listener, Context context) {
        this(listener, context, context.getString(R.string.confirm_default_message));
    }

    public ConfirmDialog(final ConfirmListener listener, Context context, String message) {
        super(context);
        setMessage(message);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
    }
}
