/*
 * Shows a non-cancelable download dialog with a progress bar, percentage text, a cancel button and
 * an optional native ad. Callers report progress through updateProgress or setDownloadProgress.
 * Once progressThreshold is reached, a Timer runs ProgressTimerTask, which adds one step per tick
 * on a background thread and posts the UI changes through handler. Completion comes either from
 * setDownloadProgress at 100 or from the timer running past 100; it shows the done icon and
 * "Downloaded" and calls the listener's onFinished. resetDialog and dismiss stop the timer and
 * zero the progress.
 */
package org.ixvoro.slideshow.download;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenritec.photoeditor.videoeditor.R;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.AdmobNaitveAd;

import java.util.Timer;

import org.ixvoro.useless.ISlideShowGif;

public class DownloadProgressDialog implements ISlideShowGif
{
	/**
	 * Once reported progress reaches this value, a timer takes over and adds 1 every 20 ms. Only
	 * one timer runs at a time until progress is reset.
	 */
	public static int progressThreshold = 30;

	private View dialogView;
	private boolean keepOpen = false;
	private FrameLayout adContainer;
	FrameLayout cancelButton;
	DownloadListener listener;
	ImageView doneIcon;
	private String title;
	ProgressBar progressBar;
	TextView percentText;
	TextView statusText;
	private AlertDialog dialog;
	private Context context;
	private Timer progressTimer;

	boolean cancelled = false;
	/**
	 * Created on the constructing thread, so timer work posted here runs on that thread's looper,
	 * normally the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Set by showCancelButton so the cancel button stays visible once the download completes.
	 */
	boolean forceShowCancel = false;

	private boolean showAd;

	@Override
	public void issga()
	{

	}

	public interface DownloadListener 
	{
		void cancel(boolean cancelled);

		void onFinished(boolean keepOpen);
	}

	public DownloadProgressDialog(Context context, String adPlace) 
	{
		this(context, true, adPlace);
	}

	public DownloadProgressDialog(Context context, boolean enableAd, String adPlace) 
	{
		this.context = context;
		showAd = enableAd;
		initViews(adPlace);
	}

