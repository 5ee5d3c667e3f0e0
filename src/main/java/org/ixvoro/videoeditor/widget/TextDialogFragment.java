/*
 * Shows a dialog holding one line of text taken from the "text_key" argument, with no title bar
 * and a transparent window background.
 */
package org.ixvoro.videoeditor.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.ads.mediation.facebook.R;

public class TextDialogFragment extends DialogFragment {

    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so onCreateView can inflate the layout with it.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            // Window features must be requested before the dialog receives its content view, which
            // DialogFragment sets only after onCreateView returns, so this has to run here.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text_fragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.text);

        Bundle args = getArguments();

        // Without arguments, or without a "text_key" string, the layout's own text stays as
        // inflated.
        if (args != null) {
            String text = args.getString("text_key");
            if (text != null) {
                textView.setText(text);
            }
        }
        return view;
    }
}
