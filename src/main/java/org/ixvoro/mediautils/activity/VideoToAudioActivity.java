/*
 * Shows a video and lets the user pick a time range with a RangeSelectorView overlay, then hands a
 * VideoConvertParam to ShareActivity to write a WAV or MP3 file. The video comes from the
 * "videoUri" extra or from a shared video stream. onCreate sizes the layout, parseIntent loads the
 * video, and setupCutView builds the selector; its callback moves the VideoShowView's range. From
 * the options dialog the user picks a format, and confirmTrim checks the range length before
 * posting message 291, which runs shareVideo. The isSaved and convertParam fields are shared with
 * onActivityResult, so a finished export is reused until the range or format changes.
 */
package org.ixvoro.mediautils.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import common.app.storage.AppStorage;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.mediautils.widget.RangeSelectorView;
import org.ixvoro.mediautils.widget.VideoShowView;
import org.ixvoro.slideshow.ad.BackAdLayout;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.utils.ConfirmDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.util.UriPathResolver;

/**
 * Converts a video, or a selected range of it, to an audio file.
 */
public class VideoToAudioActivity extends FragmentActivityTemplate_two implements VideoShowView.OnVideoViewListener, IActivity {

	private VideoShowView videoView;
	private ImageView playIcon;
	private FrameLayout videoContainer;
	private String videoPath;
	private RangeSelectorView cutView;
	private VideoConvertParam convertParam;