	private void initViews(String adPlace)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogView = View.inflate(context, R.layout.progress_dialog, null);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
		percentText = (TextView) dialogView.findViewById(R.id.progress_percent);
		adContainer = (FrameLayout) dialogView.findViewById(R.id.ad_container);
		cancelButton = (FrameLayout) dialogView.findViewById(R.id.cancel_button);
		cancelButton.setVisibility(View.VISIBLE);
		statusText = (TextView) dialogView.findViewById(R.id.status_text);
		doneIcon = (ImageView) dialogView.findViewById(R.id.done_icon);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A tap at full progress counts as closing rather than cancelling. Below max it
				// sets cancelled, which blocks further progress updates and stops the timer task
				// on its next tick.
				if (progressBar == null || progressBar.getProgress() >= progressBar.getMax()) 
				{
					cancelled = false;
				}
				else 
				{
					cancelled = true;
				}
				resetDialog();
				if (listener != null) 
				{
					listener.cancel(cancelled);
				}
			}
		});
		dialog = dialogBuilder.create();
		AdmobNaitveAd admobNaitveAd = (AdmobNaitveAd) dialogView.findViewById(R.id.admob_native_ad);
		loadAd(admobNaitveAd, adPlace);
	}

	private void loadAd(AdmobNaitveAd admobNaitveAd, String adPlace)
	{
		String adId;
		// An ad is shown only for the "music", "online_music" and "theme" places, and only when
		// AdConfig allows it and the ad id is non-empty. Any other place leaves the ad view as
		// inflated.
		if (admobNaitveAd != null && !TextUtils.isEmpty(adPlace))
		{
			switch (adPlace) 
			{
			case "music":
			case "online_music":
				adId = AdConfig.getNativeMusicAdId();
				if (AdConfig.shouldShowNativeMusicAd() && !TextUtils.isEmpty(adId)) 
				{
					admobNaitveAd.setVisibility(View.VISIBLE);
					admobNaitveAd.setOid(adId);
					admobNaitveAd.loadAd();
					return;
				}
				return;
			case "theme":
				adId = AdConfig.getNativeThemeAdId();
				if (AdConfig.shouldShowNativeThemeAd() && !TextUtils.isEmpty(adId)) 
				{
					admobNaitveAd.setVisibility(View.VISIBLE);
					admobNaitveAd.setOid(adId);
					admobNaitveAd.loadAd();
					return;
				}
				return;
			default:
				return;
			}
		}
	}

	public void addAdView(View adView) 
	{
		if (adView != null) 
		{
			Log.e("tag", "DownloadAdUtil add ad");
		}
	}

	public void dismiss()
	{
		if (dialog != null) 
		{
			resetProgress();
			if (dialog.isShowing()) 
			{
				dialog.dismiss();
			}
			// With the dialog dropped, later show() and dismiss() calls do nothing, so a new
			// instance is needed to display it again.
			dialog = null;
			context = null;
		}
	}

	public int getProgress() 
	{
		if (progressBar != null) 
		{
			return progressBar.getProgress();
		}
		return 0;
	}

	public String getTitle() 
	{
		return title;
	}

	public boolean isCancelled() 
	{
		return cancelled;
	}

	public void resetDialog() 
	{
		try 
		{
			if (dialog != null) 
			{
				dialog.dismiss();
			}
			if (cancelButton != null) 
			{
				cancelButton.setVisibility(View.VISIBLE);
			}
			if (doneIcon != null) 
			{
				doneIcon.setVisibility(View.GONE);
			}
			if (percentText != null) 
			{
				percentText.setVisibility(View.VISIBLE);
			}
			resetProgress();
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cancelling the timer and setting it to null lets the next threshold crossing start a fresh
	 * one.
	 */
	private void resetProgress() 
	{
		if (progressTimer != null) 
		{
			progressTimer.cancel();
			progressTimer = null;
		}
		if (progressBar != null) 
		{
			progressBar.setProgress(0);
		}
		if (percentText != null) 
		{
			percentText.setText("0%");
		}
	}

	public void setListener(DownloadListener listener) 
	{
		this.listener = listener;
	}

	public void updateProgress(int progress)
	{
		if (!cancelled) 
		{
			if (progressBar != null) 
			{
				progressBar.setProgress(progress);
				percentText.setText(progress + "%");
			}
			// With the default threshold of 30, any report of 30 or more starts the timer. Later
			// reports only set the bar, because startTimer returns while a timer exists.
			if (progress >= progressThreshold)
			{
				startTimer(keepOpen);
			}
		}
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public void setDownloadProgress(int progress) 
	{
		if (!cancelled) 
		{
			if (progressBar != null) 
			{
				progressBar.setProgress(progress);
				percentText.setText(progress + "%");
			}
			// A value of 100 or more switches to the finished state at once, without waiting for
			// the timer.
			if (progress >= 100) 
			{
				if (keepOpen) 
				{
					cancelButton.setVisibility(View.VISIBLE);
				}
				else
				{
					if (forceShowCancel) 
					{
						cancelButton.setVisibility(View.VISIBLE);
					}
					else 
					{
						cancelButton.setVisibility(View.GONE);
					}
				}
				if (doneIcon != null) 
				{
					doneIcon.setVisibility(View.VISIBLE);
				}
				if (percentText != null) 
				{
					percentText.setVisibility(View.GONE);
				}
				statusText.setText("Downloaded");
				if (listener != null && !cancelled) 
				{
					listener.onFinished(keepOpen);
				}
			}
		}
	}

	public void showCancelButton(int viewId) 
	{
		forceShowCancel = true;
		cancelButton.setVisibility(View.VISIBLE);
	}

	public void show() 
	{
		// Clears a cancel left from an earlier run so that progress updates are accepted again.
		cancelled = false;
		if (dialog != null) 
		{
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			statusText.setText("Downloading");
			Window window = dialog.getWindow();
			if (window != null) 
			{
				// Colour value 0 is fully transparent, so only the inflated layout's own
				// background shows.
				window.setBackgroundDrawable(new ColorDrawable(0));
			}
			// This is set after show(), so the layout replaces the content AlertDialog installs
			// when it is first shown.
			dialog.setContentView(dialogView);
		}
	}

	private void startTimer(boolean keepOpen)
	{
		if (progressTimer != null) 
		{
			return;
		}
		progressTimer = new Timer();
		// The first run comes after 20 ms and then every 20 ms. Starting from 30, it takes 71
		// ticks to pass 100, about 1.4 seconds.
		progressTimer.schedule(new ProgressTimerTask(this, keepOpen),(long) 20, (long) 20);
	}

	@Override
	public void issgb()
	{

	}

	@Override
	public void issgc()
	{

	}
}
