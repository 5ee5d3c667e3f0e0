/*
 * A full-screen overlay that shows download progress, switches its texts when the download
 * finishes, and offers apply and cancel buttons. The caller feeds percentages into setProgress,
 * which passes them to the rounded progress bar. That bar's listener echoes each value as text and
 * changes the title and tip views when it reports completion. While progress is being fed, the
 * spinner shows and the apply button is hidden; setTextString swaps those two back. Cancel and
 * apply taps both go to a single OnApplyListener together with the view's boolean flag.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.online.RoundedRectProgressBar;
import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.sys.util.ScreenUtils;

public class DownloadView extends LinearLayout implements ISticker {
    private FrameLayout container;
    private TextView percentText;
    private ProgressBar spinner;
    private TextView applyButton;
    private RoundedRectProgressBar progressBar;
    private TextView titleText;
    private Context context = null;
    private boolean applyEnabled = false;
    /**
     * Passed unchanged to both listener callbacks. It is private and nothing here assigns it, so
     * callbacks always receive false.
     */
    private boolean flag = false;
    private DownloadView.OnApplyListener listener = null;

    public DownloadView(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public void init() {
        LayoutInflater.from(this.context).inflate(R.layout.layout_downloading, this, true);
        // Sizes the view to the screen width and height reported by ScreenUtils, so the overlay
        // covers the whole screen.
        this.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtils.getScreenWidth(this.context), ScreenUtils.getScreenHeight(this.context)));
        this.container = (FrameLayout)this.findViewById(R.id.container);
        this.percentText = (TextView)this.findViewById(R.id.txt_percent);
        this.titleText = (TextView)this.findViewById(R.id.txt_description);
        this.titleText.setText("DownLoading");
        this.progressBar = (RoundedRectProgressBar)this.findViewById(R.id.progress_bar);
        this.progressBar.setShowProgressText(false);
        this.progressBar.setOnProgressListener(new RoundedRectProgressBar.OnProgressListener() {
            // On completion the percentage label is emptied and set to GONE, and the tip view is
            // shown in its place.
            public void onFinished() {
                DownloadView.this.titleText.setText("Download Completed!");
                DownloadView.this.percentText.setText("");
                DownloadView.this.percentText.setVisibility(View.GONE);
                DownloadView.this.findViewById(R.id.tvProgressTip).setVisibility(View.VISIBLE);
            }

            // The value is shown as-is with a percent sign, so progress 42 displays "42%".
            public void onProgressChanged(int progress) {
                DownloadView.this.percentText.setText(progress + "%");
            }
        });
        this.findViewById(R.id.cancel_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Taps before setOnApplyClicked has been called are ignored, because the listener
                // is still null.
                if (DownloadView.this.listener != null) {
                    DownloadView.this.listener.onCancelClicked(DownloadView.this.flag);
                }

            }
        });
        this.spinner = (ProgressBar) this.findViewById(R.id.spinner);
        this.applyButton = (TextView)this.findViewById(R.id.apply_button);
        this.applyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (DownloadView.this.listener != null) {
                    DownloadView.this.listener.onApplyClicked(DownloadView.this.flag);
                }

            }
        });
    }

    public void cancelDownload() {
        this.progressBar.startAnimation();
    }

    public void setOnApplyClicked(DownloadView.OnApplyListener listener) {
        this.listener = listener;
    }

    /**
     * Every progress update shows the spinner and hides the apply button, so apply reappears only
     * after setTextString runs.
     */
    public void setProgress(int progress) {
        this.progressBar.setProgress(progress);
        this.spinner.setVisibility(VISIBLE);
        this.applyButton.setVisibility(GONE);
    }

    /**
     * Puts the view in its ready state: clears the bar's text, hides the spinner and shows the
     * apply button.
     */
    public void setTextString(String text) {
        this.progressBar.setTextString("");
        this.spinner.setVisibility(GONE);
        this.applyButton.setVisibility(VISIBLE);
    }

    public void reset() {
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    public interface OnApplyListener {
        void onCancelClicked(boolean flag);

        void onApplyClicked(boolean flag);
    }
}