	/**
	 * Only cleared, in releaseCutView; while true, the back key releases the selector instead of
	 * leaving the screen.
	 */
	private boolean cutActive = false;
	/**
	 * Becomes true only when ShareActivity returns a saved result; range changes, a switch to the
	 * other format and every new activity result clear it.
	 */
	private boolean isSaved = false;
	private int containerSize;
	/**
	 * Trim positions reported by the selector; they start at 0 and 100, matching the 100 passed as
	 * the selector's last constructor argument.
	 */
	private int cutStart = 0;
	private int cutEnd = 100;
	FrameLayout contentLayout;
	FrameLayout bottomLayout;
	/**
	 * Pixels taken off the screen height in initLayout: 100dp when the ad area is shown, else
	 * 50dp.
	 */
	private int bottomReserve = 0;
	/**
	 * Kept in dp; initLayout converts it to pixels for the content layout's top margin.
	 */
	private int topMargin = 0;
	private int adSpacing = 0;
	private View backButton;
	private View optionsButton;
	private InterstitialAd interstitialAd;
	BackAdLayout adManager;
	boolean reserved = false;
	/**
	 * Format chosen in the options dialog; false writes a .wav file, true a .mp3 file.
	 */
	boolean saveAsMp3 = false;
	boolean pendingAd = false;
	/**
	 * Message 290 makes sure a hidden tmp folder named after the app exists under the storage
	 * root. Messages 291 and 292 both run shareVideo on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 290:
					String path = String.format("%s/.%s/tmp", AppStorage.getRootDir().toString(), getResources().getString(R.string.app_name));
					File f = new File(path);
					try {
						if (!f.exists()) {
							f.mkdirs();
						} else {
							Log.i("Test", "confirm path:" + path);
							// An existing folder is deleted and created again; if anything throws,
							// the folder is still created when missing.
							f.delete();
							f.mkdirs();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (!f.exists()) {
							f.mkdirs();
						}
					}
					break;
				case 291:
					shareVideo();
					break;
				case 292:
					shareVideo();
					break;
			}
			super.handleMessage(message);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_to_audio);

		AppConstants.folderName = getString(R.string.app_name);

		setWindowMode(WINDOW_MODE_IMMERSIVE);
		try {
			contentLayout = (FrameLayout) findViewById(R.id.VideoToAudio_ActivityMain);
			bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);

			adSpacing = ScreenUtils.dip2px(this, 50);

			int height = ScreenUtils.getScreenHeightDp(this);
			// The larger reserve and the AsyncTask hook apply only when ads are enabled and the
			// screen is taller than 480dp; otherwise the ad container is hidden.
			if (AppConstants.enabled && height > 480) {
				try {
					// Any Throwable from the class lookup or the hook is swallowed, so layout
					// setup continues.
					Class.forName("android.os.AsyncTask");
					onAsyncTaskAvailable();
				} catch (Throwable throwable) {
				}

				bottomReserve = ScreenUtils.dip2px(this, 100);
				topMargin = 100;
			} else {
				bottomReserve = ScreenUtils.dip2px(this, 50);
				topMargin = 50;
				hideAdView();
			}
			// Order matters: initLayout finds videoView, parseIntent gives it a path, and only
			// then can setupCutView read the view's start, end and duration.
			initLayout();
			parseIntent();
			setupCutView();
			// start playback if the video view has not reported being prepared in time
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// timeoutFired is also set by onPrepared, so whichever comes first wins; after
					// 5000 ms without onPrepared, playback is forced and the progress dialog
					// closed.
					if (!timeoutFired) {
						videoView.play();
						dismissProcessDialog();
						timeoutFired = true;
					}
				}
			}, 5000);
		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure closes the activity, though ad loading and resource reservation
			// below still run.
			finish();
		}

		loadInterstitialAd();
		initApplication();
	}

	private void initVideoView() {
		videoView.clearAudioStartTime();
	}

	private void loadInterstitialAd() {
		String unit = AdConfig.getVideoBackInterAdId();
		// Loads only when config allows the back interstitial and a unit id is set; otherwise
		// interstitialAd stays null and showExitConfirm shows nothing.
		if (!AdConfig.shouldShowBackInterAd() || TextUtils.isEmpty(unit)) {
			return;
		}
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(unit);
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	private void initApplication() {
		SlideShowApplication application = (SlideShowApplication) getApplication();
		if (application != null) {
			application.reserveResources();
		}
	}

	private void setupCutView() {
		// The selector is built only once; later calls only attach it to the overlay again.
		if (cutView == null) {
			int reminderStart = videoView.getStartTime();
			int cutS = cutStart;
			int videoEndTime = videoView.getEndTime();
			// An end time of zero or less means no end is set, so the full duration is used; for a
			// 30000 ms video with no end, the selector gets 30000.
			if (videoEndTime <= 0) {
				videoEndTime = videoView.getDuringTime();
			}
			int cutE = cutEnd;
			if (cutE <= 0) {
				cutEnd = 100;
			}
			cutView = new RangeSelectorView(
					this, reminderStart,
					cutS,
					videoEndTime,
					cutE,
					videoView.getDuringTime(),
					100);
			cutView.setOnCutClickListener(new RangeSelectorView.RangeChangeListener() {
				@Override
				public void onRangeChanged(int rangeStart, int rangeEnd, int playPos, int trimStart, int trimEnd) {
					// Any range change invalidates the previous export, so the next share converts
					// again.
					isSaved = false;
					if (videoView != null) {
						videoView.seekAndSetRange(rangeStart, rangeEnd, playPos);
					}
					cutStart = trimStart;
					cutEnd = trimEnd;
				}
			});
		}

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cutView.getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		lp.gravity = Gravity.CENTER;
		lp.height = ScreenUtils.dip2px(this, 120);
		final FrameLayout overlay = (FrameLayout) findViewById(R.id.cut_transparent_layout);
		// The indexOfChild check keeps the selector from being added twice; adding a view that
		// already has a parent would throw.
		if (overlay != null && cutView != null && overlay.indexOfChild(cutView) < 0) {
			overlay.addView(cutView, lp);
		}
	}

	private void loadVideo() {
		// An empty path closes the activity instead of loading nothing.
		if (videoPath != null && videoPath.length() > 0) {
			videoView.setVideoPath(videoPath);
		} else {
			finish();
		}
	}

	private void initLayout() {

		videoContainer = (FrameLayout) findViewById(R.id.videoViewLayout);
		videoView = (VideoShowView) this.findViewById(R.id.video_show_view);
		playIcon = (ImageView) this.findViewById(R.id.playIconImage);
		backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(new BackClickListener());
		optionsButton = findViewById(R.id.add_layout);
		optionsButton.setOnClickListener(new OptionsClickListener());

		// Example at density 3 on a 1080x2160 px screen with a 50dp reserve: maxHeight 2010,
		// leftHeight 2010-360=1650, minTotal 1080+60=1140. The first branch sets the height to
		// 1590 and the overlay to 420, and the video box becomes 1080 square.
		int maxHeight = ScreenUtils.getScreenHeight(this) - bottomReserve;
		int screenWidth = ScreenUtils.getScreenWidth(this);
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
		if (rl != null) {
			rl.topMargin = ScreenUtils.dip2px(this, topMargin);
			int reserveHeight = ScreenUtils.dip2px(this, 120);
			int reserveHeight2 = ScreenUtils.dip2px(this, 20);
			int leftHeight = maxHeight - reserveHeight;
			int minTotal = screenWidth + ScreenUtils.dip2px(this, 20);
			// Three cases: room for the selector area gives it 140dp below the video; else the
			// content takes all remaining height; else the height falls back to the screen width.
			if (leftHeight > minTotal) {
				rl.height = leftHeight - reserveHeight2;
				this.findViewById(R.id.cut_transparent_layout).getLayoutParams().height = reserveHeight + reserveHeight2;
			} else if (leftHeight > screenWidth) {
				rl.height = leftHeight;
			} else
				rl.height = screenWidth;
		}
		int height = rl.height;

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoContainer.getLayoutParams();
		// The video container is a square whose side is the smaller of the content height and the
		// screen width.
		if (height > screenWidth) {
			params.width = screenWidth;
			params.height = screenWidth;
			containerSize = screenWidth;
		} else {
			params.width = height;
			params.height = height;
			containerSize = height;
		}

		videoView.setContainerWidthAndHeight(containerSize);
		videoView.setOnVideoViewListener(this);

		videoContainer.setOnClickListener(new PlayPauseClickListener());
		isSaved = false;
		// A fresh param and the 0..100 trim reset mean nothing from an earlier setup is reused.
		convertParam = new VideoConvertParam();
		cutStart = 0;
		cutEnd = 100;
	}

	/**
	 * get the video from intent
	 */
	private void parseIntent() {
		Intent intent = this.getIntent();
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("videoUri")) {
				videoPath = intent.getStringExtra("videoUri");
			}
		}
		if (videoPath == null) {
			String action = intent.getAction();
			String type = intent.getType();
			if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("video/")) {
				Uri videoUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (videoUri != null) {
					videoPath = new UriPathResolver(this).getPath(videoUri);
				}
			}
		}

		if (videoPath != null && videoPath.length() > 0) {
			loadVideo();
			initVideoView();
		} else {
			// Without a usable path the user sees a toast and the activity closes.
			ToastUtils.showToastRes(this, R.string.tab_empty, 1);
			finish();
		}
	}

	/**
	 * Removes the range selector from its parent and releases it.
	 */
	private void releaseCutView() {
		if (cutView != null) {
			ViewGroup parent = (ViewGroup) cutView.getParent();
			if (parent != null && parent.indexOfChild(cutView) >= 0) {
				parent.removeView(cutView);
			}
			cutView.release();
			cutView = null;
		}
		// Cleared even when no selector exists, so the back key then goes to onBackRequested.
		cutActive = false;
	}

	/**
	 * the options dialog
	 */
	private void showOptionsDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog_videoshow);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.activity_add_option, null);
		dialog.setContentView(contentView);

		contentView.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmTrim();
				dialog.dismiss();
			}
		});

		contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final RadioButton firstButton = (RadioButton) contentView.findViewById(R.id.rb1);
		final RadioButton secondButton = (RadioButton) contentView.findViewById(R.id.rb2);

		// Only this rb1 listener drives state, since the rb2 listener is empty: rb1 checked means
		// WAV, rb1 unchecked means MP3. isSaved is cleared only when the previous export used the
		// other format. The chosen button turns orange and the other grey, posted through the
		// handler.
		firstButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (isSaved) {
						if (convertParam != null && convertParam.isSaveAsMp3) {
							isSaved = false;
						}
					}
					saveAsMp3 = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (firstButton != null) {
								firstButton.setTextColor(0xffff774e);
							}
							if (secondButton != null) {
								secondButton.setTextColor(0xff9a9a9a);
							}
						}
					});
				} else {
					saveAsMp3 = true;
					if (isSaved) {
						if (convertParam != null && !convertParam.isSaveAsMp3) {
							isSaved = false;
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {

							if (firstButton != null) {
								firstButton.setTextColor(0xff9a9a9a);
							}
							if (secondButton != null) {
								secondButton.setTextColor(0xffff774e);
							}
						}
					});
				}
			}
		});

		final RadioButton secondRadio = (RadioButton) contentView.findViewById(R.id.rb2);
		secondRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		// Setting the initial check from saveAsMp3 fires the rb1 listener, which applies the
		// matching colours.
		if (saveAsMp3) {
			((RadioButton) contentView.findViewById(R.id.rb2)).setChecked(true);
		} else {
			((RadioButton) contentView.findViewById(R.id.rb1)).setChecked(true);
		}

		// Window attributes are set after show(), sizing the dialog to 300x240 dp in the centre.
		dialog.show();
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(R.drawable.dialog_background);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = ScreenUtils.dip2px(this, 300);
		layoutParams.height = ScreenUtils.dip2px(this, 240);
		dialog.getWindow().setAttributes(layoutParams);
	}

	/**
	 * Starts the export if the selected range is at least two seconds long.
	 */
	private void confirmTrim() {
		// Example: start 1000, end 0, duration 2500 gives endTime 2500 and a length of 1500, under
		// 2000, so a toast asks for at least 2 seconds.
		int endTime = videoView.getEndTime();
		if (endTime <= 0) {
			endTime = videoView.getDuringTime();
		}
		int duration = endTime - videoView.getStartTime();
		if (duration >= 2000) {
			videoView.pausePlayback();
			int start = videoView.getStartTime();
			// Playback is paused and moved to the range start, then message 291 runs shareVideo 50
			// ms later.
			videoView.seekAndPause(start);
			handler.sendEmptyMessageDelayed(291, 50);
		} else {
			ToastUtils.showToastText(this, String.format(getResources().getString(R.string.live_toast_mintime), 2), 1);
		}
	}

	private void shareVideo() {
		// A new export builds a fresh param: a temporary <folderName>_tmp.mp4 path and an output
		// named <folderName>_<millis>.wav or .mp3, both in the Music subfolder.
		if (!isSaved) {
			String dir = getOutputDir();
			if (dir != null && dir.length() > 0) {
				File f = new File(dir);
				if (!f.exists()) {
					f = new File(dir);
					f.mkdirs();
				}

				f = new File(dir, AppConstants.folderName + "_tmp.mp4");
				String path = f.getPath();
				String fname = AppConstants.folderName + "_" + System.currentTimeMillis() + ".wav";
				if (saveAsMp3) {
					fname = AppConstants.folderName + "_" + System.currentTimeMillis() + ".mp3";
				}
				f = new File(dir, fname);
				String destPath = f.getPath();
				convertParam = videoView.buildConvertParam(destPath, path);
				convertParam.procMode = 1;
				convertParam.isSaveAsMp3 = saveAsMp3;
				// isInitialized and the "isSaved" extra tell ShareActivity whether to convert anew
				// (false) or reuse the saved result (true).
				SlideShowApplication.isInitialized = false;

				Intent intent = new Intent(VideoToAudioActivity.this, ShareActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("param", this.convertParam);
				intent.putExtras(bundle);

				intent.putExtra("isSaved", false);
				// Request code 2005 is the one onActivityResult checks for a saved result.
				startActivityForResult(intent, 2005);
				dismissProcessDialog();
			} else {
				// An empty directory means external storage was not mounted.
				ToastUtils.showToastText(this, "no sdcard", 1);
			}
		} else {
			SlideShowApplication.isInitialized = true;

			Intent intent = new Intent(VideoToAudioActivity.this, ShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("param", this.convertParam);
			intent.putExtras(bundle);

			intent.putExtra("isSaved", true);
			startActivityForResult(intent, 2005);
		}

	}

	/**
	 * @return The output dir
	 */
	private String getOutputDir() {
		String outputDir = "";
		// "mounted" is the value of Environment.MEDIA_MOUNTED. The result is the absolute path of
		// Music/<folderName>, created if missing, or "" when storage is unavailable.
		if (Environment.getExternalStorageState().equals("mounted")) {
			outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + AppConstants.folderName;
			File d = new File(outputDir);
			if (!d.exists()) {
				d.mkdirs();
			}
		}

		return outputDir;
	}


	@Override
	protected void onDestroy() {
		// Pending messages and callbacks, including the 5-second fallback and message 291, are
		// removed before the views are released.
		handler.removeCallbacksAndMessages(null);
		releaseCutView();
		if (videoView != null) {
			videoView.onDestroy();
			videoView.onClear();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the selector active, the key is consumed; otherwise onBackRequested runs, but
			// false is still returned.
			if (cutActive) {
				releaseCutView();
				return true;
			} else {
				onBackRequested();
			}
		}
		return false;
	}

	public void onAsyncTaskAvailable() {
	}

	public void showExitConfirm() {
		// The dialog title depends on whether the current range has been saved.
		String title = isSaved ? getString(R.string.add_exit_title_save) : getString(R.string.add_exit_title);
		ConfirmDialog dialog = new ConfirmDialog(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				try {
					// A loaded interstitial is shown, then the activity finishes; any exception or
					// error still ends in finish().
					if (interstitialAd != null && interstitialAd.isLoaded()) {
						interstitialAd.show();
					}
					// On API levels above 12, onExitPrepare runs before finish.
					if (Build.VERSION.SDK_INT > 12) {
						onExitPrepare();
						finish();
					} else {
						finish();
					}
				} catch (Exception e) {
					finish();
				} catch (Throwable t) {
					finish();
				}
			}
		}, this, title);
		dialog.show();
	}

	public void onExitPrepare() {
	}

	@Override
	public void iaa() {
	}

	@Override
	public void iab() {
	}

	@Override
	public void iac() {
	}

	@Override
	public void onPlayStarted() {
	}


	@Override
	public void onProgressTick() {
	}


	protected void hideAdView() {
		findViewById(R.id.initAdLayout).setVisibility(View.GONE);
	}

	/**
	 * Shared by onPrepared and the 5-second fallback in onCreate; once true, the fallback does
	 * nothing.
	 */
	boolean timeoutFired = false;

	@Override
	public void onPrepared() {
		timeoutFired = true;
		dismissProcessDialog();
	}

	public void onBackRequested() {
		// A full-screen back ad takes precedence over the exit dialog.
		if (adManager != null && adManager.isFullScreen()) {
			adManager.showBackAd();
		} else {
			showExitConfirm();
		}
	}

	@Override
	public void onPreparing() {
		// The progress dialog shown here is closed by onPrepared or by the 5-second fallback.
		showProcessDialog();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// isSaved is reset on every result; only request 2005 with result 2007 restores it from
		// the returned "isSaved" extra, and result 2008 closes this activity too.
		isSaved = false;
		if (requestCode == 2005 && resultCode == 2007) {
			if (data != null) {
				isSaved = data.getBooleanExtra("isSaved", false);
			}
		} else if (resultCode == 2008) {
			finish();
		}
	}

	protected class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackRequested();
		}
	}

	protected class OptionsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Posted to the handler so playback is paused before the options dialog appears.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (videoView != null) {
						videoView.pausePlayback();
					}
					showOptionsDialog();
				}
			});
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Playback is paused whenever the activity leaves the foreground.
		if (videoView != null) {
			videoView.pausePlayback();
		}
	}

	@Override
	public void onStopped(boolean paused) {
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	class PlayPauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A tap pauses playback while playing; otherwise the view's resetIfOutOfRange handles
			// it.
			if (videoView.isPlaying()) {
				videoView.pausePlayback();
			} else {
				videoView.resetIfOutOfRange();
			}
		}
	}
}
