/*
 * Shows a non-cancellable full-screen dialog that reports a resource download and its apply step.
 * fetchData builds the dialog once and lets the host fill its container through attach; later
 * calls reset and reuse it. Progress runs on a 0 to 200 scale that onError shows halved as a
 * percentage. onProgress animates from 100 to 200, so the success state appears about two seconds
 * after fetchData. The confirm button dismisses the dialog and, unless disabled, calls the host's
 * detach.
 */
package org.ixvoro.videoeffect.remotetask;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.widget.AttachableView;
import org.ixvoro.videoeffect.widget.RemoteCallback;

/**
 * 窗体控件
 */

public class RemoteTask implements View.OnClickListener, RemoteCallback, ValueAnimator.AnimatorUpdateListener {
    private final AttachableView host;
    private AlertDialog dialog;

    private TextView titleText;
    private TextView percentText;
    private ProgressBar progressBar;
    private ImageView statusIcon;
    /**
     * Time of the last fetchData in milliseconds, or -1 before any.
     */
    private long startTime = -1;
    /**
     * When false, closing the dialog does not call host.detach.
     */
    private boolean callbackOnClose = true;

    public RemoteTask(AttachableView host) {
        this.host = host;
    }

    @Override
    public void startLoad() {
        if (isShowing()) {
            titleText.setText(R.string.started_successfully);
            percentText.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void fetchData(String url) {
        startTime = System.currentTimeMillis();

        // A hidden existing dialog is reset to the loading state with progress 0 and shown again,
        // without building a new view.
        if (dialog != null && !dialog.isShowing()) {
            titleText.setText(R.string.loading_items);
            percentText.setVisibility(View.VISIBLE);
            onError(0);
            statusIcon.setVisibility(View.GONE);
            dialog.show();
        } else if (!isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);

            View customView = LayoutInflater.from(builder.getContext()).inflate(R.layout.remote_task_dialog, null, false);
            progressBar = customView.findViewById(R.id.progressbar);
            titleText = customView.findViewById(R.id.title);
            percentText = customView.findViewById(R.id.medium_text);
            statusIcon = customView.findViewById(R.id.status_icon);
            ViewGroup container = customView.findViewById(R.id.container);
            View confirmButton = customView.findViewById(R.id.ok_button);
            confirmButton.setOnClickListener(this);
            builder.setCancelable(false);

            // The host fills the container before the dialog is shown and drains any actions it
            // queued.
            host.attach(container);

            dialog = builder.show();
            Window window = dialog.getWindow();
            if (window != null) {
                // The custom view replaces the built dialog's content, and the window is then
                // stretched to full screen.
                window.setContentView(customView);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

            }
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setCallbackEnabled(boolean callbackOnClose) {
        this.callbackOnClose = callbackOnClose;
    }

    @Override
    public void onProgress(int index) {

        if (isShowing()) {
            long now = System.currentTimeMillis();
            // Example: onProgress 500 ms after fetchData leaves 1500 ms, so the bar animates from
            // 50% to 100% over 1500 ms.
            long remaining = 2000 - (now - startTime);
            Log.i("TAG", "taskComplete: " + remaining);
            // Without a recorded start, the full 2000 ms is used.
            long delayMillis = startTime == -1 ? 2000 : remaining;

            if (delayMillis > 0) {
                ValueAnimator animator = ValueAnimator.ofInt(100, 200);
                animator.setDuration(delayMillis);
                animator.addUpdateListener(this);
                animator.start();
            } else {
                // Once the time is used up, the bar is set to 100% and the success title and icon
                // are shown.
                onError(200);
                titleText.setText(R.string.apply_successfully);
                percentText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.ic_download_ok);
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int current = (Integer) animation.getAnimatedValue();
        onError(current);
        // At the final value onProgress runs again, which normally finds no time left and shows
        // the success state.
        if (current == 200) {
            onProgress(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (callbackOnClose) {
            host.detach();
        }
    }

    @Override
    public void onError(int progress) {
        if (isShowing()) {
            // Maps levels 0 to 200 onto 0 to 100; for example, 150 shows 75%.
            int visualProgress = (int) (progress * 0.5F);
            progressBar.setProgress(visualProgress);
            percentText.setText(visualProgress + "%");
        }
    }
}
