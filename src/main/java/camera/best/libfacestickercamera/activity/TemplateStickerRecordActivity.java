package camera.best.libfacestickercamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.Border.BorderManager;
import camera.best.libfacestickercamera.Border.shape.BorderShapes;
import camera.best.libfacestickercamera.camera.core.CameraConfig;
import camera.best.libfacestickercamera.camera.core.CameraController;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.filter.adjust.AdjustFilter;
import camera.best.libfacestickercamera.filter.face.FaceBeautyFilter;
import camera.best.libfacestickercamera.filter.face.FaceShapeFilter;
import camera.best.libfacestickercamera.filter.face.FaceStickerFilter;
import camera.best.libfacestickercamera.media.MediaRecorderHelper;
import camera.best.libfacestickercamera.sticker.StickerManager;
import camera.best.libfacestickercamera.util.BitmapFileUtils;
import camera.best.libfacestickercamera.util.MediaFileFactory;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.circleProgress.CircleTimer;
import camera.best.libfacestickercamera.view.circleProgress.CircularProgressView;
import camera.best.libfacestickercamera.view.countdowntimer.CountDownTimerView;
import camera.best.libfacestickercamera.view.countdowntimer.ShowMessage;
import camera.best.libfacestickercamera.view.countdowntimer.TakePictureLightView;
import camera.best.libfacestickercamera.widget.CustomChronometer;
import camera.best.libfacestickercamera.widget.filterbar.FilterBarAdapter;
import camera.best.libfacestickercamera.widget.filterbar.FilterBarView;

