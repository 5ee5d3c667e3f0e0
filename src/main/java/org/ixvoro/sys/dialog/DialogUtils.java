package org.ixvoro.sys.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Shows a message dialog with an OK button. The OK button closes the dialog and then calls
     * onOk, which may be null.
     */
    public static void showMessage(Activity activity, DialogInterface.OnClickListener onOk,
                                   String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
