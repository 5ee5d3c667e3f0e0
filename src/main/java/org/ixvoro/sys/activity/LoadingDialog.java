package org.ixvoro.sys.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import beauty.musicvideo.videoeditor.videoshow.R;

/**
 * Loading dialog with a message, in one of two looks: the platform spinner dialog or the app's
 * own animated spinner (layout b_progress_custom, theme Custom_Progress). Text and style are
 * kept in the arguments, so a recreated dialog looks the same.
 */
public class LoadingDialog extends DialogFragment {

    /** Platform ProgressDialog with the message beside a spinner. */
    public static final int LOADING_STYLE_PLAIN = 0;
    /** The app's animated spinner above the message, on a transparent window. */
    public static final int LOADING_STYLE_CUSTOM = 1;

    static final String ARG_TEXT = "text";
    static final String ARG_STYLE = "style";

    public static LoadingDialog newInstance(String text) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    /** LOADING_STYLE_PLAIN (the default) or LOADING_STYLE_CUSTOM; set before show. */
    public void setLoadingStyle(int style) {
        requireArguments().putInt(ARG_STYLE, style);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = requireArguments().getString(ARG_TEXT);
        Dialog dialog;
        if (requireArguments().getInt(ARG_STYLE, LOADING_STYLE_PLAIN) == LOADING_STYLE_CUSTOM) {
            dialog = new Dialog(requireContext(), R.style.Custom_Progress);
            dialog.setContentView(R.layout.b_progress_custom);
            ((TextView) dialog.findViewById(R.id.message)).setText(text);
        } else {
            ProgressDialog progress = new ProgressDialog(requireContext());
            progress.setMessage(text);
            dialog = progress;
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The custom look's animation-list runs only once started, after its window is shown.
        ImageView spinner = requireDialog().findViewById(R.id.spinnerImageView);
        if (spinner != null) {
            ((AnimationDrawable) spinner.getDrawable()).start();
        }
    }
}
