package camera.best.libfacestickercamera.activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.camera.CameraProvider;
import camera.best.libfacestickercamera.camera.LoopAudioPlayer;
import camera.best.libfacestickercamera.config.CameraSettings;
import camera.best.libfacestickercamera.render.PreviewListener;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.util.Logger;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.circleProgress.CircleTimer;
import camera.best.libfacestickercamera.view.circleProgress.CircularProgressView;
import camera.best.libfacestickercamera.view.countdowntimer.CountDownTimerView;
import camera.best.libfacestickercamera.view.countdowntimer.ShowMessage;
import camera.best.libfacestickercamera.view.countdowntimer.TakePictureLightView;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar2;

import org.ixvoro.image.ToastUtils;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * Base activity for the sticker camera screen. It owns the GL preview, the camera loader, the
 * looping music player and the toolbar icons. Subclasses provide the rest, such as getHomeClass
 * and toggleRecording.
 */
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements RectOnCamera.AutoFocusListener, View.OnClickListener, AudioEncoder.Callback2 {
    /**
     * Static, so the value is shared by every instance. It is set to true only when the circle
     * timer ends without the torch.
     */
    public static boolean mirrorPreview = false;
    protected PreviewListener videoRecorder;
    protected float cameraAspectOffset = 0f;
    private LoopAudioPlayer recordingSession;
    private CameraLoader cameraController;
    private CameraProvider cameraProvider;
    private boolean useFilterOverlay, destroyed = false;
    private FilterBar2 filterBar;
    private float zoomFactor = 1.0f;
    private float ratioThreshold = 0.34f;
    private float scaleFactor = 1.0f;
    private int maxSeekDistance;
    private boolean frontCamera = false, initialCameraSetup;
    /**
     * Height over width in portrait: 1280 / 720 ≈ 1.778. The preview sizing in initViews divides
     * and multiplies by it.
     */
    private float aspectRatio = 1280.0f / 720.0f;
    private int gridOffsetX = 0;
    protected int cameraRotation;

    private View tapLayout;
    View firstTabView;
    View secondTabView;
    View fourthTabView;
    private View flashButton;
    private View flashButton2;
    private View topbarToggleView;
    protected Bitmap cachedBitmap;
    private ExecutorService executor;
    private LinearLayout blockerView;
    private int previewWidth;

    protected FrameLayout filterContainer;
    private GLSurfaceView glSurfaceView;

    private FrameLayout effectContainer;
    protected FrameLayout barContainer;
    private CountDownTimerView countDownView;

    private FrameLayout.LayoutParams containerParams;

    private View effectView;

    private Bitmap intervalOffBitmap;
    private Bitmap frameOnBitmap;
    private Bitmap bgBitmap;
    private Bitmap frameBitmap;
    private Bitmap countdown7Icon;
    private Bitmap countdown5Icon;
    private Bitmap countdown3Icon;
    private Bitmap countdownCloseBitmap;
    private Bitmap frameOffBitmap;

    private Bitmap filterOnBitmap;
    private Bitmap filterOffBitmap;
    private Bitmap hdrOpenBitmap;
    private Bitmap gridlineBitmap;
    private Bitmap gridlineCloseBitmap;
    private Bitmap sceneModeSteadyIcon;
    private Bitmap beautyOnBitmap;
    private Bitmap flashOpenBitmap;
    private Bitmap flashLightBitmap;
    private Bitmap flashLightCloseBitmap;
    private Bitmap flashCloseBitmap;
    private Bitmap blurBitmap;
    private Bitmap flashBitmap;
    private Bitmap beautyCloseBitmap;
    private ImageView beautyImage;
    private View beautyLayout;
    private View moreLayout;
    private ImageView sceneModeImage;
    private View steadyPhotoLayout;

    private ImageView hdrImage;
    private ImageView gridlineImage;
    private View vignetteLayout;
    private ImageView previewBitmap2;
    private ImageView toggleView;
    private ImageView iconView;
    private View gridlineLayout;
    private ImageView cameraSwitchButton;
    private View settingLayout;
    /**
     * Created at field init, so it posts to the thread that constructs the activity, which is the
     * main thread.
     */
    private Handler handler = new Handler();
    private TextView exposureValueText;
    private SeekBar adjustSeekBar;
    private Bitmap previewBitmap;
    private CircularProgressView progressView;
    private FrameLayout adjustImageLayout;
    private ImageView filterButton;
    private CircleTimer circleTimer;
    private ImageView motionVideoIcon;
    private int previewHeight;
    private Bitmap filterBitmap;
    private Bitmap filterBitmap2;
    private TakePictureLightView lightView;
    private int cameraDisplayId = 0;
    private String[] optionNames = null;
    private boolean isTorchActive = false;
    private String flashMode;

    private ShowMessage messageView;
    private int screenWidth, screenHeight;
    private int previewHeightPx = 0, previewBottomPx = 0;
    /**
     * Capture length in milliseconds: 10 * 1000 = 10000. It also sets the total of the circular
     * progress view.
     */
    private long captureTotalMillis = 10 * 1000;

    @Override
    public void setProcessing(boolean state) {
        isProcessing = state;
    }

    /**
     * A non-empty path plays the chosen range in a loop. A null or empty path stops playback. The
     * settings are written either way, but start and end only change for a non-empty path, so
     * clearing the music stores the previous range.
     */
    protected void onMusicSelected(String audioPath, int startMs, int endMs) {
        this.audioPath = audioPath;
        if (!TextUtils.isEmpty(audioPath)) {
            audioStartMs = startMs;
            audioEndMs = endMs;
            recordingSession.play(this, this.audioPath, false, startMs, endMs);
        } else {
            recordingSession.stop();
        }
        CameraSettings.setMusicTitle(musicTitle);
        CameraSettings.setMusicPath(this.audioPath);
        CameraSettings.setMusicStartMs(audioStartMs);
        CameraSettings.setMusicEndMs(audioEndMs);
        removeMusicView();
    }

    /**
     * When autoFocus is set, music is picked in a separate library activity (request code 2).
     * Otherwise an inline MusicSelectView is laid over the record layout.
     */
    private void showMusicSelect() {
        if (autoFocus) {
            Intent intent = new Intent("norratec.intent.action.MUSIC_LIBRARY");
            // Limits resolution of the action to this app's own package.
            intent.setPackage(getPackageName());
            // A null title is sent as an empty string, so the extra is never null.
            intent.putExtra("musicTitle", musicTitle == null ? "" : musicTitle);
            startActivityForResult(intent, 2);
            return;
        }
        musicSelectView = new MusicSelectView(this);
        musicSelectView.setClickable(true);
        musicSelectView.setOnMusicSelectViewListener(new MusicSelectView.MusicSelectListener() {
            @Override
            public void onBack() {
                removeMusicView();
            }

            @Override
            public void onPlay(String musicPath, int startMs, int endMs) {
                onMusicSelected(musicPath, startMs, endMs);
            }

            @Override
            public void onScanRequest() {
                try {
                    Intent intent = new Intent(TemplateStickerRecordActivity.this, getHomeClass());
                    // Request code 1 keeps this result apart from the music library's request code
                    // 2.
                    intent.putExtra("ProcMode", 85);
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.error("Test", "onMusicSelectViewSdBtnClick error");
                    e.printStackTrace();
                }
            }
        });
        FrameLayout layout = findViewById(R.id.activity_record);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // Keeps the same view from being added twice. bringChildToFront then draws it above the
        // preview and toolbars.
        if (layout.indexOfChild(musicSelectView) < 0) {
            layout.addView(musicSelectView, params);
        }
        layout.bringChildToFront(musicSelectView);
    }

    /**
     * Runs on its own thread because it sleeps. It is started after the torch is switched on in
     * onTimerOver and sends message 26728 to messageHandler 500 ms later. If interrupted, the
     * message is not sent.
     */
    Runnable delayedMessageTask = new Runnable() {
        public void run() {
            try {
                Thread.sleep(500L);
                messageHandler.sendEmptyMessage(26728);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    class ExitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            exitRecording();
        }
    }


    /**
     * Flips isCapturing2, swaps the icon and stores the new state as the vignette setting. The
     * filter is rebuilt only while disableSpecial is false.
     */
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
            CameraSettings.setVignetteEnabled(isCapturing2);
            if (!disableSpecial) {
                resetFilter2();
            }
        }
    }

    /**
     * Toggles between steady-photo and auto scene modes. When getSceneMode returns null (scene
     * modes not supported), the click does nothing.
     */
    private class SceneModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Camera.Parameters parameters = cameraController.camera.getParameters();
            if (parameters.getSceneMode() != null && !parameters.getSceneMode().equals(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                cameraController.camera.setParameters(parameters);
                sceneModeImage.setImageBitmap(sceneModeSteadyIcon);
                // Turning on steady photo also shows the HDR icon as closed.
                hdrImage.setImageBitmap(hdrCloseBitmap);
            } else if (parameters.getSceneMode() != null) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                cameraController.camera.setParameters(parameters);
                sceneModeImage.setImageBitmap(steadyCloseBitmap);
            }
        }
    }


    /**
     * Decodes every toolbar icon once. Listeners that swap icons read these fields, so this must
     * run before any of them can fire.
     */
    private void initBitmaps() {
        intervalOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_interval_off);
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_interval_two);
        frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_interval_four);
        frameOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_frame_off);
        frameOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_frame_on);
        flashBitmap = loadRawBitmap(R.drawable.lightflash_auto);
        flashOpenBitmap = loadRawBitmap(R.drawable.lightflash_open);
        flashCloseBitmap = loadRawBitmap(R.drawable.lightflash_close);
        blurBitmap = loadRawBitmap(R.drawable.lightflash_torch);
        flashLightBitmap = loadRawBitmap(R.drawable.lightflash_light);
        flashLightCloseBitmap = loadRawBitmap(R.drawable.lightflash_light_close);
        countdownCloseBitmap = loadRawBitmap(R.drawable.camera_countdown_close);
        countdown3Icon = loadRawBitmap(R.drawable.camera_countdown_three);
        countdown5Icon = loadRawBitmap(R.drawable.camera_countdown_five);
        countdown7Icon = loadRawBitmap(R.drawable.camera_countdown_seven);
        filterOnBitmap = loadRawBitmap(R.drawable.img_vignette);
        filterOffBitmap = loadRawBitmap(R.drawable.camera_vignette_close);
        gridlineBitmap = loadRawBitmap(R.drawable.btn_gridline);
        gridlineCloseBitmap = loadRawBitmap(R.drawable.btn_gridline_close);
        previewBitmap = loadRawBitmap(R.drawable.camera_btn_tap);
        focusLockOffIcon = loadRawBitmap(R.drawable.camera_btn_tap_close);
        hdrOpenBitmap = loadRawBitmap(R.drawable.camera_btn_hdr);
        hdrCloseBitmap = loadRawBitmap(R.drawable.camera_btn_hdr_close);
        beautyOnBitmap = loadRawBitmap(R.drawable.camera_btn_beauty_open);
        beautyCloseBitmap = loadRawBitmap(R.drawable.camera_btn_beauty_close);
        sceneModeSteadyIcon = loadRawBitmap(R.drawable.camera_btn_steady_open);
        steadyCloseBitmap = loadRawBitmap(R.drawable.camera_btn_steady_close);
        filterBitmap = loadRawBitmap(R.drawable.btn_camera_filter_press);
        filterBitmap2 = loadRawBitmap(R.drawable.btn_camera_filter);
    }

    private Bitmap hdrCloseBitmap;
    private Bitmap steadyCloseBitmap;
    private Bitmap focusLockOffIcon;


    private void initCameraHelper() {
        recordingSession = new LoopAudioPlayer();
    }


    private void initViews() {
        Log.i("LibStickerCamera", "camera init total1:" + Runtime.getRuntime().totalMemory());
        screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        Point size = new Point();
        // getRealSize, available from API 17, includes the system bars. Older devices fall back to
        // getSize, which leaves them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealSize(size);
        } else
            getWindowManager().getDefaultDisplay().getSize(size);
        screenHeight = size.y;
        glSurfaceView = (GLSurfaceView) findViewById(R.id.camera_preview);

        // If the recorder constructor throws IllegalStateException, a toast is shown and initViews
        // returns here, leaving every later view and listener unbound.
        try {
            videoRecorder = new PreviewListener(getApplicationContext());
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                Thread thread = new Thread() {
                    public void run() {
                        // The toast goes through the main-thread handler, because Toast needs a
                        // looper thread.
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    ToastUtils.showToastText(TemplateStickerRecordActivity.this, "Sorry,OpenGL ES 2.0 is not supported on this phone.", Toast.LENGTH_LONG);
                                } catch (Exception e) {

                                }
                            }

                        });
                    }

                };
                thread.start();
                return;
            }
        }


        videoRecorder.setGLSurfaceView(glSurfaceView, false);

        videoRecorder.setScaleType(PreviewListener.ScaleMode.CENTER_CROP);
        videoRecorder.setRecorderListener(new RecorderCallback());
        videoRecorder.setCallback(this);

        // One worker thread, so shutter taps run one after another and off the UI thread.
        executor = Executors.newSingleThreadExecutor();

        progressView = ((CircularProgressView) findViewById(R.id.mCapture));
        progressView.setTotal((int) captureTotalMillis);


        cameraSwitchButton = findViewById(R.id.camera_shutter);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        takePicture(false);
                    }
                });
            }
        });

        cameraProvider = new CameraProvider(getApplicationContext());
        // Needs both cameraProvider and videoRecorder, so it must come after them.
        cameraController = new CameraLoader(this, cameraProvider, videoRecorder);


        flashButton = findViewById(R.id.ly_switch);
        flashButton.setOnClickListener(new CameraSwitchListener());

        flashButton2 = findViewById(R.id.ly_flashlight);
        flashButton2.setOnClickListener(new FlashListener());


        topbarToggleView = findViewById(R.id.ly_countdown);
        topbarToggleView.setOnClickListener(new CountdownListener());

        initBitmaps();

        settingLayout = findViewById(R.id.ly_setting);
        settingLayout.setOnClickListener(new OpenShareListener());

        findViewById(R.id.ly_back).setOnClickListener(new ExitClickListener());
        filterContainer = (FrameLayout) findViewById(R.id.toolbar);

        beautyImage = (ImageView) findViewById(R.id.img_beauty);
        beautyLayout = findViewById(R.id.ly_beauty);
        beautyLayout.setOnClickListener(new BeautyToggleListener());

        moreLayout = findViewById(R.id.ly_more);
        moreLayout.setOnClickListener(new PanelToggleClickListener());

        steadyPhotoLayout = findViewById(R.id.ly_steadyphoto);
        steadyPhotoLayout.setOnClickListener(new SceneModeClickListener());

        sceneModeImage = (ImageView) findViewById(R.id.img_steadyphoto);
        hdrImage = (ImageView) findViewById(R.id.img_hdr);

        effectView = findViewById(R.id.ly_hdr);
        effectView.setOnClickListener(new HdrClickListener());
        previewBitmap2 = (ImageView) findViewById(R.id.img_tap);
        toggleView = (ImageView) findViewById(R.id.vignette);
        vignetteLayout = findViewById(R.id.ly_vignette);
        vignetteLayout.setOnClickListener(new FilterToggleListener());

        blockerView = (LinearLayout) findViewById(R.id.bottom_tool);

        motionVideoIcon = (ImageView) findViewById(R.id.camera_border_top_anim);
        iconView = (ImageView) findViewById(R.id.camera_border);
        iconView.setOnClickListener(new RatioListener());


        findViewById(R.id.camera_select_photo).setOnClickListener(new OpenPreviewListener());

        findViewById(R.id.img_select_music).setOnClickListener(this);


        findViewById(R.id.camera_filter).setOnClickListener(new CaptureClickListener());

        findViewById(R.id.camera_sticker).setOnClickListener(new RecordListener());


        // The same view that CaptureClickListener was attached to above. This reference is only
        // kept for changing its image.
        filterButton = (ImageView) findViewById(R.id.camera_filter);

        findViewById(R.id.camera_random_filter).setOnClickListener(new RandomFilterListener());

        cachedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_filter_sample);

        circleTimer = findViewById(R.id.circleTimer);
        // When the countdown ends, the torch path sets torch mode and defers to
        // delayedMessageTask, and the return skips the screen flash. Otherwise the light view
        // flashes and mirrorPreview is set.
        circleTimer.setCircleTimerOver(new CircleTimer.OverListener() {
            @Override
            public void onTimerOver() {
                circleTimer.setVisibility(View.INVISIBLE);

                if (isTorchActive) {
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                    cameraController.setFlashMode(flashMode);
                    new Thread(delayedMessageTask).start();
                    return;
                }
                lightView.setVisibility(View.VISIBLE);
                lightView.startFlash();
                mirrorPreview = true;


            }
        });


        adjustImageLayout = (FrameLayout) findViewById(R.id.camera_adjust_img_ly);
        adjustImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                showCameraAdjustPopup();
            }
        });

        effectContainer = (FrameLayout) findViewById(R.id.frameTable);

        barContainer = (FrameLayout) findViewById(R.id.toolbar_container);
        lightView = (TakePictureLightView) findViewById(R.id.lightView);
        countDownView = (CountDownTimerView) findViewById(R.id.countDownView);
        countDownView.setFinishLintener(new CountDownTimerView.FinishListener() {
        });
        messageView = (ShowMessage) findViewById(R.id.show_message);
        tapLayout = findViewById(R.id.ly_tap);
        tapLayout.setOnClickListener(new TapListener());

        // A quarter of the display width, e.g. 1080 / 4 = 270. The camera area gets 3 × 270 = 810
        // (4:3), and the bottom tool and toolbar each get 270.
        cameraRotation = ScreenUtils.getScreenWidth(this) / 4;


        // E.g. 1920 / 1.778 = 1080.
        previewHeightPx = (int) (screenHeight / aspectRatio);
        previewBottomPx = screenHeight;
        View czContainer = findViewById(R.id.camera_content);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) czContainer.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = cameraRotation * 3;
        czContainer.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) blockerView.getLayoutParams();
        layoutParams2.height = cameraRotation;
        blockerView.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) barContainer.getLayoutParams();
        layoutParams3.height = cameraRotation;
        barContainer.setLayoutParams(layoutParams3);


        // Fits the 16:9 preview to the screen. On 1080×1920, 1920 / 1.778 = 1080 is not less than
        // 1080, so width 1080 and height 1920. On 1080×1800, 1800 / 1.778 ≈ 1012 < 1080, so height
        // 1800, width 1012, and gridOffsetX = (1080 − 1012) / 2 = 34 centers it.
        int square = screenWidth;
        int normalHeight = screenHeight;
        if (square > normalHeight / aspectRatio) {
            previewHeight = normalHeight;
            previewWidth = (int) (previewHeight / aspectRatio);
            gridOffsetX = (ScreenUtils.getScreenWidth(this) - previewWidth) / 2;
        } else {
            previewWidth = square;
            previewHeight = (int) (previewWidth * aspectRatio);
        }

        // 120 dp in pixels, e.g. 360 px at density 3.
        maxSeekDistance = ScreenUtils.dip2px(this, 120.0f);

        gridlineLayout = findViewById(R.id.ly_gridline);
        gridlineImage = (ImageView) findViewById(R.id.img_gridline);
        gridlineLayout.setOnClickListener(new TopbarToggleListener());

    }

    /**
     * Hides the white balance section when the camera offers one mode or fewer. Otherwise each
     * preset view is bound only if the camera supports that mode. A non-null field means the view
     * was already bound on an earlier call, so repeat calls add no new listeners.
     */
    private void setupWhiteBalanceOptions(View comment) {
        if (cameraController.camera.getParameters().getSupportedWhiteBalance().size() <= 1) {
            comment.findViewById(R.id.camera_wb_layout).setVisibility(View.GONE);
            comment.findViewById(R.id.adjust_camera_wb_txt).setVisibility(View.GONE);
        } else {
            // Already bound or not supported: the view is left as it is.
            if (firstTabView != null || !cameraController.camera.getParameters().getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            } else {
                firstTabView = comment.findViewById(R.id.adjust_camera_wb_auto);
                firstTabView.setVisibility(View.VISIBLE);
                firstTabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTabView(firstTabView);
                        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                    }
                });
            }
            if (secondTabView != null || !cameraController.camera.getParameters().getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_INCANDESCENT)) {
            } else {
                secondTabView = comment.findViewById(R.id.adjust_camera_wb_incandescent);
                secondTabView.setVisibility(View.VISIBLE);
                secondTabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTabView(secondTabView);
                        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                    }
                });
            }
            if (thirdTabView != null || !cameraController.camera.getParameters().getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            } else {
                thirdTabView = comment.findViewById(R.id.adjust_camera_wb_daylight);
                thirdTabView.setVisibility(View.VISIBLE);
                thirdTabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTabView(thirdTabView);
                        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                    }
                });

            }
            if (fourthTabView != null || !cameraController.camera.getParameters().getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
            } else {
                fourthTabView = comment.findViewById(R.id.adjust_camera_wb_fluorescent);
                fourthTabView.setVisibility(View.VISIBLE);
                fourthTabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTabView(fourthTabView);
                        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                    }
                });
            }
            // This is the last preset, so returning here is the same as skipping it.
            if (fifthTabView != null || !cameraController.camera.getParameters().getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
                return;
            }
            fifthTabView = comment.findViewById(R.id.adjust_camera_wb_cloudy_daylight);
            fifthTabView.setVisibility(View.VISIBLE);
            fifthTabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabView(fifthTabView);
                    setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                }
            });
        }
    }

    /**
     * Called on the executor thread from the shutter button, which passes false.
     */
    private void takePicture(boolean save) {
        toggleRecording(save, false);
    }


}
