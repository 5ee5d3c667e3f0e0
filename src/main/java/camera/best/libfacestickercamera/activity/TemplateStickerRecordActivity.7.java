package camera.best.libfacestickercamera.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import camera.best.libfacestickercamera.Border.BorderManager;
import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.config.CameraSettings;
import camera.best.libfacestickercamera.config.KeyBackHandler;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.camera.LoopAudioPlayer;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.render.ImageRenderer;
import camera.best.libfacestickercamera.sticker.StickerInitializer;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.circleProgress.CircleTimer;
import camera.best.libfacestickercamera.view.countdowntimer.CountDownTimerView;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar2;

import org.ixvoro.image.ToastUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.adjust.GpuAdjustFilter;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * Base screen for sticker recording. It handles camera setup, focus callbacks, clicks, audio
 * encoder callbacks and back navigation.
 */
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two
        implements RectOnCamera.AutoFocusListener, View.OnClickListener, AudioEncoder.Callback2 {

    private FrameLayout.LayoutParams containerParams;
    protected FrameLayout filterContainer;
    private CountDownTimerView countDownView;
    private KeyBackHandler countdownTimer;
    public boolean cameraEnabled = true;
    private String audioPath;
    private String musicTitle;
    private View flashButton;
    private View flashButton2;

    private LoopAudioPlayer recordingSession;
    private boolean useFilterOverlay;
    private Uri outputUri;
    private CameraLoader cameraController;
    private GLSurfaceView glSurfaceView;


    private boolean cameraReady;
    private ImageView iconView;

    protected Bitmap cachedBitmap;
    private Bitmap previewBitmap;
    private Runnable executeRunnable = new Runnable() {

        @Override
        public void run() {
            executor.execute(recordTask);
        }
    };
    private com.facepp.library.util.a_2 faceTracker;
    private MusicSelectView musicSelectView;
    private CircleTimer circleTimer;
    protected List<GPUFilterType> filterTypes = new ArrayList<>();
    protected List<Boolean> filterFlags = new ArrayList<>();
    private RectOnCamera rectOnCamera;
    private boolean cameraActive = false;

    protected List<byte[]> frameBuffers = new ArrayList<>();
    private FilterBar2 filterBar;
    protected boolean filterBarShown = false;

    private int displayRotation;
    private boolean destroyed = false;

    private SeekBar exposureSeekBar;
    private TextView exposureValueText;
    private boolean autoFocusEnabled = false;
    private long totalMemory;
    private boolean enoughMemory = true;
    public static boolean activityPaused;

    private int beautyLevel = 0;
    private boolean beautyDisabled = false;
    private boolean isOppoR9m = false;
    private boolean isApi18Plus = false;

    private boolean filterApplied = false;
    private boolean faceTracking = false;
    private String pendingPath = null;
    private int audioEndMs = -1;


    /**
     * Sets up device-tier flags, views, focus listener and intent mode before the camera helper
     * and record timer start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        hideSystemUi();
        setContentView(R.layout.activity_stickercamera);


        useFilterOverlay = true;
        cameraReady = true;


        // Memory tiers are decimal byte counts. Strictly above 2,000,000,000 is the high tier, and
        // exactly that value falls into the low tier.
        totalMemory = getTotalMemory(TemplateStickerRecordActivity.this);
        if (getTotalMemory(TemplateStickerRecordActivity.this) > 2000000000L) {   //20亿 2GB
            beautyLevel = 0;
            beautyDisabled = true;
            Log.i("korim", "高配");
        } else {
            beautyLevel = 1;
            Log.i("korim", "低配" + " :" + totalMemory);
            // Below 1,000,000,000 bytes the device is also marked as short of memory.
            if (totalMemory < 1000000000L) { // 1GB
                enoughMemory = false;
            }

        }


        String phoneModel = Build.MODEL;
        if (phoneModel != null) {
            Log.i("korir", "android.os.Build.MODEL:" + phoneModel);
            // This one named model clears beautyDisabled, so ly_beauty is not shown for it
            // whatever its memory.
            if ("OPPO R9m".equals(phoneModel)) {
                isOppoR9m = true;
                beautyDisabled = false;

            }
        }
        if (Build.VERSION.SDK_INT >= 18) {
            isApi18Plus = true;
        }
        // A true flag, set only on the high-memory tier, is what makes ly_beauty visible.
        if (beautyDisabled) {
            findViewById(R.id.ly_beauty).setVisibility(View.VISIBLE);
        }

        StickerInitializer.init(getApplicationContext());
        Log.i("LibStickerCamera", "屏幕宽：" + ScreenUtils.getScreenWidth(this) + " 屏幕高:" + ScreenUtils.getScreenHeight(this));
        try {

            initViews();

        } catch (IOException e) {
            e.printStackTrace();
        }
        rectOnCamera = findViewById(R.id.rectOnCamera);
        rectOnCamera.setIAutoFocus(this);// 设置对焦监听

        // Without the stored "islock" value, onRecordFinished() runs. Once the value exists, the
        // camera is marked disabled instead.
        if (PreferenceHelper.getPreference(this, "camera_sticker", "islock") == null) {
            onRecordFinished();
        } else {
            cameraEnabled = false;
        }
        faceTracker = new com.facepp.library.util.a_2(this);
        Log.i("kori", "getIntent().getAction():" + getIntent().getAction());
        // Only an image-capture intent sets filterApplied. An intent with no action, or any other
        // action, clears it.
        if (getIntent().getAction() != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                filterApplied = true;
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // outputUri stays null when the caller sent no extras.
                    outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                }
            } else {
                filterApplied = false;
            }
        } else {
            filterApplied = false;
        }

        initCameraHelper();
        startRecordTimer();
    }

    @Override
    protected void onDestroy() {
        Log.i("korio", "onDestroy");
        // The flag is static and outlives this instance, so it is cleared before teardown.
        activityPaused = false;
        removeMusicView();
        recycleBitmapLists();
        if (recordingSession != null) {
            recordingSession.release();
        }
        hideFilterBar();
        recycleBitmaps();
        setFlashScreen(false);
        destroyed = true;
        if (circleTimer != null) {
            circleTimer.setCircleTimerOver(null);
            circleTimer.stop();
        }
        if (countDownView != null) {

            countDownView.setFinishLintener(null);

        }
        // Clearing listeners keeps views from calling back into a destroyed activity.
        if (flashButton != null) {
            flashButton.setOnClickListener(null);
        }

        if (flashButton2 != null) {
            flashButton2.setOnClickListener(null);
        }

        if (glSurfaceView != null) {
            glSurfaceView.setOnTouchListener(null);
        }
        if (iconView != null) {
            iconView.setOnClickListener(null);
        }
        super.onDestroy();

    }


    /**
     * Back closes the innermost open layer first: filter bar, then music picker, then the screen
     * itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The container is emptied before dispose(), and the field is nulled so a second back
            // press moves to the next layer.
            if (filterBar != null) {
                filterContainer.removeAllViews();
                filterBar.dispose();
                filterBar = null;
                filterBarShown = false;
                return true;
            }
            if (musicSelectView != null) {
                removeMusicView();
                return true;
            }

            // With autofocus disabled, back always leaves the screen.
            if (!autoFocusEnabled) {

                exitRecording();

                return true;
            }

            // A running countdown is cancelled, and the key then goes to the superclass instead of
            // being consumed.
            if (countdownTimer != null) {

                countdownTimer.cancel();
            } else {
                exitRecording();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    private class HdrClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Camera.Parameters parameters = cameraController.camera.getParameters();
            // Toggles between HDR and auto scene mode. When the camera reports no scene mode,
            // neither branch changes anything.
            if (parameters.getSceneMode() != null && !parameters.getSceneMode().equals(Camera.Parameters.SCENE_MODE_HDR)) {
                hdrImage.setImageBitmap(flashOffIcon);
                sceneModeImage.setImageBitmap(autoFlashIcon);
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
                cameraController.camera.setParameters(parameters);
            } else {
                if (parameters.getSceneMode() != null) {
                    hdrImage.setImageBitmap(hdrCloseBitmap);
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    cameraController.camera.setParameters(parameters);
                }
            }


        }
    }

    private class PanelToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (gridLineLayout.getVisibility() == View.INVISIBLE) {
                gridLineLayout.setVisibility(View.VISIBLE);
                gridlineImage.setImageBitmap(gridlineBitmap);
            } else {
                gridLineLayout.setVisibility(View.INVISIBLE);
                gridlineImage.setImageBitmap(gridlineCloseBitmap);
            }


        }
    }


    private class BeautyToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (!beautyEnabled) {
                beautyImage.setImageBitmap(beautyOnBitmap);
                beautyEnabled = true;
            } else {
                beautyImage.setImageBitmap(beautyCloseBitmap);
                beautyEnabled = false;
            }
            // The choice is persisted before refreshFilters so the rebuilt filters read the new
            // value.
            CameraSettings.setBeautyEnabled(beautyEnabled);
            refreshFilters();

        }
    }

    private class FilterToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (isCapturing2) {
                toggleView.setImageBitmap(filterOffBitmap);
                isCapturing2 = false;
            } else {
                toggleView.setImageBitmap(filterOnBitmap);
                isCapturing2 = true;
            }
            CameraSettings.setFilterEnabled(isCapturing2);
            // The filter reset is skipped while disableSpecial is set. Only the icon and the
            // stored setting change then.
            if (!disableSpecial) {
                resetFilter2();
            }

        }
    }


    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            exitRecording();
        }
    }


    private class CaptureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            onCaptureClicked();
        }
    }


    /**
     * Releases the camera and per-session buffers, filter lists and cached bitmap. onResume
     * rebuilds them.
     */
    @Override
    protected void onPause() {
        Log.i("korio", "onPause");
        // A capture still in progress is completed here, because the camera is released right
        // after.
        if (isTakingPicture) {

            takePicture(true);

        }


        if (cameraController != null) {
            cameraController.release();
        }
        cameraActive = false;

        if (circleTimer != null) {
            circleTimer.stop();
        }
        if (frameBuffers != null) {
            frameBuffers.clear();
        }
        if (filterTypes != null) {
            filterTypes.clear();
        }
        if (filterFlags != null) {
            filterFlags.clear();
        }

        // The bitmap is recycled at most once, then dropped so later code sees null.
        if (cachedBitmap != null) {
            if (!cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
            cachedBitmap = null;
        }
        // The flag is static, so every instance sees it. onDestroy resets it to false.
        activityPaused = true;
        if (musicSelectView != null) {
            musicSelectView.pausePlayback();
        }
        super.onPause();
    }


    /**
     * Reopens the camera and restores preview, focus, filter and rotation state. Any failure to
     * open closes the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("korio", "onResume");
        onCameraReleased();
        initSettings();
        borderStyle = new BorderManager();
        borderStyle.setLayout(ScreenUtils.getScreenWidth(getApplicationContext()),
                ScreenUtils.getScreenWidth(getApplicationContext()), BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE);
        Log.i("koriv", "onResume");
        Log.i("LibStickerCamera", "camera resume total1:" + Runtime.getRuntime().totalMemory());
        // Without a controller the camera cannot start, so the screen closes before any camera
        // call.
        if (cameraController == null) {
            closeActivity();
            return;
        }

        loadSettings();
        // Camera 1 is used only when multi-camera is enabled and more than one camera exists.
        // Otherwise camera 0 is used.
        if (CameraSettings.isMultiCameraEnabled() && cameraProvider.getCameraCount() > 1) {
            useDualCamera = true;
            cameraController.setCameraId(1);
        } else {
            useDualCamera = false;
            cameraController.setCameraId(0);
        }
        Camera.Parameters cameraParameters = null;
        try {
            // The scale type and preview size must be set before start(), because start() takes
            // previewWidth and previewHeight from them.
            imageRenderer.setScaleType(ImageRenderer.ScaleType.CENTER_CROP);
            updatePreviewSize();
            updatePreviewLayout();
            cameraController.start(previewWidth, previewHeight);


            if (cameraController.camera != null) {
                // A front camera uses the complement of the display orientation (90 gives 270),
                // while a back camera uses it unchanged.
                previewRotation = 360 - cameraController.displayOrientation;
                if (!cameraController.isFrontCamera()) {
                    previewRotation = cameraController.displayOrientation;
                }
                cameraParameters = cameraController.camera.getParameters();

                cameraPreviewHeight = cameraController.camera.getParameters().getPreviewSize().height;
                cameraPreviewWidth = cameraController.camera.getParameters().getPreviewSize().width;
                List<String> focusList = cameraParameters.getSupportedFocusModes();
                if (focusList != null) {
                    // 支持两种及以上的对焦模式
                    hasAutoFocus = focusList.size() != 1;
                    focusList.clear();
                } else {
                    hasAutoFocus = false;
                }


                // A button is hidden only when the camera reports a scene-mode list that lacks its
                // mode. A null list leaves it visible unless sceneModeEnabled is false.
                if (cameraParameters.getSupportedSceneModes() != null && !cameraParameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
                    findViewById(R.id.ly_steadyphoto).setVisibility(View.GONE);
                }

                if (cameraParameters.getSupportedSceneModes() != null && !cameraParameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_HDR)) {
                    findViewById(R.id.ly_hdr).setVisibility(View.GONE);
                }
                if (!sceneModeEnabled) {
                    findViewById(R.id.ly_steadyphoto).setVisibility(View.GONE);
                    findViewById(R.id.ly_hdr).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.e("LibStickerCamera", e.getMessage());
            closeActivity();
            return;
        }
        // Parameters stay null when start() opened no camera. This is treated as a missing
        // permission, and the screen exits.
        if (cameraParameters == null) {
            ToastUtils.showToastRes(this, R.string.prompt_camera_permission, Toast.LENGTH_LONG);
            exitActivity();
            return;
        }

        recording = false;
        burstCount = 1;
        borderPage = 0;


        // Re-reads the stored filter toggle so the icon and isCapturing2 match it after every
        // resume.
        if (CameraSettings.isFilterEnabled()) {
            toggleView.setImageBitmap(filterOnBitmap);
            isCapturing2 = true;
            CameraSettings.setFilterEnabled(true);
        } else {
            toggleView.setImageBitmap(filterOffBitmap);
            isCapturing2 = false;
            CameraSettings.setFilterEnabled(false);
        }
        //设置触摸对焦锁定按钮
        if (CameraSettings.isAutoFocusEnabled()) {
            isFocusUnlocked = false;
            isFocusLocked = true;
            CameraSettings.setAutoFocusEnabled(true);
            focusLockImage.setImageBitmap(previewBitmap);
            Camera.Parameters focusParameters = cameraController.camera.getParameters();
            List<String> supportedFocusModes = focusParameters.getSupportedFocusModes();

            // Prefers continuous picture focus, then continuous video, then plain auto. If none is
            // supported, the mode is left as it was.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            cameraController.camera.setParameters(focusParameters);
            // Ends any autofocus still running from before, so the mode just set takes effect.
            cameraController.camera.cancelAutoFocus();
        } else {
            isFocusUnlocked = true;
            isFocusLocked = false;
            focusLockImage.setImageBitmap(focusLockOffIcon);
        }
        updateFlashButton();
        // Waits for readiness only when the camera is not already marked active. onPause always
        // clears that mark.
        if (!cameraActive) {
            waitUntilReady();
        }
        // currentFilterIndex is the filter's position in this list. A filterType missing from it
        // leaves the index unchanged and shows no name.
        if (filterType != null) {

            //显示滤镜的名字
            GPUFilterType[] filterList = new GPUFilterType[]{
                    GPUFilterType.NOFILTER, GPUFilterType.SURI, GPUFilterType.TAYLOR, GPUFilterType.MONROE,
                    GPUFilterType.SHIRLEY, GPUFilterType.HEPBURN, GPUFilterType.LILIANE,
                    GPUFilterType.ALSA, GPUFilterType.GARBO, GPUFilterType.INGRID, GPUFilterType.MIHO, GPUFilterType.BETTY,
                    GPUFilterType.SOPHIA, GPUFilterType.CLARENDON, GPUFilterType.DOGPATCH
            };
            int index = 0;
            for (GPUFilterType aFilterList : filterList) {
                if (aFilterList == filterType) {
                    showMessage(filterDisplayName(aFilterList));
                    currentFilterIndex = index;
                    break;
                }
                index++;
            }


        } else {
            // A missing filter type falls back to no filter, and its name is still shown.
            filterType = GPUFilterType.NOFILTER;
            showMessage(filterDisplayName(filterType));
        }
        // Level 0 uses the int constructor and other levels use the float one. These are separate
        // overloads.
        if (beautyEnabled) {
            if (beautyLevel == 0) {
                beautyFilter = new GpuAdjustFilter(1);

            } else {
                beautyFilter = new GpuAdjustFilter(1.00f);
            }


        }

        gpuFilter = GpuFilterApplier.createFilter(getApplicationContext(), filterType);

        layoutGuideViews();


        // The stored last filter is cleared once the current filter has been built from
        // filterType.
        CameraSettings.setLastFilter(null);

        enableBorderViews();
        glSurfaceView.setVisibility(View.VISIBLE);
        capturedBitmap = null;
        cameraAspectOffset = CameraSettings.getAspectOffset();
        // Only the front camera turns on the screen flash. onDestroy always turns it off.
        if (cameraController.isFrontCamera()) {
            setFlashScreen(true);
        }

        findViewById(R.id.camera_shutter).setEnabled(true);
        Camera.Parameters p = cameraController.camera.getParameters();

        // With a single camera only camera 0's info is read. Otherwise ids 1 and 0 fill the front
        // and back info.
        if (Camera.getNumberOfCameras() < 2) {//判断手机是单摄还是双摄
            singleCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, singleCameraInfo);
            singleCameraMode = true;
        } else {
            frontCameraInfo = new Camera.CameraInfo();
            backCameraInfo = new Camera.CameraInfo();

            Camera.getCameraInfo(1, frontCameraInfo);
            Camera.getCameraInfo(0, backCameraInfo);

        }
        int cameraPreviewW = p.getPreviewSize().width;
        int cameraPreviewH = p.getPreviewSize().height;
        int cameraPictureW = p.getPictureSize().width;
        int cameraPictureH = p.getPictureSize().height;
        Log.i("kori", "getPreviewSize  cameraPreviewW:" + cameraPreviewW + "  cameraPreviewH:" + cameraPreviewH);
        Log.i("kori", "getPictureSize  cameraPictureW:" + cameraPictureW + "  cameraPictureH:" + cameraPictureH);
        int rotateNum;
        // Without single-camera info or back-camera info the rotation falls back to 0.
        if (singleCameraMode) {
            rotateNum = singleCameraInfo.orientation;
        } else if (backCameraInfo != null) {
            rotateNum = backCameraInfo.orientation;
        } else {
            rotateNum = 0;
        }
        // Folds the sensor orientation into 0..360 before the 270 test; for example 450 becomes 90
        // and -90 becomes 270.
        if (rotateNum >= 360) {
            rotateNum = rotateNum % 360;
        } else if (rotateNum <= 0) {
            rotateNum = rotateNum % 360 + 360;
        }
        Log.i("korio", "rotateNum:" + rotateNum);
        if (rotateNum == 270) {
            isBackRotate270 = true;
        } else {
            isBackRotate270 = false;
        }

        Log.i("korio", "isBackRotate270:" + isBackRotate270);
        applyPreviewRotation();

        if (PreferenceHelper.getPreference(this, "camera_sticker", "isFirst_prompt") == null && isApi18Plus) {
            // The flag is written before the prompt appears, so the prompt shows at most once even
            // if this resume is cut short. It also never shows below API 18.
            PreferenceHelper.setPreference(getApplicationContext(), "camera_sticker", "isFirst_prompt", "yes");
            ImageView v = findViewById(R.id.prompt_msg_id);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            if ("CN".equals(getResources().getConfiguration().locale.getCountry())) {
                promptBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.prompt_msg_ch);
                v.setImageBitmap(promptBitmap);
            } else {
                promptBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.prompt_msg);
                v.setImageBitmap(promptBitmap);
            }
            // Puts the prompt's bottom 5 dp above the three-quarter line. For a 1920 px screen, a
            // 100 px bitmap and 5 dp = 15 px, the margin is 1440 - 100 - 15 = 1325.
            layoutParams.topMargin = ScreenUtils.getScreenHeight(getApplicationContext()) * 3 / 4 - promptBitmap.getHeight() - ScreenUtils.dip2px(getApplicationContext(), 5.0F);
            // The prompt stays up for 3.5 s before the handler is told to act.
            messageHandler.postDelayed(new Runnable() {

                                           @Override
                                           public void run() {
                                               messageHandler.sendEmptyMessage(26471);
                                           }
                                       }, 3500L
            );
        }


        isGridVisible = false;
        refreshFilters();
        // Runs after refreshFilters so the filters get the size the camera actually chose.
        onPreviewSizeChanged(cameraPreviewW, cameraPreviewH);
        loadRecordSettings();
        hideSystemUi();
    }

    /**
     * Converts accumulated pinch movement into zoom steps of 2.
     */
    @Override
    public void adjustZoom(double offset) {
        Camera camera = cameraController.camera;
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        int maxZoom = parameters.getMaxZoom();
        if (parameters.isZoomSupported()) {
            // The pinch threshold is one thirtieth of the screen width, e.g. 1080 px gives 36 px
            // of accumulated movement per zoom step.
            timeOffset = screenWidth / 30.0f;
            int zoom = 0;
            // Offsets accumulate in lastDistance across calls, and each crossing of the threshold
            // in either direction moves zoom by 2 and restarts the sum at zero.
            if ((lastDistance += offset) > timeOffset) {
                zoom = 2;
                lastDistance = 0.0;
            } else if (lastDistance < -timeOffset) {
                zoom = -2;
                lastDistance = 0.0;
            }

            // frameCount holds the zoom level last applied here. It changes only when the new
            // level stays within 0..maxZoom.
            int newZoom = frameCount;
            if (newZoom + zoom >= 0 && newZoom + zoom <= maxZoom) {
                parameters.setZoom(newZoom + zoom);
                frameCount = frameCount + zoom;
                cameraController.camera.setParameters(parameters);
            } else {
                // Overshooting the top clamps the camera to maxZoom without updating frameCount.
                // Going below zero changes nothing.
                if (newZoom + zoom > maxZoom) {
                    parameters.setZoom(maxZoom);
                    cameraController.camera.setParameters(parameters);
                }
            }
        }
    }

    /**
     * exportDirectly is set before finish().
     */
    protected void exitRecording() {
        exportDirectly = true;
        finish();
    }
}
