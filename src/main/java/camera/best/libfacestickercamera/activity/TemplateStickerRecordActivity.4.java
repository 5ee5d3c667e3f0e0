package camera.best.libfacestickercamera.activity;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.Border.BorderManager;
import camera.best.libfacestickercamera.Border.shape.BorderShapes;
import camera.best.libfacestickercamera.anim.FrameAnimator;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.camera.CameraSizeSelector;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.config.CameraSettings;
import camera.best.libfacestickercamera.util.StickerInitializer;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.widget.CustomChronometer;
import java.util.List;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;

public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two
		implements RectOnCamera.AutoFocusListener, View.OnClickListener, AudioEncoder.Callback2 {

	private int clampedSize = 0;
	private int gridOffsetX = 0;
	protected BorderManager borderStyle;
	private View gridLineLayout;
	private boolean faceTracking = false;
	private boolean isMirrored = false;
	String cameraParams;
	private String currentPhotoPath;
	private String frontMirrorSetting;
	private String pendingMode;
	private String galleryActivityName;

	private CameraLoader cameraController;
	protected GPUFilterType filterType;
	private boolean cameraReady;
	protected boolean filterBarShown = false;
	protected int countdownSeconds = 0;
	protected CustomChronometer chronometer;

	private double startTime = 0;

	private int beautyLevel = 0;
	private Bitmap previewBitmap;
	protected Camera.Size previewSize;
	private boolean isFlashing;
	private boolean beautyEnabled = true;
	private int previewWidth;
	private int previewHeight;
	protected int cameraRotation;
	private int screenWidth;
	private float aspectRatio = 16f / 9;
	private int offsetX = 0;
	private int offsetY = 0;
	private FrameLayout.LayoutParams containerParams;
	int halfValueWidth = 0;
	int trackWidth = 0;
	int trackOffset = 0;
	private SeekBar exposureSeekBar;
	private TextView exposureValueText;
	int exposureProgress = 20;
	private PopupWindow adjustPopup;
	private int displayRotation;
	private int maxExposure;
	private View adjustView;
	private int cameraDisplayId = 0;

	private FilterGroup filterChain = new FilterGroup(filterList);
	private boolean isProcessing = false;
	private boolean isCapturing2 = false;
	private int displayOrient = 0;
	private boolean halfFrame = false;
	private Matrix transformMatrix = new Matrix();

	View firstTabView, secondTabView, thirdTabView, fourthTabView,fifthTabView;
	private int borderIndex = 0;

	private BorderShapes.BorderShape borderShape;
	private ImageView borderTopAnimImage;
	private Bitmap focusLockOffIcon;

	private Runnable executeRunnable = new Runnable() {
		@Override
		public void run() {
			executor.execute(recordTask);
		}
	};
	private Bitmap flashOffIcon;
	private int frameCounter = 0;
	private Boolean flashOn = false;
	private ImageView iconView;
	private Animation hideAnimation,showAnimation;
	private AnimationSet panelAnimation;
	private View overlayView,panelView;



	/**
	 * Clamps clampedSize against screenWidth and writes the result back into clampedSize, then
	 * returns a height for the current border style. For clampedSize 720 and screenWidth 1080 the
	 * smaller is under 960, so 1080 is kept; with style 10 and type 1 the result is 1080 * 2 / 3 +
	 * 0.99, cast to 720. Styles not listed return the full size.
	 */
	private int computeBorderSize(int type) {

		int borderSize = clampedSize;
		int desiredSize = screenWidth;
		// Below 960 the larger of the two sizes is used, otherwise the smaller one.
		boolean needProportion = Math.min(borderSize, desiredSize) < 960;
		if(needProportion){
			if(borderSize <= desiredSize){
				borderSize = desiredSize;
			}
		}else{
			if(borderSize > desiredSize){
				borderSize = desiredSize;
			}
		}
		clampedSize = borderSize;
		float height=0;
		if (borderShape == BorderShapes.BorderShape.RECTANGLE) {
			switch (borderStyle.getType()) {
				case 1:
				case 2:
				case 8:
				case 9:
				case 11:
					height=borderSize/2f;
					break;
				case 4:
					height=borderSize/3.0f;
					break;
				case 6:
					height=borderSize/2;
					break;
				case 7:
					if (type == 1) {
						return borderSize;
					}
					height=borderSize/2f;
					break;
				case 10:
					if (type == 1) {
						height=(borderSize * 2f)/3;
					} else if (type == 2) {
						height=(borderSize * 1f)/3;
					} else {
						height=borderSize/2f;
					}
					break;
				default:
					return borderSize;
			}
			// Adding 0.99 before the int cast rounds up any fraction of at least 0.01: a
			// borderSize of 1081 with a third gives 360.33 + 0.99 = 361.32, so 361, while an exact
			// 360.0 stays 360. Case 6 halves with integer division, so the 0.99 adds nothing
			// there.
			height=height+0.99f;
		} else {
			// Unlike the rectangle branch, styles 1 and 11 here share a branch with 8 and 9, and
			// style 1 falls to the default and returns the full size.
			switch (borderStyle.getType()) {
				case 2:
					height=borderSize/2f;
					break;
				case 4:
					height=borderSize/3f;
					break;
				case 6:
					height=borderSize/2;
					break;
				case 7:
					if (type == 1) {
						return borderSize;
					}
					height=borderSize/2f;
					break;
				case 8:
				case 9:
				case 11:
					height=borderSize/2f;
					break;
				case 10:
					if (type == 1) {
						height=(borderSize * 2f)/3;
					} else if (type == 2) {
						height=(borderSize * 1f)/3;
					} else {
						height=borderSize/2f;
					}
					break;
				default:
					return borderSize;
			}
			height=height+0.99f;
		}
		return (int)height;
	}




	/**
	 * Sizes the shade views that hide the part of the preview outside aspectRatio, then places the
	 * grid lines at thirds of the area left inside. A 1080x2340 preview at 16:9 is narrower than
	 * 2340 / 1.78 = 1316, so offsetY = (2340 - 1080 * 1.78) / 2 = 210 and offsetX stays 0.
	 */
	private void layoutGuideViews() {
		boolean isWidescreen = (previewWidth >= previewHeight / aspectRatio);
		offsetX = 0;
		offsetY = 0;
		if (isWidescreen) {
			offsetX = (int) ((previewWidth - previewHeight / aspectRatio) / 2.0f);
			offsetX = Math.abs(offsetX);
		} else {
			offsetY = (int) ((previewHeight - previewWidth * aspectRatio) / 2.0f);
			offsetY = Math.abs(offsetY);
		}

		View leftShade = findViewById(R.id.left_shade);
		View rightShade = findViewById(R.id.right_shade);
		View topShade = findViewById(R.id.top_shade);
		View bottomShade = findViewById(R.id.bottom_shade);

		RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftShade.getLayoutParams();
		RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightShade.getLayoutParams();
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topShade.getLayoutParams();
		RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomShade.getLayoutParams();

		if (leftParams != null && rightParams != null && topParams != null && bottomParams != null) {
			leftParams.width = offsetX;
			rightParams.width = offsetX;
			topParams.height = offsetY;
			bottomParams.height = offsetY;
		}

		leftShade.setLayoutParams(leftParams);
		rightShade.setLayoutParams(rightParams);
		topShade.setLayoutParams(topParams);
		bottomShade.setLayoutParams(bottomParams);

		View gridHOne = findViewById(R.id.camera_grid_h_one);
		View gridHTwo = findViewById(R.id.camera_grid_h_two);
		View gridVOne = findViewById(R.id.camera_grid_v_one);
		View gridVTwo = findViewById(R.id.camera_grid_v_two);
		FrameLayout.LayoutParams gridHOneParams = (FrameLayout.LayoutParams) gridHOne.getLayoutParams();
		FrameLayout.LayoutParams gridHTwoParams = (FrameLayout.LayoutParams) gridHTwo.getLayoutParams();
		FrameLayout.LayoutParams gridVOneParams = (FrameLayout.LayoutParams) gridVOne.getLayoutParams();
		FrameLayout.LayoutParams gridVTwoParams = (FrameLayout.LayoutParams) gridVTwo.getLayoutParams();

		int gridHeight = previewHeight;
		// The first vertical line sits one third into the unshaded width, shifted by gridOffsetX:
		// 1080 wide with no side shades gives 360.
		int gridLeftMargin = (previewWidth - offsetX * 2) / 3 + gridOffsetX + offsetX;
		gridVOneParams.leftMargin = gridLeftMargin;
		gridVOneParams.height = gridHeight - offsetY * 2;
		gridVOneParams.topMargin = offsetY;
		gridVTwoParams.leftMargin = (previewWidth - offsetX * 2) / 3 * 2 + gridOffsetX + offsetX;
		gridVTwoParams.height = gridHeight - offsetY * 2;
		gridVTwoParams.topMargin = offsetY;
		gridHOneParams.topMargin = (gridHeight - offsetY * 2) / 3 + offsetY;
		// The screen-minus-preview half centres the horizontal lines on the screen when the
		// preview is narrower than the screen.
		gridHOneParams.leftMargin = (ScreenUtils.getScreenWidth(this) - previewWidth) / 2 + offsetX;
		gridHOneParams.rightMargin = (ScreenUtils.getScreenWidth(this) - previewWidth) / 2 + offsetX;
		gridHTwoParams.topMargin = (gridHeight - offsetY * 2) / 3 * 2 + offsetY;
		gridHTwoParams.leftMargin = (ScreenUtils.getScreenWidth(this) - previewWidth) / 2 + offsetX;
		gridHTwoParams.rightMargin = (ScreenUtils.getScreenWidth(this) - previewWidth) / 2 + offsetX;

		findViewById(R.id.camera_grid_h_one).setLayoutParams(gridHOneParams);
		findViewById(R.id.camera_grid_h_two).setLayoutParams(gridHTwoParams);
		findViewById(R.id.camera_grid_v_one).setLayoutParams(gridVOneParams);
		findViewById(R.id.camera_grid_v_two).setLayoutParams(gridVTwoParams);
		gridLineLayout = findViewById(R.id.grid_line_layout);
	}

	private void enableBorderViews() {
		if (findViewById(R.id.camera_border_container) != null) {
			findViewById(R.id.camera_border_container).setEnabled(true);
		}
		if (findViewById(R.id.camera_border) != null) {
			findViewById(R.id.camera_border).setEnabled(true);
		}
	}

	private void restoreBorderViews() {
		if (findViewById(R.id.camera_border_container) != null) {
			findViewById(R.id.camera_border_container).setEnabled(true);
		}
		if (findViewById(R.id.camera_border) != null) {
			findViewById(R.id.camera_border).setEnabled(true);
		}
	}


	/**
	 * Toggles between the "hdr" and "auto" scene modes. A camera that reports no scene mode is
	 * left unchanged.
	 */
	private class HdrClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Camera.Parameters parameters = cameraController.camera.getParameters();

			if (parameters.getSceneMode() != null && !parameters.getSceneMode().equals("hdr")) {
				hdrImage.setImageBitmap(flashOffIcon);
				sceneModeImage.setImageBitmap(autoFlashIcon);
				parameters.setSceneMode("hdr");
				cameraController.camera.setParameters(parameters);
			} else if (parameters.getSceneMode() != null) {
				hdrImage.setImageBitmap(hdrCloseBitmap);
				parameters.setSceneMode("auto");
				cameraController.camera.setParameters(parameters);
			}
		}
	}


	private Paint createWhitePaint() {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(10);
		return paint;
	}


	/**
	 * Loads the bottom and animated top frame images from assets. Number 3, frame 2 with a square
	 * border reads "sticker_frame/frame_ani/s/frame_03.png" and "frame_03_2.png". The "0" is fixed
	 * text, so number 12 reads "frame_012".
	 */
	private void setFrameBitmap(int number ,int frameNumber) {
		Log.i("stickerpic","setFrameViewBackground   indexType:"+number+"   index:"+frameNumber);
		String type="r";
		if(borderShape == BorderShapes.BorderShape.SQUARE){
			type="s";
		}
		Bitmap bitmap_top=null;
		Bitmap bitmap_bottom = StickerInitializer.loadBitmap(getApplicationContext().getResources(), "sticker_frame/frame_ani/"+type+"/frame_0" + number +".png");
		bitmap_top = StickerInitializer.loadBitmap(getApplicationContext().getResources(), "sticker_frame/frame_ani/"+type+"/frame_0" + number +"_"+frameNumber  + ".png");
		if(bitmap_top  != null) {
			Log.i("stickerpic","bitmap_top  :"+bitmap_top .getByteCount()+"  w:"+bitmap_top.getWidth());
		}
		// If the top image is missing, nothing is changed and no animation starts.
		if ( bitmap_top != null && !bitmap_top.isRecycled()) {
			Log.i("stickerpic","imageView != null && bitmap_top != null && !bitmap_top.isRecycled()");
			if(borderTopAnimImage != null) {
				borderTopAnimImage.setImageBitmap(null);
			}


			borderTopAnimImage.setImageBitmap(bitmap_top);

			// The bottom image is set only for the first frame, numbers 0 and 1.
			if(frameNumber <= 1) {
				iconView.setImageBitmap(bitmap_bottom);
			}

			FrameAnimator.animate(borderTopAnimImage);
		}
	}


	/**
	 * Unmapped filter types show as "Original", and several labels differ from their enum names.
	 */
	private String filterDisplayName(GPUFilterType gPUFilterType) {
		switch (gPUFilterType) {
			case ALSA:
				return "Judy";
			case BETTY:
				return "Betty";
			case GARBO:
				return "Garbo";
			case HEPBURN:
				return "Hepburn";
			case INGRID:
				return "Ingrid";
			case LILIANE:
				return "Marlene";
			case MIHO:
				return "Joan";
			case MONROE:
				return "Monroe";
			case SHIRLEY:
				return "Shirley";
			case SOPHIA:
				return "Sophia";
			case SURI:
				return "Grace";
			case TAYLOR:
				return "Taylor";
			case VIVIEN:
				return "Vivien";
            case AUDREY:
                return "Audrey";
            case CLARENDON:
                return "Clarendon";
            case DOGPATCH:
                return "Dogpatch";
			default:
				return "Original";
		}
	}

	/**
	 * Clears the selection on all five tabs, then selects the given one. Passing null leaves every
	 * tab unselected.
	 */
	private void selectTabView(View view) {
		if (this.firstTabView != null) {
			this.firstTabView.setSelected(false);
		}
		if (this.secondTabView != null) {
			this.secondTabView.setSelected(false);
		}
		if (this.thirdTabView != null) {
			this.thirdTabView.setSelected(false);
		}
		if (this.fourthTabView != null) {
			this.fourthTabView.setSelected(false);
		}
		if (this.fifthTabView != null) {
			this.fifthTabView.setSelected(false);
		}
		if (view != null) {
			view.setSelected(true);
		}
	}


	private void closeActivity() {
		finish();
	}



	/**
	 * Keeps a flattened copy of the camera parameters taken before any adjustment. The adjust view
	 * is inflated once and reused, while a new popup is created each time. The popup is
	 * cameraRotation pixels high and shown at twice that offset below the top of
	 * bottom_tool_parent.
	 */
	private void showCameraAdjustPopup() {
		findViewById(R.id.camera_adjust_img_ly).setVisibility(View.INVISIBLE);
		Camera.Parameters tempParams = this.cameraController.camera.getParameters();
		this.cameraParams = tempParams.flatten();
		int bottom = (int) (findViewById(R.id.topbar).getHeight()/2);
		if (this.adjustView == null) {
			this.adjustView = LayoutInflater.from(this).inflate(R.layout.view_camera_adjust, null);
		}
		setupWhiteBalanceOptions(this.adjustView);
		hideIsoLayout(this.adjustView);
		initExposureSeekBar(this.adjustView);
		this.adjustPopup = new PopupWindow(this.adjustView, -1, this.cameraRotation, true);
		this.adjustPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		this.adjustPopup.setFocusable(true);
		ColorDrawable tempColor = new ColorDrawable(Color.parseColor("#99242525"));
		this.adjustPopup.setBackgroundDrawable(tempColor);
		this.adjustPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
		this.adjustPopup.showAtLocation(findViewById(R.id.bottom_tool_parent), Gravity.TOP, 0, this.cameraRotation * 2);
	}


	private void loadSettings() {
		// All four values come from the "setting" preference group, each key read into the field
		// beside it.
		this.currentPhotoPath = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "shutter_sound");
		this.frontMirrorSetting = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "frontmirror");
		this.pendingMode = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "time_stamp");
		this.galleryActivityName = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "time_format");
	}

	@TargetApi(11)
	private void showControlPanel() {
		this.panelView.setVisibility(View.VISIBLE);
		this.panelView.startAnimation(this.panelAnimation);
		this.overlayView.startAnimation(this.showAnimation);
		this.panelView.setVisibility(View.GONE);
	}

	@TargetApi(11)
	private void hideControlPanel() {
		this.overlayView.startAnimation(this.hideAnimation);
		this.panelView.setVisibility(View.GONE);
	}


	/**
	 * Returns null when there is no controller or camera, or when reading the sizes or choosing
	 * one throws, so callers must handle a null size.
	 */
	private Camera.Size findPreviewSize(int requestedSize) {
		if (this.cameraController != null) {
			Camera camera = this.cameraController.camera;
			if (camera != null) {
				try {
					List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
					return CameraSizeSelector.getInstance().getVideoSize(sizes, requestedSize);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	// Reads the saved camera settings into the fields.
	private void loadCameraSettings() {
		this.filterBarShown = false;
		this.filterType = CameraSettings.getFilterType();
		this.isMirrored = CameraSettings.isMirrored();
		this.aspectRatio = CameraSettings.getAspectRatio();
		this.borderIndex = CameraSettings.getBorderIndex();
		this.countdownSeconds = CameraSettings.getCountdownSeconds();
		this.beautyEnabled = CameraSettings.isBeautyEnabled();
	}

	/**
	 * Returns the device's total memory in bytes, or -1 below API 16, where totalMem is not
	 * available, or if the query throws.
	 */
	private long getTotalMemory(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
				long delta = memInfo.totalMem;

				Log.i("stickercam", "memInfo.totalMem:"+memInfo.totalMem);
				return delta;
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	private void updatePreviewSize() {
		// The preview height is passed as the requested size.
		this.previewSize = findPreviewSize(this.previewHeight);
	}

	private void exitActivity() {
		finish();
	}


	private void startRecordTimer() {
		this.chronometer = (CustomChronometer) findViewById(R.id.chronometer);
		// Setting the base to elapsedRealtime makes the chronometer count from zero, and time in
		// deep sleep is still counted.
		this.chronometer.setBase(SystemClock.elapsedRealtime());
	}

	private void initExposureSeekBar(View view) {
		//曝光值选择条
		this.exposureSeekBar = (SeekBar) view.findViewById(R.id.camera_adjust_seekbar);
		int padding = ScreenUtils.dip2px(this.getApplicationContext(), 20.0f);
		// Label height is five thirty-sixths of cameraRotation, so 360 gives 50.
		int tab_top = (int) (this.cameraRotation / 3.0f / 12.0f * 5);
		this.exposureValueText = (TextView) view.findViewById(R.id.num_tv);
		// Runs only the first time, so the label size and the camera's exposure range are read
		// once and kept for later openings of the popup.
		if (this.containerParams == null) {
			this.containerParams = (FrameLayout.LayoutParams) this.exposureValueText.getLayoutParams();
			this.containerParams.height = tab_top;
			this.containerParams.topMargin = 0;
			int fontSize = ScreenUtils.px2dip(this.getApplication(), tab_top);
			this.exposureValueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize / 5f * 3);
			this.halfValueWidth = this.containerParams.width / 2;
			this.maxExposure = this.cameraController.camera.getParameters().getMaxExposureCompensation();
			this.displayRotation = this.cameraController.camera.getParameters().getMinExposureCompensation();
		}
		this.exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TemplateStickerRecordActivity.this.exposureProgress = TemplateStickerRecordActivity.this.exposureSeekBar.getProgress();
				float progressScale = TemplateStickerRecordActivity.this.exposureProgress / 100f;
				TemplateStickerRecordActivity.this.setExposure(progressScale);
				TemplateStickerRecordActivity.this.containerParams = (FrameLayout.LayoutParams) TemplateStickerRecordActivity.this.exposureValueText.getLayoutParams();
				// Centres the value label over the thumb. The thumb travels trackWidth minus the
				// padding on both sides, and halfValueWidth is subtracted so the label's middle,
				// not its left edge, sits at that point.
				TemplateStickerRecordActivity.this.containerParams.leftMargin = (int) (progressScale * (TemplateStickerRecordActivity.this.trackWidth - padding * 2) + TemplateStickerRecordActivity.this.trackOffset + padding - TemplateStickerRecordActivity.this.halfValueWidth);
				TemplateStickerRecordActivity.this.exposureValueText.setLayoutParams(TemplateStickerRecordActivity.this.containerParams);
				if (TemplateStickerRecordActivity.this.exposureProgress >= 50) {
					// Progress 50 is zero compensation. Above it the value scales up to
					// maxExposure and below it down to displayRotation, which holds the minimum
					// compensation: progress 75 with a maximum of 12 shows 6, and progress 25 with
					// a minimum of -12 shows -6.
					TemplateStickerRecordActivity.this.exposureValueText.setText("" + (int) ((TemplateStickerRecordActivity.this.exposureProgress - 50) / 50f * TemplateStickerRecordActivity.this.maxExposure));
				} else {
					TemplateStickerRecordActivity.this.exposureValueText.setText("" + (-(int) ((TemplateStickerRecordActivity.this.exposureProgress - 50) / 50f * TemplateStickerRecordActivity.this.displayRotation)));
				}
			}
		});
		if (this.cameraDisplayId != 0) {
			this.exposureSeekBar.setProgress(this.cameraDisplayId);
			if (this.cameraDisplayId >= 0) {
				// Maps a stored compensation value back to a progress position: 6 with a maximum
				// of 12 gives 6 / 12 * 50 + 50 = 75.
				this.exposureSeekBar.setProgress((int) (this.cameraDisplayId / ((this.maxExposure) * 1f) * 50 + 50));
				this.exposureValueText.setText("" + this.cameraDisplayId);
			}
		}
	}

	private void hideIsoLayout(View view) {
		view.findViewById(R.id.camera_iso_layout).setVisibility(View.GONE);
	}

}
