/*
 * Shows a centered, full-width, dimmed dialog with three tappable views and reports the user's
 * pick to a DialogListener. Views and click handlers are built in onCreate, so the listener passed
 * to the public constructor is already stored when the dialog is first shown. The cancel view
 * calls listener.cancel() and then dismisses. The negative and positive views dismiss first and
 * then call onChoice(false) or onChoice(true).
 */
package org.ixvoro.slideshow.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.ixvoro.slideshow.R;
import org.ixvoro.sys.util.ScreenUtils;

public class ActionDialog extends Dialog {
    /**
     * May be null; every click handler checks it, so the dialog still closes without a listener.
     */
    private DialogListener listener;
    private ConstraintLayout negativeButton, cancelButton, positiveButton;

    /**
     * Delegates to the protected constructor, which applies R.style.dialog, and then stores the
     * listener; no views exist until onCreate runs.
     */
    public ActionDialog(DialogListener listener, Context context) {
        this(context);
        this.listener = listener;
    }

    private void initViews() {
        View dialogView = View.inflate(getContext(), R.layout.layout_dialog_action, null);
        negativeButton = dialogView.findViewById(R.id.btn_dialog_negative);
        cancelButton = dialogView.findViewById(R.id.tv_cancel);
        positiveButton = dialogView.findViewById(R.id.btn_dialog_save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setSelected(true);
                // The cancel view notifies the listener before dismissing, the reverse order from
                // the other two views.
                if (listener != null) {
                    listener.cancel();
                }
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeButton.setSelected(true);
                // Dismissing first means onChoice runs after this dialog has been told to close.
                dismiss();
                if (listener != null) {
                    listener.onChoice(false);
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveButton.setSelected(true);
                dismiss();
                if (listener != null) {
                    listener.onChoice(true);
                }
            }
        });
        // The content view is set only after all three handlers are attached, and the window
        // attributes are adjusted afterwards.
        setContentView(dialogView);

        Window window = this.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        //设置背景暗度
        wlp.dimAmount = 0.8f;
        //设置居中对齐
        window.setGravity(Gravity.CENTER);
        //设置宽度
        wlp.width= ScreenUtils.getScreenWidth(getContext());
        // The changed attributes (dim 0.8, full screen width) take effect only once they are
        // written back here.
        window.setAttributes(wlp);

        // Back presses and outside touches cancel the dialog through Dialog itself and do not call
        // listener.cancel(); only the cancel view reports that.
        setCancelable(true);

        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog calls onCreate once per instance, so the views are inflated and wired a single
        // time even if the dialog is shown again.
        initViews();
    }

    protected ActionDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * onChoice receives true from the positive view and false from the negative one; cancel comes
     * only from the cancel view.
     */
    public interface DialogListener {
        void onChoice(boolean choice);
        void cancel();
    }
}