import org.ixvoro.image.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.base.GpuFilterHelper;
import org.ixvoro.sys.filter.gpu.overlay.OverlayFilter;
import org.ixvoro.sys.filter.gpu.special.SpecialFilter;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * Abstract base for the sticker camera screen. It receives auto-focus callbacks, view clicks and
 * audio encoder callbacks. Subclasses must supply the gallery and share activity classes used
 * after a picture is saved.
 */
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements RectOnCamera.AutoFocusListener,
        View.OnClickListener, AudioEncoder.Callback2 {
    private int stickerPosition = 0;

    /**
     * Routes the exit button to exitRecording().
     */
    class ExitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TemplateStickerRecordActivity.this.exitRecording();
        }
    }

    /**
     * Routes the filter button to showFilterBar().
     */
    private class FilterBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TemplateStickerRecordActivity.this.showFilterBar();
        }
    }
    /**
     * Static, so the value is shared by every instance of this screen and outlives any single
     * activity.
     */
    public static boolean isLightViewShown;
    /**
     * Static, like the flag above. The save-success step (25186) resets it before finishing.
     */
    public static boolean isCapturing;
    private Bitmap flashOnBitmap;
    protected Bitmap sourceBitmap;
    private Bitmap flashOffBitmap;
    private Camera.CameraInfo cameraInfo;
    private CircleTimer circleTimer;
    private Bitmap flashAutoBitmap;
    private Camera.CameraInfo frontCameraInfo;
    private MusicSelectView musicSelectView;
    private int surfaceWidth;
    private Bitmap torchBitmap;
    private Camera.CameraInfo backCameraInfo;
    private long recordStartTime;
    private int surfaceHeight;
    private Bitmap hdrOnBitmap;
    private Bitmap thumbnailBitmap;
    private String musicPath;
    protected int cameraId;
    private int screenWidth;
    private Bitmap hdrOffBitmap;
    private int recordMode;
    private int screenHeight;
    private Bitmap beautyOnBitmap;
    protected Camera.Size previewSize;
    private Bitmap beautyOffBitmap;
    private com.facepp.library.util.a_2 faceppUtil;
    private CameraConfig cameraConfig;
    private Bitmap gridOnBitmap;
    private boolean hasFrontCamera;
    private String outputPath;
    protected BorderManager borderManager;
    private ImageView borderImageView;
    private boolean hasBackCamera;
    protected CustomChronometer chronometer;
    private Bitmap capturedBitmap;
    protected String imagePath;
    private Uri outputUri;
    private View maskView;
    private int screenOrientation;
    private int displayWidth;
    private FrameLayout borderLayout;
    private int displayHeight;
    private RectOnCamera rectOnCamera;
    private PopupWindow settingPopup;
    private View topBar;
    String stickerName;
    private View flashLayout;
    private View bottomBar;
    private double audioDuration;
    private View hdrLayout;
    private View filterBarLayout;
    private Bitmap lastFrameBitmap;
    private View beautyLayout;
    private Animation showAnimation;
    private ImageView flashImage;
    private Animation hideAnimation;
    private ImageView hdrImage;
    private AnimationSet shutterAnimation;
    private String videoPath;
    private ImageView beautyImage;
    private OverlayFilter overlayFilter;
    private String audioPath;
    View settingView;
    private ImageView gridImage;
    private AdjustFilter adjustFilter;
    private String timeState;
    View stickerView;
    private ImageView timerImage;
    private FaceStickerFilter faceStickerFilter;
    private String timeFormat;
    View filterView;
    private View gridLayout;
    private FaceShapeFilter faceShapeFilter;
    View musicView;
    private boolean isGridOn;
    private FaceBeautyFilter faceBeautyFilter;
    View borderView;
    private Bitmap gridOffBitmap;
    private SpecialFilter specialFilter;
    protected StickerManager stickerManager;
    private Bitmap timerOffBitmap;
    private FilterBarAdapter filterBarAdapter;
    private CameraController cameraController;
    private Bitmap timer3Bitmap;
    private CameraLoader cameraLoader;
    private Bitmap timer5Bitmap;
    private GLSurfaceView glSurfaceView;
    private Bitmap timer10Bitmap;
    private FilterBarView filterBar;
    private View ratioLayout;
    private Bitmap switchCameraBitmap;
    private View timerLayout;
    private Bitmap settingBitmap;
    private ImageView ratioImage;
    private Bitmap ratioFullBitmap;
    private View switchCameraLayout;
    private Bitmap ratioSquareBitmap;
    private FrameLayout previewContainer;
    private View shutterLayout;
    private LinearLayout controlContainer;
    private View galleryLayout;
    private ShowMessage showMessage;
    private View filterLayout;
    private ImageView switchCameraImage;
    private ImageView galleryImage;
    private ImageView musicImage;
    private TakePictureLightView takePictureLightView;
    private View stickerLayout;
    private CountDownTimerView countDownTimerView;
    private Bitmap shutterBitmap;
    private MediaRecorderHelper recorderHelper;
    private SeekBar exposureSeekBar;
    private Bitmap shutterPressedBitmap;
    private CircularProgressView progressView;
    private TextView exposureText;
    protected GPUImageFilter currentFilter;
    private Bitmap recordBitmap;
    private ExecutorService executorService;
    private int maxExposure;
    protected GPUFilterType filterType;
    private Bitmap recordPressedBitmap;
    private String flashMode;
    private int minExposure;
    protected FrameLayout cameraLayout;
    private Bitmap galleryBitmap;
    private FrameLayout.LayoutParams previewLayoutParams;
    protected FrameLayout stickerContainer;
    private Bitmap filterBitmap;
    private Bitmap stickerBitmap;
    private Bitmap musicBitmap;
    private Bitmap borderBitmap;
    private String videoFileName;
    private Bitmap effectBitmap;
    protected File videoFile;
    public boolean canTakePicture = true;
    protected boolean isTakingPicture = false;
    protected float countdownSeconds = 0.0F;
    protected int burstCount = 1;
    protected int capturedCount = 0;
    /**
     * Captured frame data. The 22359 step clears this list, the filter types, the mirror flags and
     * frameFlags together.
     */
    protected List<byte[]> frameDataList = new ArrayList<>();
    protected List<GPUFilterType> frameFilterTypes = new ArrayList<>();
    protected List<Boolean> frameMirrorFlags = new ArrayList<>();
    protected boolean isMultiShot = false;
    protected int captureInterval = 500;
    protected int captureIndex = 0;
    protected int borderIndex = 0;
    boolean isRecording = false;
    long recordTime = 0L;
    String filterName = "";
    List<GPUImageFilter> filterChain = new LinkedList<>();
    GpuFilterHelper filterGroupHelper = null;
    int filterIndex = 0;
    int maxRecordSeconds = 20;
    int previewLeft = 0;
    int previewTop = 0;
    int previewRight = 0;
    int previewBottom = 0;
    private boolean isPaused = false;
    private boolean stopHintLoop = false;
    private float zoomScale = 1.0F;
    private float beautyLevel = 0.34F;
    private float exposureScale = 1.0F;
    private boolean isFrontCamera = false;
    private boolean isMirror = true;
    private List<Boolean> frameFlags = new ArrayList<>();
    private boolean isHdrOn = false;
    private boolean isFlashOn = false;
    private int surfaceOffsetX = 0;
    private int surfaceOffsetY = 0;
    /**
     * 16:9 preview ratio, for example 1920 / 1080 = 1.7777778.
     */
    private float aspectRatio = 1.7777778F;
    private int rotation = 0;
    private int displayOrientation = 0;
    private int cameraOrientation = 0;
    private boolean isGridShown = false;
    private boolean isTimerOn = false;
    private boolean isSoundOn = true;
    private boolean isFocusing = false;
    private boolean isSwitching = false;
    private boolean canSwitchCamera = true;
    private boolean isBorderChanged = false;
    private boolean isFirstFrame = true;
    private long lastClickTime = -1L;
    private List<GPUImageFilter> groupFilters = new ArrayList<>();
    /**
     * Field initializers run in textual order, so groupFilters must stay declared above this line.
     * Otherwise the group would be built over null.
     */
    private FilterGroup filterGroup = new FilterGroup(groupFilters);
    private int groupFilterIndex = 0;
    private BorderShapes.BorderShape borderShape;
    /**
     * The chained assignment starts both borderShape and lastBorderShape at RECTANGLE.
     */
    private BorderShapes.BorderShape lastBorderShape = borderShape = BorderShapes.BorderShape.RECTANGLE;
    private BorderManager.BorderLayoutType borderLayoutType = BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE;
    private boolean isBorderMode = false;
    private List<int[]> borderRects = new ArrayList<>();
    private int borderRectWidth = 0;
    private int borderRectHeight = 0;
    private int borderImageIndex = 0;
    private Handler hintHandler = new Handler();
    private boolean isSticker = false;
    private boolean isStickerEnabled = true;
    private boolean isMusicPlaying = false;
    private boolean isVideoMode = false;
    private boolean isVideoStarted = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int progressMax = 100;
    private int progressStep = 25;
    private ArrayList<Bitmap> borderBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> borderMaskBitmaps = new ArrayList<>();
    private ArrayList<String> borderPaths = new ArrayList<>();
    private ArrayList<Bitmap> stickerBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> frameBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> resultBitmaps = new ArrayList<>();
    private boolean isSaveEnabled = true;
    private int frameCount = 0;
    private int savedCount = 0;
    private boolean isStopping = false;
    private long startTime = 0L;
    private long pauseTime = 0L;
    private long resumeTime = 0L;
    private long endTime = 0L;
    private int recordedSeconds = 0;
    private int recordedFrames = 0;
    private int audioOffset = 0;
    private int speedMode = 1;
    private boolean isAutoFocus = true;
    private boolean isTouchFocus = false;
    private int focusMode = 0;
    private boolean isLongPress = false;
    private boolean isRecordStarted = false;
    private boolean showFlash = true;
    private boolean showHdr = true;
    private boolean showBeauty = true;
    private boolean showTimer = true;
    private boolean isVideoSaving = false;
    private boolean isAudioSaving = false;
    private boolean isMerging = false;
    private long maxRecordDuration = 10000L;
    private long recordInterval = 100L;
    private boolean isCountingDown = false;
    protected boolean isPendingStop = false;
    private boolean isMicEnabled = true;
    private boolean isVolumeKeyCapture = false;
    private boolean isCaptureFromIntent = false;
    /**
     * recordMode has no initializer, so this copies its default of 0 when the instance is built.
     * Later changes to recordMode are not reflected here.
     */
    int currentRecordMode = recordMode;
    private boolean isImageCaptureIntent = false;
    // Every two seconds hides the control panel and shows it again one second later, until stopped.
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            // Setting stopHintLoop only stops the next tick. A show step that is already posted
            // still runs one second later.
            if (!TemplateStickerRecordActivity.this.stopHintLoop) {
                // The next tick is scheduled before hiding, so the two-second period does not
                // depend on how long hideControlPanel() takes.
                TemplateStickerRecordActivity.this.hintHandler.postDelayed(TemplateStickerRecordActivity.this.hintRunnable, 2000L);
                TemplateStickerRecordActivity.this.hideControlPanel();
                TemplateStickerRecordActivity.this.hintHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TemplateStickerRecordActivity.this.showControlPanel();
                    }
                }, 1000L);
            }
        }
    };
    // Drives the capture, save and reset steps of taking a picture.
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Cropping failed. Free the captured bitmap, report the failure and close the
                // progress dialog. Preview rendering is not resumed here.
                case 22102:
                    {
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.recycleBitmap(activity.capturedBitmap);
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Crop Bitmap failure", 1);
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        break;
                    }
                // First step of saving a capture. 0 is GLSurfaceView.RENDERMODE_WHEN_DIRTY, so the
                // preview stops redrawing continuously. 4 hides the countdown ring
                // (View.INVISIBLE). The frame lists are cleared on a new thread. That thread then
                // posts 25700, which leads to 25443, the actual save.
                case 22359:
                    TemplateStickerRecordActivity.this.glSurfaceView.setRenderMode(0);
                    TemplateStickerRecordActivity.this.circleTimer.setVisibility(4);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("LibStickerCamera",
                                    "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:"
                                    + Debug.getNativeHeapAllocatedSize() / 1024L);
                            TemplateStickerRecordActivity.this.frameDataList.size();
                            TemplateStickerRecordActivity.this.frameFlags.clear();
                            TemplateStickerRecordActivity.this.frameDataList.clear();
                            TemplateStickerRecordActivity.this.frameFilterTypes.clear();
                            TemplateStickerRecordActivity.this.frameMirrorFlags.clear();
                            TemplateStickerRecordActivity.this.messageHandler.sendEmptyMessage(25700);
                        }
                    }).start();
                    break;
                // Restores the preview after a capture. It relocks the border container, reapplies
                // the aspect ratio, shows the next border image and restarts the camera preview.
                case 22616:
                    {
                        TemplateStickerRecordActivity.this.lockCameraBorderContainer();
                        TemplateStickerRecordActivity.this.adjustAspectRatio();
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.setFrameBitmap(activity.borderManager.getBorderIndex(), TemplateStickerRecordActivity.this.borderImageIndex + 1);
                        TemplateStickerRecordActivity.this.cameraLoader.camera.startPreview();
                        TemplateStickerRecordActivity activity1 = TemplateStickerRecordActivity.this;
                        float delay = activity1.countdownSeconds;
                        // Without a countdown, camera switching and the shutter are enabled again
                        // right away.
                        if (delay == 0.0F) {
                            activity1.canSwitchCamera = true;
                            TemplateStickerRecordActivity.this.findViewById(R.id.ly_switch).setEnabled(true);
                            TemplateStickerRecordActivity.this.findViewById(R.id.camera_shutter).setEnabled(true);
                            break;
                        }
                        // For a 2 or 4 second countdown, the ring timer starts and the shutter
                        // stays disabled. Any other countdown value changes neither.
                        if (delay == 2.0F) {
                            activity1.circleTimer.startTimer(2.0F);
                            TemplateStickerRecordActivity.this.findViewById(R.id.camera_shutter).setEnabled(false);
                            break;
                        }
                        if (delay == 4.0F) {
                            activity1.circleTimer.startTimer(4.0F);
                            TemplateStickerRecordActivity.this.findViewById(R.id.camera_shutter).setEnabled(false);
                        }
                        break;
                    }
                // Reset after a capture. Camera state and capture flags are cleared, the per-frame
                // filter and mirror lists are emptied and the border views are enabled again.
                // capturedBitmap is only dropped here, not recycled.
                case 22873:
                    {
                        TemplateStickerRecordActivity.this.cameraLoader.resetCamera();
                        TemplateStickerRecordActivity.this.isTakingPicture = false;
                        Log.i("LibStickerCamera",
                                "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:"
                                + Debug.getNativeHeapAllocatedSize() / 1024L);
                        TemplateStickerRecordActivity.this.capturedBitmap = null;
                        TemplateStickerRecordActivity.this.frameFilterTypes.clear();
                        TemplateStickerRecordActivity.this.frameMirrorFlags.clear();
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        TemplateStickerRecordActivity.this.enableBorderViews();
                        System.gc();
                        break;
                    }
                // Nothing to save. Free the bitmap and resume continuous rendering (1 is
                // GLSurfaceView.RENDERMODE_CONTINUOUSLY). isTakingPicture is cleared so the
                // shutter can fire again.
                case 24672:
                    {
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.recycleBitmap(activity.capturedBitmap);
                        TemplateStickerRecordActivity.this.glSurfaceView.setRenderMode(1);
                        TemplateStickerRecordActivity.this.enableBorderViews();
                        TemplateStickerRecordActivity activity1 = TemplateStickerRecordActivity.this;
                        activity1.isTakingPicture = false;
                        // The camera may be gone by now, for example after the screen was
                        // released. In that case the user gets a toast instead of a restarted
                        // preview.
                        if (activity1.cameraLoader != null && TemplateStickerRecordActivity.this.cameraLoader.camera != null) {
                            TemplateStickerRecordActivity.this.cameraLoader.camera.startPreview();
                            break;
                        }
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Camera Instance Failure", 1);
                        break;
                    }
                // Saving failed. This matches 24672 plus a failure toast.
                case 24929:
                    {
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.recycleBitmap(activity.capturedBitmap);
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Saved Failure", 1);
                        TemplateStickerRecordActivity.this.glSurfaceView.setRenderMode(1);
                        TemplateStickerRecordActivity.this.enableBorderViews();
                        TemplateStickerRecordActivity activity1 = TemplateStickerRecordActivity.this;
                        activity1.isTakingPicture = false;
                        if (activity1.cameraLoader != null && TemplateStickerRecordActivity.this.cameraLoader.camera != null) {
                            TemplateStickerRecordActivity.this.cameraLoader.camera.startPreview();
                            break;
                        }
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Camera Instance Failure", 1);
                        break;
                    }
                // Saving succeeded. The camera and capture flags are reset before choosing where
                // the picture goes.
                case 25186:
                    {
                        TemplateStickerRecordActivity.this.cameraLoader.resetCamera();
                        TemplateStickerRecordActivity.this.isTakingPicture = false;
                        Log.i("LibStickerCamera",
                                "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:"
                                + Debug.getNativeHeapAllocatedSize() / 1024L);
                        TemplateStickerRecordActivity.this.frameFilterTypes.clear();
                        TemplateStickerRecordActivity.this.frameMirrorFlags.clear();
                        // Normal launch: open the gallery screen with the saved image name, the
                        // time settings and the share activity class name.
                        if (!TemplateStickerRecordActivity.this.isImageCaptureIntent) {
                            TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                            activity.recycleBitmap(activity.capturedBitmap);
                            TemplateStickerRecordActivity.this.dismissProcessDialog();
                            TemplateStickerRecordActivity activity1;
                            Intent intent = new Intent(activity1 = TemplateStickerRecordActivity.this, activity1.getGalleryClass());
                            intent.putExtra("bitmapio", TemplateStickerRecordActivity.this.getOriginalImageName());
                            intent.putExtra("time_state", TemplateStickerRecordActivity.this.timeState);
                            intent.putExtra("time_format", TemplateStickerRecordActivity.this.timeFormat);
                            intent.putExtra("ShareActivity", TemplateStickerRecordActivity.this.getShareClass().getName());
                            // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION, so the gallery opens
                            // without a transition.
                            intent.setFlags(65536);
                            TemplateStickerRecordActivity.this.startActivity(intent);
                        } else {
                            // Started for a result: hand the picture back to the caller.
                            Bitmap bitmap = BitmapFileUtils.readBitmap(TemplateStickerRecordActivity.this.getOriginalImageName());
                            // The caller gave an output URI. Any existing file at that path is
                            // deleted first, then the picture is written there as JPEG at quality
                            // 90. If the write fails, the exception is only printed, and RESULT_OK
                            // (-1) is still returned.
                            if (TemplateStickerRecordActivity.this.outputUri != null) {
                                String path = MediaFileFactory.getPath(TemplateStickerRecordActivity.this.getApplicationContext(),
                                        TemplateStickerRecordActivity.this.outputUri);
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                try {
                                    FileOutputStream stream = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                    stream.flush();
                                    stream.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent();
                                intent.setData(TemplateStickerRecordActivity.this.outputUri);
                                TemplateStickerRecordActivity.this.setResult(-1, intent);
                                TemplateStickerRecordActivity.this.dismissProcessDialog();
                                TemplateStickerRecordActivity.this.finish();
                            } else {
                                Uri uri = Uri.fromFile(TemplateStickerRecordActivity.this.saveBitmapToSdcard("sweetpipcam.jpg", bitmap));
                                Intent intent = new Intent();
                                intent.setData(uri);
                                TemplateStickerRecordActivity.this.setResult(-1, intent);
                                TemplateStickerRecordActivity.this.dismissProcessDialog();
                                TemplateStickerRecordActivity.this.finish();
                            }
                        }
                        // Both branches end here. The static capture flag is cleared and the
                        // screen finishes.
                        TemplateStickerRecordActivity.isCapturing = false;
                        TemplateStickerRecordActivity.this.finish();
                        break;
                    }
                // The save itself runs only if the captured bitmap still exists and has not been
                // recycled. Otherwise it falls back to the no-save path, 24672.
                case 25443:
                    {
                        if (TemplateStickerRecordActivity.this.capturedBitmap != null
                                && !TemplateStickerRecordActivity.this.capturedBitmap.isRecycled()) {
                            TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                            activity.saveImage(activity.capturedBitmap);
                            break;
                        }
                        TemplateStickerRecordActivity.this.messageHandler.sendEmptyMessage(24672);
                        break;
                    }
                // Posted from the background thread started in 22359. Going through the handler
                // moves the save step back onto the handler's thread.
                case 25700:
                    {
                        TemplateStickerRecordActivity.this.messageHandler.sendEmptyMessage(25443);
                        break;
                    }
                // Switches the progress ring into video mode while recording and locks the other
                // record controls.
                case 25957:
                    TemplateStickerRecordActivity.this.progressView.setVideo(true);
                    TemplateStickerRecordActivity.this.disableRecordControls();
                    break;
                // Leaves video mode and unlocks the record controls.
                case 26214:
                    TemplateStickerRecordActivity.this.progressView.setVideo(false);
                    TemplateStickerRecordActivity.this.enableRecordControls();
                    break;
                // 8 is View.GONE. It hides the prompt message.
                case 26471:
                    TemplateStickerRecordActivity.this.findViewById(R.id.prompt_msg_id).setVisibility(8);
                    break;
                // 0 is View.VISIBLE. The flash overlay is shown and the static flag is set so
                // other code can tell it is showing.
                case 26728:
                    TemplateStickerRecordActivity.this.takePictureLightView.setVisibility(0);
                    TemplateStickerRecordActivity.this.takePictureLightView.startLight();
                    TemplateStickerRecordActivity.isLightViewShown = true;
                    break;
                default:
                    break;
            }
            // Runs for every message, including unknown ones.
            super.handleMessage(message);
        }
    };
    /**
     * Blocks whatever thread runs it for 500 ms, then posts 26728 to show the light view. It must
     * not run on the UI thread, or the screen freezes for that time. If interrupted during the
     * sleep, the light view is never shown.
     */
    Runnable lightRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(500L);
                TemplateStickerRecordActivity.this.messageHandler.sendEmptyMessage(26728);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    private boolean isVideoPaused = false;
    private boolean isAudioPaused = false;
    private int musicPosition = 0;
    private double musicStart = 0.0;
    private double musicEnd = 0.0;
    private boolean isMusicSelected = false;
    private int ratioMode = 1;
    private int stickerGroupIndex = 0;
    private int stickerItemIndex = 0;
    private int filterLevel = 1;
    private Matrix previewMatrix = new Matrix();
    private Matrix touchMatrix = new Matrix();
    private boolean isZooming = false;
    private boolean isMoving = false;
    private boolean isScaling = false;
}
