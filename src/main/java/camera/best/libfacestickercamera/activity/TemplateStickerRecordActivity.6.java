package camera.best.libfacestickercamera.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import org.ixvoro.sys.filter.gpu.overlay.OverlayFilter;
import camera.best.libfacestickercamera.filter.effect.ChainedFilter;
import camera.best.libfacestickercamera.filter.effect.ExtraFilter;
import camera.best.libfacestickercamera.filter.effect.GpuFilter;
import camera.best.libfacestickercamera.recorder.VideoRecorder;
import camera.best.libfacestickercamera.storage.BitmapSaver;
import camera.best.libfacestickercamera.util.CameraSettings;
import camera.best.libfacestickercamera.util.FileSizeUtil;
import camera.best.libfacestickercamera.util.KeyBackHandler;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.circleProgress.CircularProgressView;
import camera.best.libfacestickercamera.view.countdowntimer.ShowMessage;
import camera.best.libfacestickercamera.view.countdowntimer.TakePictureLightView;
import camera.best.libfacestickercamera.widget.CustomChronometer;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.adjust.GpuAdjustFilter;
import org.ixvoro.sys.filter.gpu.base.GpuFilterHelper;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.special.SpecialFilter;
import org.ixvoro.sys.util.UriPathResolver;

public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements RectOnCamera.AutoFocusListener, View.OnClickListener, AudioEncoder.Callback2 {
	public static boolean mirrorPreview;
	private CameraLoader cameraController;

	private Bitmap autoFlashIcon;
	private ImageView cameraSwitchButton;
	private TakePictureLightView lightView;
	private KeyBackHandler countdownTimer;
	private ShowMessage messageView;
	private Bitmap flashBitmap;

	private boolean isCapturing2;

	protected boolean filterBarShown = false;

	protected int animDuration = 500;
	protected GPUImageFilter gpuFilter; //滤镜
	private ImageView filterButton;

	private List<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
	private Bitmap filterBitmap;
	private Bitmap filterBitmap2;
	GpuFilterHelper filterGroup = null; //过滤
	private SpecialFilter specialFilter;

	protected boolean pendingStop = false;
	private boolean cameraReady;
	private boolean previewStarted;
	private boolean filterApplied = false;
	protected FrameLayout barContainer;
	protected FrameLayout filterContainer;
	private boolean filterResetting = false;
	private boolean overlayEnabled = false;
	//美颜等级
	private int beautyLevel = 0;
	private boolean beautyEnabled = true;
	protected CustomChronometer chronometer; //计时器
	private View effectView;
	private GpuAdjustFilter beautyFilter;// 美颜
	protected VideoRecorder videoRecorder;

	/**
	 * Sleeps for 500 ms before sending the message, so it must run on its own thread, never on the
	 * UI thread.
	 */
	Runnable delayedMessageTask = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(500);
				messageHandler.sendEmptyMessage(26728);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	private FilterBar2 filterBar;
	protected int countdownSeconds = 0;
	protected int filterBarHeight;
	/**
	 * 16:9 expressed as width over height.
	 */
	private float aspectRatio = 1.7777778F;
	private boolean isTorchActive = false;
	private FilterGroup filterChain = new FilterGroup(filterList);
	private GpuFilter sideFilter;
	private ChainedFilter stickerFilter;
	private boolean disableSpecial = false;
	private ExtraFilter secondaryFilter;
	private OverlayFilter overlayFilter;
	private boolean showOriginal = true;
	private boolean stickerEnabled = false;
	private boolean recordEnabled = true;
	private float scaleFactor = 1.0F;
	private boolean autoFocusEnabled = false;

	private double lastDistance = 0.0D;

	protected GPUFilterType filterType;  //具体滤镜类型
	private Bitmap flashOnBitmap;
	private Bitmap flashOffBitmap;

	private CircularProgressView progressView;  //进度条
	private boolean isCapturing = false;
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private int cameraDisplayId = 0;
	private int currentCameraId = 1;
	private String flashMode;
	private Matrix flipMatrix = new Matrix();
	private boolean isGridVisible = false;
	long recordStartTime = 0;

	protected boolean autoFocus = true;

	private String musicTitle;
	private String audioPath;
	private int audioStartMs = 0;
	private int audioEndMs = -1;
	protected boolean exportDirectly = false;
	protected File videoFile;

	// 滤镜
	protected void hideFilterBar() {
		// Hides and releases the bar at once, without the slide animation, and clears its
		// container.
		if (this.barContainer != null) {
			this.barContainer.setVisibility(View.INVISIBLE);
		}

		if (this.filterContainer != null) {
			this.filterContainer.removeAllViews();
		}

		if (this.filterBar != null) {
			this.filterBar.release();
			this.filterBar = null;
		}
	}


	protected void onRecordComplete() {
		runOnUiThread(new Runnable() {
			public void run() {

				Log.i("Test", "recordComplete - run");
				pendingStop = false;
				// Nothing happens unless finishRecording reports success. A missing file, or one
				// whose size check is 10 or less, leaves the progress bar and isGridVisible
				// untouched.
				if (videoRecorder.finishRecording(false)) {
					if (videoFile != null) {
						try {
							if ((videoFile.exists()) && (FileSizeUtil.getFileSize(videoFile.getPath(), 2) > 10)) {
								if (exportDirectly) {
									// Returns before the gallery opens, so the progress bar is not
									// reset and isGridVisible is not set on this path.
									deleteMediaByPath(videoFile.getPath());
									return;
								}
								Intent localIntent = new Intent(TemplateStickerRecordActivity.this, getGalleryClass());
								localIntent.putExtra("videopath", videoFile.getPath());
								localIntent.putExtra("video_ratio", aspectRatio);
								localIntent.putExtra("audio_path", audioPath);
								localIntent.putExtra("audio_start_ms", audioStartMs);
								localIntent.putExtra("audio_end_ms", audioEndMs);
								localIntent.putExtra("ShareVideoActivity", getResultClass().getName());
								// 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
								localIntent.setFlags(65536);
								progressView.setProcess(0);
								startActivity(localIntent);
								// Finishing after the launch keeps Back from returning to this
								// recorder.
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						progressView.setProcess(0);
					}
					isGridVisible = true;
				}
			}
		});
	}


	protected void animateTranslationY(final View view, final float from, final float to, int duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{from, to});
		animator.setDuration(duration);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a slide-out that starts at 0 and ends below it releases the bar. Slide-ins
				// and cancelled animations keep it.
				if (TemplateStickerRecordActivity.this.filterBar != null && to > 0 && from == 0.0f) {
					TemplateStickerRecordActivity.this.filterBar.release();
					TemplateStickerRecordActivity.this.filterBar = null;
					TemplateStickerRecordActivity.this.filterBarShown = false;
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.start();
	}

	/**
	 * Accepts null and already-recycled bitmaps without error.
	 */
	void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}


	@Override
	public void onStopped() {
		// Posted to messageHandler so the preview update does not run inside the encoder callback.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				updateCameraPreview();
			}
		});


	}

	/**
	 * cameraController.camera must already be open; every call rereads and writes back the full
	 * parameter set.
	 */
	public void setExposure(float paramFloat) {
		int fps;
		Camera.Parameters cameraParams = cameraController.camera.getParameters();
		fps = cameraParams.getMaxExposureCompensation();
		int min = cameraParams.getMinExposureCompensation();
		if (paramFloat >= 0.5f) {
			// Maps the 0..1 slider onto the camera's compensation range, with 0.5 meaning zero.
			// With a max of 12, 0.75 gives 12 * 0.5 = 6. The int cast truncates toward zero, so
			// 0.54 gives 0.96, which becomes 0.
			cameraParams.setExposureCompensation((int) (fps * ((paramFloat - 0.5f) * 2.0f)));
		} else {
			// Below 0.5 the slider scales the negative minimum instead. With a min of -12, 0.25
			// gives -12 * 0.5 = -6, and 0.0 gives the full -12.
			cameraParams.setExposureCompensation((int) (min * ((0.5f - paramFloat) * 2.0f)));
		}
		cameraController.camera.setParameters(cameraParams);
	}


	public void setWhiteBalance(String paramString) {
		Camera.Parameters cameraParams = this.cameraController.camera.getParameters();
		// paramString should come from the supported list. setParameters throws a RuntimeException
		// if the driver rejects the value.
		cameraParams.getSupportedWhiteBalance();
		cameraParams.setWhiteBalance(paramString);
		this.cameraController.camera.setParameters(cameraParams);

	}

	protected synchronized void resetFilter2() {
		Log.i("lucat", "resetFilter()");
		// synchronized only covers starting the thread. The chain is rebuilt off the UI thread,
		// and filterResetting clears 500 ms later. An interrupt leaves the flag set.
		new Thread(new Runnable() {
			@Override
			public void run() {

				Log.i("lucabug", "resetFilter()    1111111");
				refreshFilters();
				try {
					Thread.sleep(500);
					filterResetting = false;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private class BeautyToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!TemplateStickerRecordActivity.this.beautyEnabled) {
				TemplateStickerRecordActivity.this.beautyImage.setImageBitmap(TemplateStickerRecordActivity.this.beautyOnBitmap);
				TemplateStickerRecordActivity.this.beautyEnabled = true;
			} else {
				TemplateStickerRecordActivity.this.beautyImage.setImageBitmap(TemplateStickerRecordActivity.this.beautyCloseBitmap);
				TemplateStickerRecordActivity.this.beautyEnabled = false;
			}
			CameraSettings.setBeautyEnabled(beautyEnabled);
			refreshFilters();
		}

	}

	protected void refreshFilterIcon() {
		if (this.filterType == GPUFilterType.NOFILTER) {
			filterButton.setImageBitmap(filterBitmap2);
		} else {
			filterButton.setImageBitmap(filterBitmap);
		}
	}

	private class OpenPreviewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TemplateStickerRecordActivity.this, getPreviewClass());
			intent.putExtra("PreviewActivity", getGalleryClass().getName());
			intent.putExtra("ShareActivity", getShareClass().getName());
			TemplateStickerRecordActivity.this.startActivity(intent);
			TemplateStickerRecordActivity.this.finish();
		}
	}

	protected void startCountdown() {
		// The total length is countdownSeconds * 1000 ms with a tick every second.
		// autoFocusEnabled stays true from start() until onFinish.
		countdownTimer = new KeyBackHandler(this.countdownSeconds * 1000, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				TemplateStickerRecordActivity.this.messageView.setTextSize(24.5F);
				// Adding 1 makes the label show N..1 instead of N-1..0. With 2400 ms left, 2 + 1
				// shows "3".
				TemplateStickerRecordActivity.this.messageView.setMessage(String.valueOf(millisUntilFinished / 1000L + 1L));
				TemplateStickerRecordActivity.this.messageView.show();
			}

			@Override
			public void onFinish() {
				// With the torch on, the countdown ends by switching flash to torch and sending
				// the delayed message on a worker thread. Otherwise the on-screen light view
				// flashes and mirrorPreview is set.
				if (TemplateStickerRecordActivity.this.isTorchActive) {
					TemplateStickerRecordActivity.this.flashMode = "torch";
					TemplateStickerRecordActivity.this.cameraController.setFlashMode(TemplateStickerRecordActivity.this.flashMode);
					new Thread(TemplateStickerRecordActivity.this.delayedMessageTask).start();
				} else {
					TemplateStickerRecordActivity.this.lightView.setVisibility(View.VISIBLE);
					TemplateStickerRecordActivity.this.lightView.startFlash();
					mirrorPreview = true;
				}
				autoFocusEnabled = false;
			}
		};
		this.countdownTimer.start();
		autoFocusEnabled = true;
	}

	protected void lockCameraBorders() {
		if (this.findViewById(R.id.camera_border_container) != null) {
			this.findViewById(R.id.camera_border_container).setEnabled(false);
		}
		if (this.findViewById(R.id.camera_border) != null) {
			this.findViewById(R.id.camera_border).setEnabled(false);
		}
	}

	protected void lockCameraBorderContainer() {
		if (this.findViewById(R.id.camera_border_container) != null) {
			this.findViewById(R.id.camera_border_container).setEnabled(false);
		}
		if (this.findViewById(R.id.camera_border) != null) {
			this.findViewById(R.id.camera_border).setEnabled(false);
		}
	}

	/**
	 * cameraSwitchButton must already be bound here. enableRecordControls checks it for null; this
	 * method does not.
	 */
	protected void disableRecordControls() {
		if (this.findViewById(R.id.camera_border_container) != null) {
			this.findViewById(R.id.camera_border_container).setEnabled(false);
		}
		if (this.findViewById(R.id.camera_border) != null) {
			this.findViewById(R.id.camera_border).setEnabled(false);
		}
		if (this.findViewById(R.id.ly_switch) != null) {
			this.findViewById(R.id.ly_switch).setEnabled(false);
		}
		if (this.findViewById(R.id.ly_countdown) != null) {
			this.findViewById(R.id.ly_countdown).setEnabled(false);
		}
		if (this.findViewById(R.id.camera_select_photo) != null) {
			this.findViewById(R.id.camera_select_photo).setEnabled(false);
		}
		if (this.findViewById(R.id.img_select_music) != null) {
			this.findViewById(R.id.img_select_music).setEnabled(false);
		}
		this.cameraSwitchButton.setSelected(true);
	}

	/**
	 * true flips vertically and false mirrors horizontally. A new bitmap is returned and the
	 * source is left for the caller to recycle.
	 */
	public Bitmap flipBitmap(Bitmap source, boolean b) {
		Matrix matrix = new Matrix();
		if (b) {
			matrix.postScale(1, -1);
		} else {
			matrix.postScale(-1, 1);
		}
		Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

		return bmp;
	}

	protected void enableRecordControls() {
		if (this.findViewById(R.id.camera_border_container) != null) {
			this.findViewById(R.id.camera_border_container).setEnabled(true);
		}
		if (this.findViewById(R.id.camera_border) != null) {
			this.findViewById(R.id.camera_border).setEnabled(true);
		}
		if (this.findViewById(R.id.ly_switch) != null) {
			this.findViewById(R.id.ly_switch).setEnabled(true);
		}
		if (this.findViewById(R.id.ly_countdown) != null) {
			this.findViewById(R.id.ly_countdown).setEnabled(true);
		}
		if (this.findViewById(R.id.camera_select_photo) != null) {
			this.findViewById(R.id.camera_select_photo).setEnabled(true);
		}
		if (this.findViewById(R.id.img_select_music) != null) {
			this.findViewById(R.id.img_select_music).setEnabled(true);
		}

		if (this.cameraSwitchButton != null) {
			this.cameraSwitchButton.setSelected(false);
		}
	}

	protected void refreshFilters() {

		this.rebuildFilterChain(null);
	}

	/**
	 * Order is fixed: helper, selected filter, beauty, special, then sticker or overlay, then the
	 * extra filter last. Each call starts again from an empty list, so filters not re-added drop
	 * out. videoRecorder must be non-null.
	 */
	protected void rebuildFilterChain(GPUImageFilter paramGPUImageFilter) {
		filterList.clear();
		filterChain = new FilterGroup(filterList);
		if (this.filterGroup == null) {
			this.filterGroup = new GpuFilterHelper();
		}
		this.filterChain.addFilter(filterGroup);

		this.filterChain.addFilter(this.gpuFilter);

		if (beautyEnabled) {
			if (beautyFilter == null) {
				// The beauty filter is built once. Later changes to beautyLevel take effect only
				// if beautyFilter is set back to null. The int and float constructors are
				// different overloads.
				if (beautyLevel == 0) {
					beautyFilter = new GpuAdjustFilter(1);
				} else {
					beautyFilter = new GpuAdjustFilter(1.0f);
				}
			}
			this.filterChain.addFilter(beautyFilter);
		} else {
			beautyEnabled = false;
		}

		// The special filter is created lazily and reused across rebuilds while isCapturing2
		// holds.
		if (isCapturing2 && !disableSpecial) {
			if (this.specialFilter != null) {
				this.filterChain.addFilter(this.specialFilter);
			} else {
				this.specialFilter = new SpecialFilter();
				this.filterChain.addFilter(this.specialFilter);
			}
		}

		if (this.stickerFilter != null && stickerEnabled) {
			// When recording is enabled, the sticker runs alone. Otherwise it sits between the
			// side and secondary filters.
			if (recordEnabled) {
				this.filterChain.addFilter(this.stickerFilter);
			} else {
				this.filterChain.addFilter(this.sideFilter);
				this.filterChain.addFilter(this.stickerFilter);
				this.filterChain.addFilter(this.secondaryFilter);
			}
		} else if (this.overlayFilter != null && overlayEnabled) {

			// Side and secondary filters are added only at exactly 1.0 scale and only when both
			// exist.
			if (this.scaleFactor == 1.0F && this.secondaryFilter != null && this.sideFilter != null) {
				this.filterChain.addFilter(this.sideFilter);
				this.filterChain.addFilter(this.secondaryFilter);
			} else if (this.scaleFactor > 2.0F) {
			}
			// showOriginal alone decides whether the overlay is drawn on this branch.
			if (this.showOriginal) {
				this.filterChain.addFilter(this.overlayFilter);
			}
		}
		if (paramGPUImageFilter != null) {
			this.filterChain.addFilter(paramGPUImageFilter);
		}
		this.videoRecorder.setFilter(filterChain);
	}

	/**
	 * Returns null if the resource cannot be read or decoded.
	 */
	public Bitmap loadRawBitmap(int paramInt) {
		Bitmap bitmap = null;
		InputStream bmpIs;
		try {
			bmpIs = getApplicationContext().getResources().openRawResource(paramInt);
			bitmap = BitmapFactory.decodeStream(bmpIs);
			bmpIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	protected void showMessage(String message) {
		this.messageView.setTextSize(72.0F);
		this.messageView.setTimedMessage(message, 500, 1000);
		this.messageView.show();
	}

	protected void hideSystemUi() {
		// new Handler() binds to the calling thread's looper, so this must be called from a looper
		// thread. The 300 ms delay lets the window settle before the flags apply.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				View decorView = getWindow().getDecorView();
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LOW_PROFILE
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}, 300);
	}

	/**
	 * 对焦回调
	 */
	@Override
	public void onAutoFocus(MotionEvent motionEvent) {
		hideSystemUi();
		// While focus is locked, a tap fires the light flash instead of focusing.
		if (!isFocusUnlocked) {
			this.lightView.setVisibility(View.VISIBLE);
			this.lightView.startFlash();
			mirrorPreview = true;
		} else {
			Log.i("lucaf", "autoFocus");
			Log.i("lucaf", "isFocus:" + focusAt(new Point((int) motionEvent.getX(), (int) motionEvent.getY())));
			// A tap while the bar is pending slides it down by its height. The end of that
			// animation releases it.
			if (filterBar != null && barPending) {
				barPending = false;
				animateTranslationY(filterBar, 0, filterBarHeight, animDuration);
			}
		}
	}


	@Override
	public void onEncodingFinished(boolean success) {
		onRecordComplete();
	}


	public File saveBitmapToSdcard(String pPath, Bitmap pBitmap) {
		Log.e("LibStickerCamera", "保存图片");
		// Always writes under the fixed "/sdcard/" root and replaces any existing file. PNG is
		// lossless, so the 90 quality has no effect. Returns null when the write fails.
		File file = new File("/sdcard/", pPath);
		if (file.exists()) {
			file.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(file);
			pBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			Log.i("LibStickerCamera", "已经保存");
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return null;

	}

	public void saveImage(Bitmap bitmap) {
		try {
			BitmapSaver.saveBitmap(getOriginalImageName(), bitmap);
			// Success and failure report to messageHandler with different codes.
			messageHandler.sendEmptyMessage(25186);
		} catch (IOException e) {
			e.printStackTrace();
			messageHandler.sendEmptyMessage(24929);
		}
	}

	void setFlashScreen(boolean flash) {
		WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
		if (localLayoutParams != null) {
			if (flash) {
				// 1.0 forces full brightness. -1 hands brightness back to the user setting.
				localLayoutParams.screenBrightness = 1.0F;
				((ImageView) findViewById(R.id.img_lightflash)).setImageBitmap(this.flashBitmap);
			} else {
				localLayoutParams.screenBrightness = -1.0F;
			}
			getWindow().setAttributes(localLayoutParams);
		}
	}

	private class SceneModeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			Camera.Parameters cameraParams = cameraController.camera.getParameters();
			// Toggles between steadyphoto and auto. When getSceneMode() is null, nothing changes.
			if (cameraParams.getSceneMode() != null && !cameraParams.getSceneMode().equals("steadyphoto")) {
				cameraParams.setSceneMode("steadyphoto"); //防抖
				cameraController.camera.setParameters(cameraParams);
				sceneModeImage.setImageBitmap(sceneModeSteadyIcon);
				hdrImage.setImageBitmap(hdrCloseBitmap);
			} else if (cameraParams.getSceneMode() != null) {
				cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				cameraController.camera.setParameters(cameraParams);
				sceneModeImage.setImageBitmap(autoFlashIcon);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 does not check resultCode. If the resolver finds no path, the raw URI string
		// is used instead.
		if (requestCode == 1 && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				UriPathResolver uriHelper = new UriPathResolver(this);
				String path = uriHelper.getPath(uri);
				if (TextUtils.isEmpty(path)) {
					path = uri.toString();
				}
				if (musicSelectView != null && !TextUtils.isEmpty(path)) {
					ArrayList<String> localMusic = new ArrayList<>();
					localMusic.add(path);
					musicSelectView.setLocalSdMusicList(localMusic);
				}
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			musicTitle = data.getStringExtra("musicTitle");
			// A missing endTime arrives as 0, not the field's default of -1.
			onMusicSelected(data.getStringExtra("filePath"), data.getIntExtra("startTime", 0), data.getIntExtra("endTime", 0));
		}

		// super runs after handling so fragments still receive the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.img_select_music) {
			showMusicSelect();
		}
	}
}
