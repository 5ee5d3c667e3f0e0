/*
 * Recording screen that shows a non-cancelable progress dialog while encoding runs, wired to an
 * EncodeDetailPresenterImpl built in onCreate. On onStopped the presenter first hands over the ad
 * view, then the dialog is built if needed and shown. onProgress updates the bar and percent text,
 * and onEncodingFinished switches to the complete state with the close control visible. Close goes
 * through the presenter back to dismissDialog, which tears the dialog down and calls
 * onRecordComplete.
 */
package org.ixvoro.videoeffect.encodedetail;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.ixvoro.slideshow.activity.RecordActivity;
import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.useless.IVideoEffectEncodeDetail;

public class MvpRecordActivity extends RecordActivity implements org.ixvoro.videoeffect.encodedetail.EncodeDetailView, IVideoEffectEncodeDetail {
    private org.ixvoro.videoeffect.encodedetail.EncodeDetailPresenter presenter;
    /**
     * Set by addNativeAd and may be null, in which case the dialog's container stays empty.
     */
    private View nativeAdView;
    private Dialog dialog;

    private ProgressBar progressBar;
    private TextView progressText;
    private View closeView;

    private void showProgressDialog() {
        // Views are built once per dialog instance. dismissDialog resets dialog to null, so the
        // next call builds a fresh dialog and rebinds progressBar, progressText and closeView.
        if (dialog == null) {
            dialog = new Dialog(this, R.style.ProgressDialog);
            dialog.setCancelable(false);
            View view = View.inflate(this, R.layout.layout_dialog_progress, null);
            progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar);
            ViewGroup nativeView = (ViewGroup) view.findViewById(R.id.container);
            if (nativeAdView != null) {
                // A view can have only one parent, and addView throws if it already has one, so
                // the ad is detached from a previous dialog's container first. removeAllViews
                // clears every child of that old parent, not just the ad.
                ViewGroup parentView = (ViewGroup) nativeAdView.getParent();
                if (parentView != null) {
                    parentView.removeAllViews();
                }
                nativeView.addView(nativeAdView);
            }
            progressText = (TextView) view.findViewById(R.id.ProgressText);
            closeView = view.findViewById(R.id.IvRightClose);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.onCloseClicked();
                    }
                }
            });
            dialog.setContentView(view);
        }
        dialog.show();
    }

    @Override
    public void dismissDialog() {
        // Runs on the UI thread whichever thread calls it. Nulling dialog makes the next
        // showProgressDialog build a new one, and onRecordComplete runs after the dismissal.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;

                onRecordComplete();
            }
        });
    }

    @Override
    public void onProgress(final int i) {
        // Both views exist only after the dialog has been built, so earlier values are dropped.
        // The text is the raw value plus a percent sign, e.g. 42 gives 42%.
        if (progressBar != null) {
            progressBar.setProgress(i);
        }

        if (progressText != null) {
            String text = String.valueOf(i) + "%";
            progressText.setText(text);
        }
    }

    @Override
    public void onStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Order matters: attachNativeAd stores the ad through addNativeAd before
                // showProgressDialog places it. Reversed, a dialog built for the first time would
                // have no ad.
                presenter.attachNativeAd();
                showProgressDialog();
            }
        });
    }

    @Override
    public void addNativeAd(View view) {
        nativeAdView = view;
    }

    @Override
    public void setPresenter(org.ixvoro.videoeffect.encodedetail.EncodeDetailPresenter presenter) {
        this.presenter = presenter;
        // Registers this activity as the presenter's view, then calls release(), which is empty in
        // EncodeDetailPresenterImpl.
        presenter.setValue(this, true);
        presenter.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor wires itself in by calling setPresenter on this activity, so the
        // instance need not be kept here.
        new org.ixvoro.videoeffect.encodedetail.EncodeDetailPresenterImpl(this, this);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
        presenter.clear();
    }

    @Override
    public void onEncodingFinished(boolean isSaved) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCompleteState();
            }
        });
    }

    public void showCompleteState() {
        // Each view is touched only if the dialog was built. The bar is filled to its own max
        // rather than a fixed value.
        if (closeView != null && closeView.getVisibility() != View.VISIBLE) {
            closeView.setVisibility(View.VISIBLE);
        }

        if (progressText != null) {
            progressText.setText(R.string.progress_complete);
        }

        if (progressBar != null) {
            progressBar.setProgress(progressBar.getMax());
        }
    }

    @Override
    public void notWork() {
    }

    @Override
    public void useless() {
    }

    @Override
    public void veeda() {
    }

    @Override
    public void veedb() {
    }

    @Override
    public void veedc() {
    }

}
