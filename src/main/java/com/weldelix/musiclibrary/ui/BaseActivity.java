/*
 * Shows and hides one reusable full-screen loading dialog with an animated spinner and a
 * processing message, for subclasses to call around long work.
 */
package com.weldelix.musiclibrary.ui;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.weldelix.musiclibrary.R;

public class BaseActivity extends AppCompatActivity {

    private Dialog progressDialog;

    public void showLoading() {
        // Hides any dialog already up, so a repeated call restarts it rather than stacking a
        // second window.
        dismissLoading();

        if (progressDialog == null)
            progressDialog = new AlertDialog.Builder(this).create();

        // The window's content is replaced only after show(), so the custom layout takes the place
        // of the alert dialog's own views.
        progressDialog.show();

        Window loading = progressDialog.getWindow();
        if (loading != null) {
            loading.setBackgroundDrawableResource(android.R.color.transparent);
            View loadingView = View.inflate(this, R.layout.b_progress_custom, null);
            // The spinner image's background must be an AnimationDrawable, or the cast that starts
            // it throws.
            loading.setContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ((TextView) loadingView.findViewById(R.id.message)).setText(R.string.dlg_processing);
            ((AnimationDrawable) ((ImageView) loadingView.findViewById(R.id.spinnerImageView)).getBackground()).start();
        }
    }

    public void dismissLoading() {
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
