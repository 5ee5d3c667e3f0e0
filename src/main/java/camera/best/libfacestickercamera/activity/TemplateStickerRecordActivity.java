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
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.util.BitmapFileUtils;
import camera.best.libfacestickercamera.util.MediaFileFactory;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.circleProgress.CircleTimer;
import camera.best.libkirakriacamera.view.circleProgress.CircularProgressView;
import camera.best.libkirakriacamera.view.countdowntimer.CountDownTimerView;
import camera.best.libfacestickercamera.view.countdowntimer.ShowMessage;
import camera.best.libfacestickercamera.view.countdowntimer.TakePictureLightView;
import camera.best.libfacestickercamera.widget.CustomChronometer;
import camera.best.libfacestickercamera.widget.filterbar.FilterBarAdapter;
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
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.base.GpuFilterHelper;
import org.ixvoro.sys.filter.gpu.overlay.OverlayFilter;
import org.ixvoro.sys.filter.gpu.special.SpecialFilter;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.view.ViewGroup;
import camera.best.libfacestickercamera.camera.LoopAudioPlayer;
import com.facepp.library.util.SensorEventUtil;
import camera.best.libfacestickercamera.render.PreviewListener;
import com.valvatec.dialog.PreferenceHelper;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.widget.RelativeLayout;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import camera.best.libfacestickercamera.animation.ViewAnimations;
import camera.best.libfacestickercamera.camera.CameraSizeSelector;
import camera.best.libfacestickercamera.config.CameraSettings;
import camera.best.libfacestickercamera.util.StickerInitializer;
import org.ixvoro.sys.util.ScreenUtils;
import android.content.ActivityNotFoundException;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.Toast;
import camera.best.libfacestickercamera.camera.CameraProvider;
import camera.best.libfacestickercamera.util.Logger;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar2;
import java.util.concurrent.Executors;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.WindowManager;
import camera.best.libfacestickercamera.filter.effect.ChainedFilter;
import camera.best.libfacestickercamera.filter.effect.ExtraFilter;
import camera.best.libfacestickercamera.filter.effect.GpuFilter;
import camera.best.libkirakriacamera.config.FileSizeUtils;
import java.io.InputStream;
import org.ixvoro.sys.filter.gpu.adjust.GpuAdjustFilter;
import org.ixvoro.sys.util.UriPathResolver;
import android.os.Bundle;
import android.view.KeyEvent;
import camera.best.libkirakriacamera.config.CountdownTimer;
import camera.best.libfacestickercamera.render.ImageRenderer;
import org.ixvoro.instafilter.GpuFilterApplier;
import android.app.Activity;
import android.widget.FrameLayout.LayoutParams;
import camera.best.libfacestickercamera.filter.SkinSmoothFilter;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import android.hardware.Camera.Parameters;
import android.view.View.OnClickListener;
import java.util.Random;

/**
 * Subclasses supply only the activity classes returned by the abstract getters near the end. State
 * below is read and written from the UI thread, the shutter executor, the progress thread started
 * in toggleRecording and the composing thread started in onPictureTaken; isRecording and
 * pendingStop are volatile so a write on one of these threads is seen by the others.
 */
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements RectOnCamera.AutoFocusListener,
        View.OnClickListener, AudioEncoder.Callback2 {
    private int stickerPosition = 0;

    /**
     * Bound to the back button; exitRecording sets exportDirectly before finishing, so a recording
     * that completes afterwards is deleted by onRecordComplete instead of being opened in the
     * gallery.
     */
    class ExitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TemplateStickerRecordActivity.this.exitRecording();
        }
    }

    /**
     * Opens the filter bar, or closes it when one is already shown, because showFilterBar treats a
     * non-null filterBar as a request to dismiss it.
     */
    private class FilterBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TemplateStickerRecordActivity.this.showFilterBar();
        }
    }
    private boolean isCapturing = false;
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

    /**
     * Set to the current time when toggleRecording starts a recording; a stop request less than
     * 2000 ms later is refused with a toast and the recording goes on.
     */
    long recordStartTime = 0;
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
    private Bitmap gridOnBitmap;
    private boolean hasFrontCamera;
    private String outputPath;
    private ImageView borderImageView;
    private boolean hasBackCamera;
    protected CustomChronometer chronometer;
    /**
     * Canvas for composed template photos: buildFrameBitmap allocates it when cell 1 is processed,
     * drawTemplateLayout draws every cell into it, and the message handler saves or recycles it.
     * It is also set to null after a save that keeps the screen open.
     */
    private Bitmap capturedBitmap;
    protected String imagePath;
    /**
     * Target given in MediaStore.EXTRA_OUTPUT when the screen was started with
     * ACTION_IMAGE_CAPTURE; the 25186 message writes the JPEG there.
     */
    private Uri outputUri;
    private View maskView;
    private int screenOrientation;
    private int displayWidth;
    /**
     * onPictureTaken saves a frame directly only while this equals ONE_SINGLE_RECTANGLE; any other
     * value makes it collect cells for a template. adjustAspectRatio also switches on it to pick
     * the next cell's shape.
     */
    private BorderManager.BorderLayoutType borderLayout = BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE;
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
    private String timeState;
    View stickerView;
    private ImageView timerImage;
    private String timeFormat;
    View filterView;
    private View gridLayout;
    View musicView;
    private boolean isGridOn;
    View borderView;
    private Bitmap gridOffBitmap;
    private SpecialFilter specialFilter;
    private Bitmap timerOffBitmap;
    private FilterBarAdapter filterBarAdapter;
    private CameraLoader cameraController;
    private Bitmap timer3Bitmap;
    private Bitmap timer5Bitmap;
    private GLSurfaceView glSurfaceView;
    private Bitmap timer10Bitmap;
    private FilterBar2 filterBar;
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
    private View filterLayout;
    private ImageView switchCameraImage;
    private ImageView galleryImage;
    private ImageView musicImage;
    private View stickerLayout;
    private Bitmap shutterBitmap;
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
	/**
	 * Countdown before a template shot, in seconds; CountdownListener cycles it through 0, 3, 5
	 * and 7 and persists it, and startCountdown turns it into milliseconds.
	 */
	protected int countdownSeconds = 0;
    protected int burstCount = 1;
    /**
     * Cells captured so far for the current template; onPictureTaken compares it with
     * borderStyle.getCount() to know when every cell is in, and adjustAspectRatio reads it to
     * shape the next cell.
     */
    protected int capturedCount = 0;
    protected List<byte[]> frameDataList = new ArrayList<>();
    protected List<GPUFilterType> frameFilterTypes = new ArrayList<>();
    protected List<Boolean> frameMirrorFlags = new ArrayList<>();
    protected boolean isMultiShot = false;
    protected int captureInterval = 500;
    protected int captureIndex = 0;
    protected int borderIndex = 0;
    /**
     * Keeps recordTask's loop running; toggleRecording writes it on the shutter executor and the
     * progress thread reads it, hence volatile.
     */
    volatile boolean isRecording = false;
    long recordTime = 0L;
    protected String filterName;

	/**
	 * rebuildFilterChain clears this list and wraps it in a new FilterGroup on every call, so each
	 * rebuild starts from an empty chain.
	 */
	private List<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
    private FilterGroup filterChain = new FilterGroup(filterList);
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

	private int beautyLevel = 0;
    private float exposureScale = 1.0F;
    private boolean isFrontCamera = false;
    private boolean isMirror = true;
    private List<Boolean> frameFlags = new ArrayList<>();
    private boolean isHdrOn = false;
    private boolean isFlashOn = false;
    private int surfaceOffsetX = 0;
    private int surfaceOffsetY = 0;
    /**
     * Height divided by width of the visible preview area: updatePreviewLayout makes the surface
     * screenWidth times this value high. The default is 16:9; applyBorderShape switches between
     * 16/9 and 4/3, and template cells set their own ratios while shooting.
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
	GpuFilterHelper filterGroup = null;
    private int groupFilterIndex = 0;
    private BorderShapes.BorderShape borderShape;
    /**
     * The chained assignment also sets borderShape to RECTANGLE during field initialization;
     * initialBorderShape and selectedBorderShape further down do the same.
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
    int currentRecordMode = recordMode;
    /**
     * Set in onCreate when the intent action is ACTION_IMAGE_CAPTURE; the 25186 message then
     * returns the picture to the caller instead of opening the gallery.
     */
    private boolean isImageCaptureIntent = false;
    // Every two seconds hides the control panel and shows it again one second later, until stopped.
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            // stopHintLoop is checked only when a cycle starts, so the pending show step of the
            // current cycle still runs after it is set. The next cycle is queued before hiding,
            // which keeps the 2000 ms period independent of the 1000 ms show delay.
            if (!TemplateStickerRecordActivity.this.stopHintLoop) {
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
            // Each message code starts one step of the photo flow, and several steps post the next
            // code: 22359 clears the frame lists on a worker and posts 25700, which posts 25443,
            // which saves and gets 25186 or 24929 back from saveImage. The handler is created with
            // the activity on the main thread, so every step runs there even when sent from a
            // worker.
            switch (message.what) {
                // Crop failure: the half-built capturedBitmap is recycled and the progress dialog
                // closed; the preview is not restarted here.
                case 22102:
                    {
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.recycleBitmap(activity.capturedBitmap);
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Crop Bitmap failure", 1);
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        break;
                    }
                case 22359:
                    // Render mode 0 is RENDERMODE_WHEN_DIRTY, so the GL surface stops redrawing
                    // every frame while the shot is processed; 24672 and 24929 set it back to 1,
                    // continuous. Visibility 4 is INVISIBLE.
                    TemplateStickerRecordActivity.this.glSurfaceView.setRenderMode(0);
                    TemplateStickerRecordActivity.this.circleTimer.setVisibility(4);
                    // Clearing runs on a worker thread, then 25700 is sent back to the handler, so
                    // the save in 25443 starts only after the lists are empty.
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
                case 22616:
                    {
                        // Reached after a template cell when more cells are left. The border
                        // buttons stay disabled during the series, the next cell's ratio and shade
                        // views are set, the frame overlay advances to borderImageIndex + 1 and
                        // the preview restarts for the next shot.
                        TemplateStickerRecordActivity.this.lockCameraBorderContainer();
                        TemplateStickerRecordActivity.this.adjustAspectRatio();
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.setFrameBitmap(activity.borderStyle.getStyleIndex(), TemplateStickerRecordActivity.this.borderImageIndex + 1);
                        TemplateStickerRecordActivity.this.cameraController.camera.startPreview();
                        TemplateStickerRecordActivity activity1 = TemplateStickerRecordActivity.this;
                        float delay = activity1.countdownSeconds;
                        // A countdown of 0 hands control back to the user at once; 2 and 4 run the
                        // circle timer with the shutter disabled, and its onTimerOver later fires
                        // the flash for the next cell. Any other value leaves the buttons as they
                        // are.
                        if (delay == 0.0F) {
                            activity1.canSwitchCamera = true;
                            TemplateStickerRecordActivity.this.findViewById(R.id.ly_switch).setEnabled(true);
                            TemplateStickerRecordActivity.this.findViewById(R.id.camera_shutter).setEnabled(true);
                            break;
                        }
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
                case 22873:
                    {
                        // Cleanup after a save when the screen stays open: the camera restarts at
                        // the current preview size, the frame lists and the capturedBitmap
                        // reference are dropped, the dialog closes and the border buttons come
                        // back.
                        TemplateStickerRecordActivity.this.cameraController.restart(TemplateStickerRecordActivity.this.previewWidth, TemplateStickerRecordActivity.this.previewHeight);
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
                case 24672:
                    {
                        // Nothing to save: the capture is abandoned, continuous rendering resumes
                        // (mode 1) and the preview restarts if the camera still exists; otherwise
                        // a toast reports the lost camera instance.
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.recycleBitmap(activity.capturedBitmap);
                        TemplateStickerRecordActivity.this.glSurfaceView.setRenderMode(1);
                        TemplateStickerRecordActivity.this.enableBorderViews();
                        TemplateStickerRecordActivity activity1 = TemplateStickerRecordActivity.this;
                        activity1.isTakingPicture = false;
                        if (activity1.cameraController != null && TemplateStickerRecordActivity.this.cameraController.camera != null) {
                            TemplateStickerRecordActivity.this.cameraController.camera.startPreview();
                            break;
                        }
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Camera Instance Failure", 1);
                        break;
                    }
                case 24929:
                    {
                        // Save failed: the same recovery as 24672, plus a failure toast.
                        TemplateStickerRecordActivity.this.dismissProcessDialog();
                        TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                        activity.recycleBitmap(activity.capturedBitmap);
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Saved Failure", 1);
                        TemplateStickerRecordActivity.this.glSurfaceView.setRenderMode(1);
                        TemplateStickerRecordActivity.this.enableBorderViews();
                        TemplateStickerRecordActivity activity1 = TemplateStickerRecordActivity.this;
                        activity1.isTakingPicture = false;
                        if (activity1.cameraController != null && TemplateStickerRecordActivity.this.cameraController.camera != null) {
                            TemplateStickerRecordActivity.this.cameraController.camera.startPreview();
                            break;
                        }
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this.getApplication(), "Camera Instance Failure", 1);
                        break;
                    }
                case 25186:
                    {
                        // Save succeeded. The camera restarts first, then the picture is either
                        // handed to the gallery activity by file name together with the time-stamp
                        // settings and the share class, or written to the caller's target in
                        // capture-intent mode. Either way the activity finishes at the end of this
                        // case.
                        TemplateStickerRecordActivity.this.cameraController.restart(TemplateStickerRecordActivity.this.previewWidth, TemplateStickerRecordActivity.this.previewHeight);
                        TemplateStickerRecordActivity.this.isTakingPicture = false;
                        Log.i("LibStickerCamera",
                                "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:"
                                + Debug.getNativeHeapAllocatedSize() / 1024L);
                        TemplateStickerRecordActivity.this.frameFilterTypes.clear();
                        TemplateStickerRecordActivity.this.frameMirrorFlags.clear();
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
                            // Flag 65536 is FLAG_ACTIVITY_NO_ANIMATION, so the gallery opens
                            // without a transition; onRecordComplete sets the same flag.
                            intent.setFlags(65536);
                            TemplateStickerRecordActivity.this.startActivity(intent);
                        } else {
                            // Started for a result: hand the picture back to the caller.
                            Bitmap bitmap = BitmapFileUtils.readBitmap(TemplateStickerRecordActivity.this.getOriginalImageName());
                            // The caller gave an output URI. Any existing file at that path is
                            // deleted first, then the picture is written there as JPEG at quality
                            // 90. If the write fails, the exception is printed and RESULT_CANCELED
                            // (0) is returned.
                            if (TemplateStickerRecordActivity.this.outputUri != null) {
                                String path = new UriPathResolver(TemplateStickerRecordActivity.this.getApplicationContext()).getPath(
                                        TemplateStickerRecordActivity.this.outputUri);
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                }
                                boolean written = false;
                                try {
                                    FileOutputStream stream = new FileOutputStream(file);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                    stream.flush();
                                    stream.close();
                                    written = true;
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent();
                                intent.setData(TemplateStickerRecordActivity.this.outputUri);
                                TemplateStickerRecordActivity.this.setResult(written ? -1 : 0, intent);
                                TemplateStickerRecordActivity.this.dismissProcessDialog();
                                TemplateStickerRecordActivity.this.finish();
                            } else {
                                // No target URI: the bitmap goes to sweetpipcam.jpg at the storage
                                // root through saveBitmapToSdcard, which compresses it as PNG, and
                                // its file URI is returned with RESULT_OK (-1).
                                Uri uri = Uri.fromFile(TemplateStickerRecordActivity.this.saveBitmapToSdcard("sweetpipcam.jpg", bitmap));
                                Intent intent = new Intent();
                                intent.setData(uri);
                                TemplateStickerRecordActivity.this.setResult(-1, intent);
                                TemplateStickerRecordActivity.this.dismissProcessDialog();
                                TemplateStickerRecordActivity.this.finish();
                            }
                        }
                        // activityPaused is static, so clearing it here is seen by any code that
                        // reads the flag after this activity is gone.
                        TemplateStickerRecordActivity.activityPaused = false;
                        TemplateStickerRecordActivity.this.finish();
                        break;
                    }
                case 25443:
                    {
                        // The bitmap may have been recycled by a failure path or by the flip step
                        // in onPictureTaken; only a live bitmap is saved, anything else goes to
                        // the 24672 recovery.
                        if (TemplateStickerRecordActivity.this.capturedBitmap != null
                                && !TemplateStickerRecordActivity.this.capturedBitmap.isRecycled()) {
                            TemplateStickerRecordActivity activity = TemplateStickerRecordActivity.this;
                            activity.saveImage(activity.capturedBitmap);
                            break;
                        }
                        TemplateStickerRecordActivity.this.messageHandler.sendEmptyMessage(24672);
                        break;
                    }
                case 25700:
                    {
                        TemplateStickerRecordActivity.this.messageHandler.sendEmptyMessage(25443);
                        break;
                    }
                case 25957:
                    // Recording started: the progress ring switches to its video look and the
                    // border, switch, countdown, gallery and music buttons are disabled. 26214,
                    // sent from onStopped, reverses both.
                    TemplateStickerRecordActivity.this.progressView.setVideo(true);
                    TemplateStickerRecordActivity.this.disableRecordControls();
                    break;
                case 26214:
                    TemplateStickerRecordActivity.this.progressView.setVideo(false);
                    TemplateStickerRecordActivity.this.enableRecordControls();
                    break;
                case 26471:
                    // Hides the first-run hint image; onResume posts this 3500 ms after showing
                    // it. Visibility 8 is GONE.
                    TemplateStickerRecordActivity.this.findViewById(R.id.prompt_msg_id).setVisibility(8);
                    break;
                case 26728:
                    // Starts the shutter flash animation on the light view; lightRunnable and
                    // delayedMessageTask send this after a 500 ms pause. mirrorPreview is static
                    // and no method of this class sets it back to false.
                    TemplateStickerRecordActivity.this.lightView.setVisibility(0);
                    TemplateStickerRecordActivity.this.lightView.startFlash();
                    TemplateStickerRecordActivity.mirrorPreview = true;
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    };
    /**
     * Sleeps 500 ms on the thread that runs it, then asks the handler for the flash animation, so
     * it must run on a worker thread to keep the sleep off the UI. delayedMessageTask below does
     * the same and is the one started after the torch is switched on.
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
    private Bitmap frameOffBitmap;
    private Bitmap beautyCloseBitmap;
    private Bitmap countdownCloseBitmap;
    private Bitmap noFilterBitmap;
    private Bitmap countdown3Icon;
    private Bitmap countdown5Icon;
    private LoopAudioPlayer recordingSession;
    private String musicTitle;
    protected BorderManager borderStyle;
    private int previewWidth;
    private int previewHeight;
    private double timeOffset;
    private Bitmap outputBitmap;
    protected PreviewListener videoRecorder;
    private Bitmap previewBitmap;
    private Bitmap thumbBitmap;
    private Bitmap countdown7Icon;
    private View flashButton;
    private Bitmap overlayBitmap;
    private Bitmap cropBitmap;
    private Bitmap flashOpenBitmap;
    private Bitmap flashCloseBitmap;
    private ExecutorService executor;
    private Bitmap blurBitmap;
    private Bitmap flashBitmap;
    private Bitmap flashLightCloseBitmap;
    private Bitmap intervalOffBitmap;
    private Bitmap bgBitmap;
    private Bitmap frameBitmap;
    private Bitmap frameOnBitmap;

    protected int borderPage = 0;
    private int clampedSize = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private BorderShapes.BorderShape initialBorderShape = borderShape = BorderShapes.BorderShape.RECTANGLE;

    /**
     * Raw ARGB frames of the current template series in shot order; the composing worker in
     * onPictureTaken reads entry i for cell i + 1.
     */
    private List<int[]> photoBuffers = new ArrayList<>();
    private boolean drawBorder = false;

    private ArrayList<Bitmap> sourceBitmaps = new ArrayList<>();

    private boolean recordEnabled = true;
    /**
     * Length cap of a recording and total of the progress ring, in milliseconds; recordTask steps
     * toward it by frameIntervalMs.
     */
    private long captureTotalMillis = 10000L;
    private long frameIntervalMs = 100;
    /**
     * True from a start in toggleRecording until the matching stop; recordTask reads it under the
     * activity lock to decide whether reaching the cap should stop the recording.
     */
    protected volatile boolean pendingStop = false;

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
    private boolean barPending = false;
    private boolean isProcessing = false;
    private boolean faceTracking = false;

    // Toggles the grid line layout and its icon
    private class PanelToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(gridLineLayout.getVisibility() == View.INVISIBLE){
                gridLineLayout.setVisibility(View.VISIBLE);
                gridlineImage.setImageBitmap(gridlineBitmap);
            }else {
                gridLineLayout.setVisibility(View.INVISIBLE);
                gridlineImage.setImageBitmap(gridlineCloseBitmap);
            }
        }
    }

    /**
     * Runs on its own thread for each recording. It advances the progress ring in frameIntervalMs
     * steps until captureTotalMillis is passed or isRecording is cleared, subtracting the time the
     * ring update took from each sleep so steps stay near 100 ms. With the 10000 ms cap the ring
     * is drawn at 0 through 10000 in 101 steps.
     */
    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            faceTracking = false;
            Log.i("lucav","recordRunnable");
            long timeCount = 0;
            while (timeCount <= captureTotalMillis && isRecording) {
                long frameStartTime = System.currentTimeMillis();
                progressView.setProcess((int) timeCount);
                long costTime = System.currentTimeMillis() - frameStartTime;
                if (frameIntervalMs - costTime > 0)
                    try {
                        Thread.sleep(frameIntervalMs - costTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                timeCount += frameIntervalMs;
                if(timeCount  >  1000){
                    Log.i("lucav","recordRunnable   timeCount > 1000");
                    faceTracking = true;
                }
            }
            // timeCount under 1000 means the loop ended before ten 100 ms steps: the recording is
            // stopped with discard set, its file removed from the media store or disk, and a toast
            // reports the short recording.
            if (timeCount < 1000) {
                faceTracking = false;
                pendingStop = false;
                progressView.setProcess(0);
                Log.i("lucav","recordRunnable   timeCount < 1000");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("Test","recordRunnable   timeCount < 1000 stopRecording");
                        videoRecorder.stopRecording(true);
                        deleteMediaByPath(videoPath);
                        ToastUtils.showToastText(TemplateStickerRecordActivity.this,"Recording time is too short!", 0);
                    }
                });
            } else {
                Log.i("lucav","recordRunnable   timeCount > 1000");
                faceTracking = true;
                // At the cap the recording is still on (pendingStop): it is stopped as the stop tap
                // would. After a stop tap pendingStop is false and nothing is called here.
                synchronized (TemplateStickerRecordActivity.this) {
                    if(pendingStop){
                        toggleRecording(false, false);
                    }
                }
            }
        }
    };

    private Runnable executeRunnable = new Runnable() {
        @Override
        public void run() {
            executor.execute(recordTask);
        }
    };
    private int frameCounter = 0;

    private Boolean flashOn = Boolean.FALSE;
    private String[] permissionList = null;

    private String pendingPath = null;
    private String lockStatus = null;
    private float scaleStart = 0.0f;
    private float scaleEnd = 1.0f;
    private float progressStart = 0.0f;
    private float progressEnd = 1.0f;
    protected boolean autoFocus = true;
    private int audioStartMs = 0;
    private int audioEndMs = -1;
    protected boolean exportDirectly = false;

    /**
     * Loads the background music settings and prepares the audio player.
     */
    private void loadRecordSettings() {
        // Restores the music chosen earlier from CameraSettings and prepares the player with its
        // start and end points; playback itself starts only when toggleRecording begins a
        // recording. An empty or null path leaves the player unprepared.
        musicTitle = CameraSettings.getInstance().musicName;
        audioPath = CameraSettings.getInstance().musicPath;
        audioStartMs = CameraSettings.getInstance().musicStartMs;
        audioEndMs = CameraSettings.getInstance().musicEndMs;
        if (!TextUtils.isEmpty(audioPath)) {
            recordingSession.prepare(this, audioPath,false,audioStartMs,audioEndMs);
        }
    }

    /**
     * Recycle bitmap resources
     */
    private void recycleBitmaps() {

        // Each icon is recycled only if still live and then set to null, so a second call does
        // nothing. Icons decoded in initBitmaps but not listed here, such as the grid line and
        // vignette icons, are left to the garbage collector.
        if (intervalOffBitmap != null) {
            if (!intervalOffBitmap.isRecycled()) {
                intervalOffBitmap.recycle();
            }
            intervalOffBitmap = null;
        }
        if (bgBitmap != null) {
            if (!bgBitmap.isRecycled()) {
                bgBitmap.recycle();
            }
            bgBitmap = null;
        }
        if (frameBitmap != null) {
            if (!frameBitmap.isRecycled()) {
                frameBitmap.recycle();
            }
            frameBitmap = null;
        }
        if(frameOffBitmap != null){
            if(!frameOffBitmap.isRecycled()){
                frameOffBitmap.recycle();
            }
            frameOffBitmap = null;
        }
        if(frameOnBitmap != null){
            if(!frameOnBitmap.isRecycled()){
                frameOnBitmap.recycle();
            }
            frameOnBitmap = null;
        }
        if(cropBitmap != null){
            if(!cropBitmap.isRecycled()){
                cropBitmap.recycle();
            }
            cropBitmap = null;
        }
        if(flashOpenBitmap != null){
            if(!flashOpenBitmap.isRecycled()){
                flashOpenBitmap.recycle();
            }
             flashOpenBitmap = null;
        }
        if(flashCloseBitmap != null){
            if(!flashCloseBitmap.isRecycled()){
                flashCloseBitmap.recycle();
            }
            flashCloseBitmap = null;
        }

        if(blurBitmap != null){
            if(!blurBitmap.isRecycled()){
                blurBitmap.recycle();
            }
            blurBitmap = null;
        }
        if(flashBitmap != null){
            if(!flashBitmap.isRecycled()){
                flashBitmap.recycle();
            }
            flashBitmap = null;
        }
        if(flashLightCloseBitmap != null){
            if(!flashLightCloseBitmap.isRecycled()){
                flashLightCloseBitmap.recycle();
            }
            flashLightCloseBitmap = null;
        }
        if(filterBitmap != null){
            if(!filterBitmap.isRecycled()){
                filterBitmap.recycle();
            }
            filterBitmap = null;
        }
        if(noFilterBitmap != null){
            if(!noFilterBitmap.isRecycled()){
                noFilterBitmap.recycle();
            }
            noFilterBitmap = null;
        }

        if(countdown3Icon != null){
            if(!countdown3Icon.isRecycled()){
                countdown3Icon.recycle();
            }
            countdown3Icon = null;
        }
        if(countdown5Icon != null){
            if(!countdown5Icon.isRecycled()){
                countdown5Icon.recycle();
            }
            countdown5Icon = null;
        }
        if(countdown7Icon != null){
            if(!countdown7Icon.isRecycled()){
                countdown7Icon.recycle();
            }
            countdown7Icon = null;
        }

        if(beautyOnBitmap != null){
            if(!beautyOnBitmap.isRecycled()){
                beautyOnBitmap.recycle();
            }
            beautyOnBitmap = null;
        }
        if(beautyCloseBitmap != null){
            if(!beautyCloseBitmap.isRecycled()){
                beautyCloseBitmap.recycle();
            }
            beautyCloseBitmap = null;
        }

        if(countdownCloseBitmap != null){
            if(!countdownCloseBitmap.isRecycled()){
                countdownCloseBitmap.recycle();
            }
            countdownCloseBitmap = null;
        }
    }

    private void removeMusicView() {
        // Detaches the picker from its parent if attached, releases it and drops the reference;
        // with no picker shown it does nothing. The back key, the picker's own back callback, a
        // finished selection and onDestroy all come here.
        if (musicSelectView != null) {
            ViewGroup parent = (ViewGroup) musicSelectView.getParent();
            if (parent != null && parent.indexOfChild(musicSelectView) >= 0) {
                parent.removeView(musicSelectView);
            }
            musicSelectView.release();
            musicSelectView = null;
        }
    }

    /**
     * Initialize settings
     */
    private void initSettings() {
        // Runs on every resume. The stored isDrawBorder string decides whether drawTemplateLayout
        // adds white border lines: exactly "true" turns them on, any other stored value turns them
        // off, and a missing entry keeps the current value.
        restoreBorderViews();
        enableRecordControls();
        String val = PreferenceHelper.getPreference(getApplicationContext(), "setting", "isDrawBorder");
        if (val != null) {
            if ("true".equals(val)) {
                drawBorder = true;
            } else {
                drawBorder = false;
            }
        }
    }

    /**
     * Update the enabled state of the flash button
     */
    private void updateFlashButton() {
        // The button is enabled when the camera reports more than one flash mode; a null list or a
        // single mode, such as only "off", disables it unless cameraController.canUseFlash()
        // returns true. With no camera it is disabled.
        Camera camera = cameraController.camera;
        if (camera == null) {
            flashButton.setEnabled(false);
            return;
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        if (flashModes != null && flashModes.size() != 1) {
            flashButton.setEnabled(true);
        } else {
            flashButton.setEnabled(false);
            if (cameraController.canUseFlash()) {
                flashButton.setEnabled(true);
            }
        }
    }

    /**
     * Apply border shape change
     */
    private void applyBorderShape(BorderShapes.BorderShape shape) {
        // Resets the cell index, sets the overall ratio (SQUARE 16/9, RECTANGLE 4/3) and then, in
        // this order, resizes the surface, which sets previewWidth and previewHeight, repositions
        // shades and grid, restarts the camera at the new size, picks a matching preview size and
        // persists shape, ratio and index. RatioListener compares against the exact float values
        // written here.
        borderIndex = 0;
        borderShape = shape;
        switch (shape) {
            case SQUARE:
                aspectRatio = 16.0f / 9.0f;
                break;
            case RECTANGLE:
                aspectRatio = 4.0f / 3.0f;
                break;
        }
        updatePreviewLayout();
        layoutGuideViews();
        videoRecorder.setScaleType(PreviewListener.ScaleMode.CENTER_CROP);
        cameraController.restart(previewWidth, previewHeight);
        updatePreviewSize();
        CameraSettings.setBorderShape(borderShape);
        CameraSettings.setAspectRatio(aspectRatio);
        CameraSettings.setBorderIndex(borderIndex);
    }

    /**
     * Dynamically adjust aspect ratio
     */
    private void adjustAspectRatio() {
        // Picks the shape of the next template cell from how many cells are already taken, then
        // re-lays the shade views. For FOUR_RIGHTTOP_SMALL_SQUARE, after one shot (capturedCount
        // 1) the next cell is 1.5 times as tall as wide, otherwise square. Layouts tested with
        // capturedCount > 0 keep the current ratio before the first shot, and THREE_TOP_RECTANGLE
        // checks borderPage instead.
        switch (borderLayout) {
            case THREE_LEFT_SQUARE:
                if (capturedCount > 0) {
                    aspectRatio = 1;
                    layoutGuideViews();
                }
                break;
            case THREE_TOP_SQUARE:
                if (capturedCount > 0) {
                    aspectRatio = 1;
                    layoutGuideViews();
                }
                break;
            case FOUR_RIGHTTOP_SMALL_SQUARE:
                if (capturedCount == 1) {
                    aspectRatio = 3.0f / 2.0f;
                    layoutGuideViews();
                } else {
                    aspectRatio = 1;
                    layoutGuideViews();
                }
                break;
            case THREE_LEFTTBOTTOM_SMALL_SQUARE:
                if (capturedCount == 1) {
                    aspectRatio = 2.0f / 3.0f;
                    layoutGuideViews();
                } else {
                    aspectRatio = 2;
                    layoutGuideViews();
                }
                break;
            case TWO_BOTTOM_SMALL_SQUARE:
                if (capturedCount > 0) {
                    aspectRatio = 1.0f / 3.0f;
                    layoutGuideViews();
                }
                break;
            case THREE_LEFT_RECTANGLE:
                if (capturedCount > 0) {
                    aspectRatio = 4.0f / 3.0f;
                    layoutGuideViews();
                }
                break;
            case THREE_TOP_RECTANGLE:
                if (borderPage > 0) {
                    aspectRatio = 4.0f / 3.0f;
                    layoutGuideViews();
                }
                break;
            case FOUR_RIGHTTOP_SMALL_RECTANGLE:
                if (capturedCount == 1) {
                    aspectRatio = 2.0f;
                    layoutGuideViews();
                } else {
                    aspectRatio = 4.0f / 3.0f;
                    layoutGuideViews();
                }
                break;
            case THREE_LEFTTBOTTOM_SMALL_RECTANGLE:
                if (capturedCount == 1) {
                    aspectRatio = 8.0f / 9.0f;
                    layoutGuideViews();
                } else {
                    aspectRatio = 8.0f / 3.0f;
                    layoutGuideViews();
                }
                break;
            case TWO_BOTTOM_SMALL_RECTANGLE:
                if (capturedCount > 0) {
                    aspectRatio = 4.0f / 9.0f;
                    layoutGuideViews();
                }
                break;
        }
    }

    /**
     * Recycle bitmap list resources
     */
    private void recycleBitmapLists() {
        // Recycles every live bitmap in both lists, empties them and frees outputBitmap; null
        // entries and already recycled ones are skipped. Called from onDestroy.
        if (sourceBitmaps != null && sourceBitmaps.size() > 0) {
            for (int i = 0; i < sourceBitmaps.size(); i++) {
                Bitmap bitmap = sourceBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            sourceBitmaps.clear();
        }
        if (resultBitmaps != null && resultBitmaps.size() > 0) {
            for (int i = 0; i < resultBitmaps.size(); i++) {
                Bitmap bitmap = resultBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            resultBitmaps.clear();
        }
        if (outputBitmap != null && !outputBitmap.isRecycled()) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
    }

    /**
     * Turns one captured ARGB frame into template cell number position, counted from 1, and draws
     * it into capturedBitmap. It stores the frame width in clampedSize, sets aspectRatio for this
     * cell from the template style, works out the shaded margins of the preview for that ratio,
     * maps them into frame pixels to crop the visible part, scales the crop to the width from
     * computeBorderSize and hands it to drawTemplateLayout. Returns false when a bitmap could not
     * be made, and overwrites aspectRatio, offsetX, offsetY and clampedSize, which other layout
     * methods also read.
     */
    private boolean buildFrameBitmap(int[] frameBuffer, int position, int width, int height) {
        Bitmap tempBitmap = null;
        Matrix matrix = new Matrix();
        tempBitmap = Bitmap.createBitmap(frameBuffer, width, height, Bitmap.Config.ARGB_8888);
        if (tempBitmap == null) {
            return false;
        }
        clampedSize = tempBitmap.getWidth();

        // Compute the aspect ratio of this cell and the preview offsets
        Bitmap resizedBitmap = null;
        // Cell ratios are height over width. For style 6 the first cell is twice as tall as wide
        // and the rest square; in the rectangle branch each ratio is then multiplied by 4/3, so
        // style 6 cell 1 becomes 2 × 4/3 ≈ 2.67. Styles not listed keep the aspectRatio already
        // set.
        if (borderShape == BorderShapes.BorderShape.SQUARE) {
            if (borderStyle.getStyleIndex() == 6) {
                if (position == 1) {
                    aspectRatio =  2 ;
                } else {
                    aspectRatio = 1;
                }

            }
            if (borderStyle.getStyleIndex() == 7) {
                if (position == 1) {
                    aspectRatio = 1.0f / 2.0f;
                } else {
                    aspectRatio = 1;
                }
            }
            if (borderStyle.getStyleIndex() == 10) {
                if (position == 1) {
                    aspectRatio = 0.75f;
                } else if (position == 2) {
                    aspectRatio = 1.5f;
                } else if (position == 3) {
                    aspectRatio = 1;
                } else {
                    aspectRatio = 1;
                }

            }
            if (borderStyle.getStyleIndex() == 11) {
                if (position == 1) {
                    aspectRatio = 4.0f / 3.0f;
                } else if (position == 2) {
                    aspectRatio = 2.0f / 3.0f;
                } else if (position == 3) {
                    aspectRatio = 2.0f;
                }
            }
            if (borderStyle.getStyleIndex() == 12) {
                if (position == 1) {
                    aspectRatio = 2.0f / 3.0f;
                } else {
                    aspectRatio = 1.0f / 3.0f;
                }
            }
            // Same margin rule as layoutGuideViews: if the preview is at least as wide as the cell
            // needs, the surplus width becomes left and right margins, otherwise the surplus
            // height becomes top and bottom margins. For a 1080x1920 preview and a square cell,
            // 1080 < 1920, so offsetY = (1920 − 1080) / 2 = 420.
            if (previewWidth >= previewHeight / aspectRatio) {
                offsetX = 0;
                offsetY = 0;
                offsetX = Math.abs((int) ((previewWidth - previewHeight / aspectRatio) / 2.0f));
            } else {
                offsetX = 0;
                offsetY = 0;
                offsetY = Math.abs((int) ((previewHeight - previewWidth * aspectRatio) / 2.0f));
            }
        } else if (borderShape == BorderShapes.BorderShape.RECTANGLE) {

            if (borderStyle.getStyleIndex() == 6) {
                if (position == 1) {
                    aspectRatio = 2 ;
                } else {
                    aspectRatio = 1;
                }
                aspectRatio = aspectRatio * 4.0f/3.0f;
            }
            if (borderStyle.getStyleIndex() == 7) {
                if (position == 1) {
                    aspectRatio = 1.0f / 2.0f;
                } else {
                    aspectRatio = 1;
                }
                aspectRatio = aspectRatio * 4.0f/3.0f;
            }
            if (borderStyle.getStyleIndex() == 10) {
                if (position == 1) {
                    aspectRatio = 0.75f;
                } else if (position == 2) {
                    aspectRatio = 1.5f;
                } else if (position == 3) {
                    aspectRatio = 1;
                } else {
                    aspectRatio = 1;
                }
                aspectRatio = aspectRatio * 4.0f/3.0f;

            }
            if (borderStyle.getStyleIndex() == 11) {
                if (position == 1) {
                    aspectRatio = 4.0f / 3.0f;
                } else if (position == 2) {
                    aspectRatio = 2.0f / 3.0f;
                } else if (position == 3) {
                    aspectRatio = 2.0f;
                }
                aspectRatio = aspectRatio * 4.0f/3.0f;
            }
            if (borderStyle.getStyleIndex() == 12) {
                if (position == 1) {
                    aspectRatio = 2.0f / 3.0f;
                } else {
                    aspectRatio = 1.0f / 3.0f;
                }
                aspectRatio = aspectRatio * 4.0f/3.0f;
            }
            if (previewWidth >= previewHeight / aspectRatio) {
                offsetX = 0;
                offsetY = 0;
                offsetX = Math.abs((int) ((previewWidth - previewHeight / aspectRatio) / 2.0f));
            } else {
                offsetX = 0;
                offsetY = 0;
                offsetY = Math.abs((int) ((previewHeight - previewWidth * aspectRatio) / 2.0f));
            }
        }

        int cropStartX, cropStartY, cropWidth, cropHeight;
        float scaleRatio;
        // Margins are converted to frame pixels with the frame-to-preview scale, then the crop is
        // centered along the other axis. Frame 1080x1920, preview 1080x1920, ratio 1: scaleRatio
        // 1, cropStartY 420, delta 1080, cropStartX 0, so the crop starts at (0, 420).
        if (aspectRatio >= 1) {
            scaleRatio = tempBitmap.getHeight() * 1.0f / previewHeight;
            cropStartY = Math.abs((int) (offsetY * scaleRatio));
            float delta = tempBitmap.getHeight() - cropStartY * 2;
            cropStartX = (int) ((tempBitmap.getWidth() - delta / aspectRatio) / 2.0f);
        } else {
            scaleRatio = tempBitmap.getWidth() * 1.0f / previewWidth;
            cropStartX = Math.abs((int) (offsetX * scaleRatio));
            float delta = tempBitmap.getWidth() - cropStartX * 2;
            cropStartY = (int) ((tempBitmap.getHeight() - delta * aspectRatio) / 2.0f);
        }
        if (cropStartY < 0) {
            cropStartY = 0;
        }
        if (cropStartX < 0) {
            cropStartX = 0;
        }

        // Crop size is the scaled preview size minus both margins; in the example above cropHeight
        // = 1920 − 840 = 1080 and cropWidth = 1080 / 1 = 1080.
        if (aspectRatio >= 1) {
            cropHeight = (int) (previewHeight * scaleRatio - cropStartY * 2);
            cropWidth = (int) (cropHeight / aspectRatio);
        } else {
            cropWidth = (int) (previewWidth * scaleRatio - cropStartX * 2);
            cropHeight = (int) (cropWidth * aspectRatio);
        }
        // If the crop would run past the frame, the full width and/or height is used instead, so
        // createBitmap is never asked for an area outside the source.
        if (cropStartX + cropWidth > tempBitmap.getWidth()) {
            if (cropStartY + cropHeight > tempBitmap.getHeight()) {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
            } else {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, 0, cropStartY, tempBitmap.getWidth(), cropHeight);
            }

        } else {
            if (cropStartY + cropHeight > tempBitmap.getHeight()) {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, cropStartX, 0, cropWidth, tempBitmap.getHeight());
            } else {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, cropStartX, cropStartY, cropWidth, cropHeight);
            }
        }

        // Bitmap.createBitmap may return the source itself when the crop covers all of it, so the
        // frame is recycled only when a new bitmap was made.
        if(tempBitmap != resizedBitmap){
            if (!tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
            tempBitmap = null;
        }

        // The crop is scaled so its width equals the cell width from computeBorderSize, and the
        // target is that width by width × aspectRatio. With a cell width of 540 and a 1080-wide
        // crop the scale is 0.5.
        int borderSize = computeBorderSize(position);
        float scale = borderSize * 1.0f / (resizedBitmap.getWidth() * 1.0f);
        matrix.postScale(scale, scale, 0, 0);
        tempBitmap = Bitmap.createBitmap(borderSize, (int) (borderSize * aspectRatio), Bitmap.Config.ARGB_8888);
        if (tempBitmap.isRecycled()) {
            return false;
        }
        Canvas canvas = new Canvas(tempBitmap);
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        canvas.drawBitmap(resizedBitmap, matrix, null);
        if(resizedBitmap != tempBitmap){
            if(!resizedBitmap.isRecycled()){
                resizedBitmap.recycle();
            }
        }
        // Cell 1 starts a new composition: any old capturedBitmap is recycled and a blank one is
        // made clampedSize wide, square or 4/3 as tall for the rectangle shape. computeBorderSize
        // has already rewritten clampedSize, so the canvas matches the capped width.
        if (position == 1) {
            int captureSize = clampedSize;
            if (capturedBitmap != null) {
                if (!capturedBitmap.isRecycled()) {
                    capturedBitmap.recycle();
                }
                capturedBitmap = null;
            }
            if (borderShape == BorderShapes.BorderShape.RECTANGLE) {
                capturedBitmap = Bitmap.createBitmap(captureSize, (int) (captureSize * 4 / 3.0f), Bitmap.Config.ARGB_8888);
            } else {
                capturedBitmap = Bitmap.createBitmap(captureSize, captureSize, Bitmap.Config.ARGB_8888);
            }
        }
        //截帧图片绘制处理
        drawTemplateLayout(tempBitmap, position);
        System.gc();
        return true;
    }
	private String savedFilePath;
	private Bitmap resultBitmap;
	private boolean cameraActive = false;
	private boolean destroyed = false;
	private int recordCount = 0;
	private double recordElapsedTime = 0.0;


	/**
	 * The filter button opens the filter bar, or closes it if it is already shown.
	 */
	private class CaptureClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showFilterBar();
		}
	}
	
	/**
	 * Returns true only when the media store removed exactly one row for the path, or when the
	 * path has no media row and the file itself was deleted. Any exception is printed and yields
	 * false, and the cursor is closed in every case.
	 */
	private boolean deleteMediaByPath(String videoPath) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// The path is matched against the video table's DATA column.
			cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Video.Media._ID },
					MediaStore.Video.Media.DATA + "=?",
					new String[]{videoPath}, null);
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				int jj = getContentResolver().delete(contentUri, null, null);
				if(jj == 1){
					result = true;
				}
			} else {//媒体库中没有记录时直接删除文件
				File file = new File(videoPath);
				if (file.exists()) {
					result = file.delete();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}


	/**
	 * 按模版布局把第index格的图片画到capturedBitmap上，
	 * 画最后一格时根据drawBorder画出边框线
	 *
	 * @param template 当前格的图片
	 * @param index 格子序号，从1开始
	 */
	private void drawTemplateLayout(Bitmap template, int index) {
		// The canvas draws straight onto capturedBitmap, so buildFrameBitmap must have created it
		// for cell 1 before any later cell arrives. Cells sit at fixed fractions of the composed
		// width; with width 1080 the three-across style places cells at x = 0, 360 and 720.
		Canvas canvas = new Canvas(capturedBitmap);
		int width = clampedSize;
		// 抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// fDiff is the composed height over width: a 1080-wide rectangle result is 1440 high, a
		// square one 1080. Border lines are drawn when a style's last cell is drawn, inset by half
		// the 10 px stroke from createWhitePaint so the outer lines stay fully inside the bitmap.
		float fDiff = borderShape == BorderShapes.BorderShape.RECTANGLE ? 4f / 3f : 1f;
		int format = borderStyle.getStyleIndex();
		switch (format) {
			case 1: {
				// 单格
				canvas.drawBitmap(template, null, new Rect(0, 0, width, (int) (width * fDiff)),
						null);
				if (drawBorder) {
					Paint paint = createWhitePaint();
					float fLineWidth = paint.getStrokeWidth();
					// 画模版
					float fOffset = fLineWidth / 2f;
					float fX1 = 0f + fOffset;
					float fY1 = 0f + fOffset;
					float fX2 = width - fOffset;
					float fHeight = width * fDiff;
					float fY2 = fHeight - fOffset;
					// 上线
					canvas.drawLine(0f, fY1, width, fY1, paint);
					// 右线
					canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
					// 下线
					canvas.drawLine(0f, fY2, width, fY2, paint);
					// 左线
					canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
				}
			}
			break;
			case 2: {
				// 左右两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 3: {
				// 上下两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fY3 = width * fDiff / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 4: {
				// 横向三格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 3f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, width * 2 / 3f, 0, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 3f;
							float fX4 = fX3 * 2;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
							canvas.drawLine(fX4, 0f, fX4, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 5: {
				// 纵向三格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 3f, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff * 2 / 3f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fY3 = fHeight / 3f;
							float fY4 = fY3 * 2;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(0f, fY4, width, fY4, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 6: {
				// 左一格，右侧上下两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
							canvas.drawLine(fX3, fY3, width, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 7: {
				// 上一格，下方左右两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						break;
					case 3:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						Paint paint = createWhitePaint();
						float fLineWidth = paint.getStrokeWidth();
						// 画模版
						float fOffset = fLineWidth / 2f;
						float fX1 = 0f + fOffset;
						float fY1 = 0f + fOffset;
						float fX2 = width - fOffset;
						float fHeight = width * fDiff;
						float fY2 = fHeight - fOffset;
						float fX3 = width / 2f;
						float fY3 = fHeight / 2f;
						// 上线
						canvas.drawLine(0f, fY1, width, fY1, paint);
						// 右线
						canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
						// 下线
						canvas.drawLine(0f, fY2, width, fY2, paint);
						// 左线
						canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
						// 中间线
						canvas.drawLine(0f, fY3, width, fY3, paint);
						canvas.drawLine(fX3, fY3, fX3, fHeight, paint);
						break;
					default:
						break;
				}
			}
			break;
			case 8: {
				// 田字四格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						break;
					case 4:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2;
							float fY3 = fHeight / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 9: {
				// 三行两列六格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff / 3f, null);
						break;
					case 4:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 3f, null);
						break;
					case 5:
						canvas.drawBitmap(template, 0, width * fDiff * 2f / 3f, null);
						break;
					case 6:
						canvas.drawBitmap(template, width / 2f, width * fDiff * 2f / 3f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 3f;
							float fY4 = fY3 * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(0f, fY4, width, fY4, paint);
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 10: {
				// 上方左宽右窄两格，下方左右两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						// Style 10 puts its second top cell two thirds across, next to the first
						// cell that computeBorderSize sizes at two thirds of the width; the bottom
						// row splits in half.
						canvas.drawBitmap(template, width * 2f / 3f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						break;
					case 4:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 2f;
							float fX4 = width / 3f * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(fX3, fY3, fX3, fHeight, paint);
							canvas.drawLine(fX4, 0f, fX4, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 11: {
				// 左侧上下两格，右侧一格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						// Style 11 stacks cell 2 two thirds down the left half and puts cell 3 in
						// the right half from the top.
						canvas.drawBitmap(template, 0, width * fDiff / 3f * 2f, null);
						break;
					case 3:
						canvas.drawBitmap(template, width / 2f, 0, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 3f * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
							canvas.drawLine(0f, fY3, fX3, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 12: {
				// 上下两格，上格占2/3
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 3f * 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fY3 = fHeight / 3f * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			// Unknown style numbers draw nothing, leaving capturedBitmap blank.
			default: {
			}
			break;

		}
	}

	/**
	 * 若摄像头未准备好，50ms后重试
	 */
	private void waitUntilReady() {
		// cameraActive is set before polling, so onResume does not start a second loop while one
		// is waiting. The check repeats every 50 ms on the message handler until the controller
		// reports a preview size or the activity is destroyed, then lays out the shade and grid
		// views; an exception from the check is printed and layout still runs.
		cameraActive = true;
		try {
			if (cameraController.getPreviewSize() == null) {
				messageHandler.postDelayed(new Runnable() {
					public void run() {
						if (!destroyed) {
							waitUntilReady();
						}
					}
				}, 50);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		layoutGuideViews();
	}

	/**
	 * 更新preview layout
	 */
	private void updatePreviewLayout() {
		// 设置预览尺寸
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) glSurfaceView.getLayoutParams();
		// Fits a surface width × aspectRatio high into the screen. On a 1080x2340 screen at 4/3
		// the result is 1080x1440; at 16/9 on a 1080x1800 screen 1920 ≥ 1800, so the height is
		// capped to 1800 and the width becomes 1800 / 1.78 ≈ 1012. The camera start,
		// layoutGuideViews and buildFrameBitmap read the previewWidth and previewHeight set here.
		if (screenWidth * aspectRatio >= screenHeight) {
			layoutParams.width = (int) (screenHeight / aspectRatio);
			layoutParams.height = screenHeight;
		} else {
			layoutParams.height = (int) (screenWidth * aspectRatio);
			layoutParams.width = screenWidth;
		}
		previewHeight = layoutParams.height;
		previewWidth = layoutParams.width;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		glSurfaceView.setLayoutParams(layoutParams);
	}
	/**
	 * Horizontal gap left when the preview is narrower than the screen; initViews sets it to half
	 * the unused width and layoutGuideViews adds it to the vertical grid lines.
	 */
	private int gridOffsetX = 0;
	private View gridLineLayout;
	private boolean isMirrored = false;
	String cameraParams;
	private String currentPhotoPath;
	private String frontMirrorSetting;
	private boolean cameraReady;
	protected boolean filterBarShown = false;
	private boolean isFlashing;
	private boolean beautyEnabled = true;
	protected int barHeight;
	private FrameLayout.LayoutParams containerParams;
	int halfValueWidth = 0;
	int trackWidth = 0;
	int trackOffset = 0;
	private TextView exposureValueText;
	int exposureProgress = 20;
	private PopupWindow adjustPopup;
	/**
	 * Holds the camera's minimum exposure compensation, read in initExposureSeekBar and used for
	 * the negative half of the exposure label.
	 */
	private int displayRotation;
	private View adjustView;
	private int cameraDisplayId = 0;
	private boolean filterEnabled = false;
	private int displayOrient = 0;
	private boolean halfFrame = false;
	private Matrix transformMatrix = new Matrix();

	View firstTabView;

	View secondTabView;

	View thirdTabView;

	View fourthTabView;

	View fifthTabView;
	private ImageView borderTopAnimImage;
	private Bitmap focusLockOffIcon;
	private Bitmap flashOffIcon;
	private ImageView iconView;
	private AnimationSet panelAnimation;
	private View overlayView;
	private View panelView;



	private int computeBorderSize(int type) {

		// Caps the cell base size and returns the width each cell is scaled to. A 1440-wide frame
		// on a 1080-wide screen has min 1080, not under 960, so the size drops to 1080; with 720
		// and 1080, min 720 < 960 and 720 ≤ 1080, so it rises to 1080. Either way clampedSize
		// takes the result.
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
		// Per style and cell type the base is divided for cells that take half or a third of the
		// result; 0.99 is added before truncation, so 1080 / 3 = 360.0 stays 360 while 1000 / 3 =
		// 333.33 becomes 334. Styles not listed, and style 7 cell 1, use the full base.
		if (borderShape == BorderShapes.BorderShape.RECTANGLE) {
			switch (borderStyle.getStyleIndex()) {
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
			height=height+0.99f;
		} else {
			switch (borderStyle.getStyleIndex()) {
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




	private void layoutGuideViews() {
		// Sizes the four shade views to the margins between the surface and the target ratio and
		// places the rule-of-thirds grid inside the unshaded area. For a 1080x1920 surface at 4/3,
		// 1080 is less than 1920 / (4/3) = 1440, so offsetY = (1920 − 1440) / 2 = 240: top and
		// bottom shades are 240 high, vertical lines sit at x 360 and 720 plus gridOffsetX with
		// height 1440, and horizontal lines at y 720 and 1200.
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
		int gridLeftMargin = (previewWidth - offsetX * 2) / 3 + gridOffsetX + offsetX;
		gridVOneParams.leftMargin = gridLeftMargin;
		gridVOneParams.height = gridHeight - offsetY * 2;
		gridVOneParams.topMargin = offsetY;
		gridVTwoParams.leftMargin = (previewWidth - offsetX * 2) / 3 * 2 + gridOffsetX + offsetX;
		gridVTwoParams.height = gridHeight - offsetY * 2;
		gridVTwoParams.topMargin = offsetY;
		gridHOneParams.topMargin = (gridHeight - offsetY * 2) / 3 + offsetY;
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

	/**
	 * Re-enables the two border buttons after a capture ends; a view the layout lacks is skipped.
	 */
	private void enableBorderViews() {
		if (findViewById(R.id.camera_border_container) != null) {
			findViewById(R.id.camera_border_container).setEnabled(true);
		}
		if (findViewById(R.id.camera_border) != null) {
			findViewById(R.id.camera_border).setEnabled(true);
		}
	}

	/**
	 * Same effect as enableBorderViews; initSettings calls it on every resume.
	 */
	private void restoreBorderViews() {
		if (findViewById(R.id.camera_border_container) != null) {
			findViewById(R.id.camera_border_container).setEnabled(true);
		}
		if (findViewById(R.id.camera_border) != null) {
			findViewById(R.id.camera_border).setEnabled(true);
		}
	}

    private class HdrClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Toggles the scene mode between HDR and AUTO; when the camera reports no scene mode
            // at all nothing changes.
            Camera.Parameters parameters = cameraController.camera.getParameters();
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


	/**
	 * The 10 px stroke width is what drawTemplateLayout halves to inset its outer border lines.
	 */
	private Paint createWhitePaint() {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(10);
		return paint;
	}


	private void setFrameBitmap(int number ,int frameNumber) {
		// Loads the frame art for template style number from assets, r for rectangle and s for
		// square: number 8, frame 2 and a rectangle read sticker_frame/frame_ani/r/frame_08_2.png
		// for the overlay that fades out and frame_08.png for the static icon. The icon is
		// replaced only when frameNumber is 1 or less, and nothing changes if the overlay comes
		// back null.
		Log.i("stickerpic","setFrameViewBackground   indexType:"+number+"   index:"+frameNumber);
		String type="r";
		if(borderShape == BorderShapes.BorderShape.SQUARE){
			type="s";
		}
		Bitmap bitmap_top=null;
		Bitmap bitmap_bottom = BitmapLoader2.loadAssetBitmap(getApplicationContext().getResources(), "sticker_frame/frame_ani/"+type+"/frame_0" + number +".png");
		bitmap_top = BitmapLoader2.loadAssetBitmap(getApplicationContext().getResources(), "sticker_frame/frame_ani/"+type+"/frame_0" + number +"_"+frameNumber  + ".png");
		if(bitmap_top  != null) {
			Log.i("stickerpic","bitmap_top  :"+bitmap_top .getByteCount()+"  w:"+bitmap_top.getWidth());
		}
		if ( bitmap_top != null && !bitmap_top.isRecycled()) {
			Log.i("stickerpic","imageView != null && bitmap_top != null && !bitmap_top.isRecycled()");
			if(borderTopAnimImage != null) {
				borderTopAnimImage.setImageBitmap(null);
			}


			borderTopAnimImage.setImageBitmap(bitmap_top);

			if(frameNumber <= 1) {
				iconView.setImageBitmap(bitmap_bottom);
			}

			ViewAnimations.fadeOut(borderTopAnimImage);
		}
	}


	/**
	 * Maps a filter type to the label shown on screen; several labels differ from the enum name,
	 * e.g. ALSA shows as Judy and LILIANE as Marlene. NOFILTER and any type not listed show
	 * Original.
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
	 * Makes the white-balance buttons behave like a radio group: all five are cleared and only the
	 * tapped one is selected. Buttons never bound by setupWhiteBalanceOptions are null and
	 * skipped.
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
	 * barHeight pixels high and shown at twice that offset below the top of
	 * bottom_tool_parent.
	 */
	private void showCameraAdjustPopup() {
		findViewById(R.id.camera_adjust_img_ly).setVisibility(View.INVISIBLE);
		Camera.Parameters tempParams = this.cameraController.camera.getParameters();
		this.cameraParams = tempParams.flatten();
		int bottom = findViewById(R.id.topbar).getHeight()/2;
		if (this.adjustView == null) {
			this.adjustView = LayoutInflater.from(this).inflate(R.layout.view_camera_adjust, null);
		}
		// The white-balance row, ISO row and exposure bar are set up on the reused view before
		// every show, so they reflect the current camera.
		setupWhiteBalanceOptions(this.adjustView);
		hideIsoLayout(this.adjustView);
		initExposureSeekBar(this.adjustView);
		this.adjustPopup = new PopupWindow(this.adjustView, -1, this.barHeight, true);
		this.adjustPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		this.adjustPopup.setFocusable(true);
		ColorDrawable tempColor = new ColorDrawable(Color.parseColor("#99242525"));
		this.adjustPopup.setBackgroundDrawable(tempColor);
		this.adjustPopup.setAnimationStyle(R.style.mypopwindow_anim_style);
		this.adjustPopup.showAtLocation((View) findViewById(R.id.bottom_tool_parent), Gravity.TOP, 0, this.barHeight * 2);
	}


	/**
	 * Reads four setting strings on every resume. frontMirrorSetting equal to "close" makes
	 * onPictureTaken flip shots left to right; timeState and timeFormat are passed on to the
	 * gallery activity.
	 */
	private void loadSettings() {
		this.currentPhotoPath = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "shutter_sound");
		this.frontMirrorSetting = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "frontmirror");
		this.timeState = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "time_stamp");
		this.timeFormat = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "time_format");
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


	private Camera.Size findPreviewSize(int requestedSize) {
		// Lets CameraSizeSelector choose from the camera's supported preview sizes for the
		// requested size; updatePreviewSize passes previewHeight. Returns null with no controller
		// or camera, or on any exception or error, and toggleRecording then falls back to the
		// screen size.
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

	private long getTotalMemory(Context context) {
		// Returns total device RAM in bytes from ActivityManager.MemoryInfo.totalMem, or -1 below
		// API 16 or if the lookup throws; onCreate treats -1 like a low-memory device.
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
		// Refreshes previewSize from the current previewHeight; toggleRecording passes its height
		// and width to the recorder, so this runs after every surface resize.
		this.previewSize = findPreviewSize(this.previewHeight);
	}

	private void exitActivity() {
		finish();
	}


	private void startRecordTimer() {
		// Binds the on-screen chronometer and zeroes its base; toggleRecording resets the base
		// again and starts it when recording begins.
		this.chronometer = (CustomChronometer) findViewById(R.id.chronometer);
		this.chronometer.setBase(SystemClock.elapsedRealtime());
	}

	private void initExposureSeekBar(View view) {
		//曝光值选择条
		this.exposureSeekBar = (SeekBar) view.findViewById(R.id.camera_adjust_seekbar);
		// The bar runs 0 to 100 with 50 as neutral; progress / 100 goes to setExposure, and the
		// label shows the matching compensation step. With max 12 and min −12, progress 75 shows 6
		// and progress 25 shows −6. The label's left margin follows the thumb, with padding for
		// the track inset and halfValueWidth to center it.
		int padding = ScreenUtils.dip2px(this.getApplicationContext(), 20.0f);
		// Label height is five thirty-sixths of barHeight, so 360 gives 50.
		int tab_top = (int) (this.barHeight / 3.0f / 12.0f * 5);
		this.exposureValueText = (TextView) view.findViewById(R.id.num_tv);
		// The label layout and the camera's exposure range are read only the first time the bar is
		// set up; later calls reuse them.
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
				TemplateStickerRecordActivity.this.containerParams.leftMargin = (int) (progressScale * (TemplateStickerRecordActivity.this.trackWidth - padding * 2) + TemplateStickerRecordActivity.this.trackOffset + padding - TemplateStickerRecordActivity.this.halfValueWidth);
				TemplateStickerRecordActivity.this.exposureValueText.setLayoutParams(TemplateStickerRecordActivity.this.containerParams);
				if (TemplateStickerRecordActivity.this.exposureProgress >= 50) {
					TemplateStickerRecordActivity.this.exposureValueText.setText("" + (int) ((TemplateStickerRecordActivity.this.exposureProgress - 50) / 50f * TemplateStickerRecordActivity.this.maxExposure));
				} else {
					TemplateStickerRecordActivity.this.exposureValueText.setText("" + (-(int) ((TemplateStickerRecordActivity.this.exposureProgress - 50) / 50f * TemplateStickerRecordActivity.this.displayRotation)));
				}
			}
		});
		// A stored nonzero compensation is turned back into a bar position: value 6 with max 12
		// gives 6 / 12 × 50 + 50 = 75.
		if (this.cameraDisplayId != 0) {
			this.exposureSeekBar.setProgress(this.cameraDisplayId);
			if (this.cameraDisplayId >= 0) {
				this.exposureSeekBar.setProgress((int) (this.cameraDisplayId / ((this.maxExposure) * 1f) * 50 + 50));
				this.exposureValueText.setText("" + this.cameraDisplayId);
			}
		}
	}

	private void hideIsoLayout(View view) {
		view.findViewById(R.id.camera_iso_layout).setVisibility(View.GONE);
	}
    /**
     * Static, so it is shared by all instances and outlives this activity; every flash start in
     * this class sets it to true.
     */
    public static boolean mirrorPreview = false;
    protected float cameraAspectOffset = 0f;
    private CameraProvider cameraProvider;
    private boolean useFilterOverlay;
    private float zoomFactor = 1.0f;
    private float ratioThreshold = 0.34f;
    private float scaleFactor = 1.0f;
    private int maxSeekDistance;
	private boolean frontCamera = false;
    private boolean initialCameraSetup;

    private View tapLayout;
    private View flashButton2;
    private View topbarToggleView;
    /**
     * Sample image for the filter bar thumbnails; onPause recycles it and showFilterBar decodes it
     * again when it is null or recycled.
     */
    protected Bitmap cachedBitmap;
    private LinearLayout blockerView;

    protected FrameLayout filterContainer;

    private FrameLayout effectContainer;
    protected FrameLayout barContainer;
    private CountDownTimerView countDownView;

    private View effectView;

    private Bitmap filterOnBitmap;
    private Bitmap filterOffBitmap;
    private Bitmap hdrOpenBitmap;
    private Bitmap gridlineBitmap;
    private Bitmap gridlineCloseBitmap;
    private Bitmap sceneModeSteadyIcon;
    private Bitmap flashLightBitmap;
    private View moreLayout;
    private ImageView sceneModeImage;
    private View steadyPhotoLayout;
    private ImageView gridlineImage;
    private View vignetteLayout;
    private ImageView toggleView;
    private View gridlineLayout;
    private ImageView cameraSwitchButton;
    private View settingLayout;
    private Handler handler = new Handler();
    private SeekBar adjustSeekBar;
    private FrameLayout adjustImageLayout;
    private ImageView filterButton;
    private TakePictureLightView lightView;
    private String[] optionNames = null;
    private boolean isTorchActive = false;

    private ShowMessage messageView;
    private int previewHeightPx = 0;
    private int previewBottomPx = 0;

    public void setProcessing(boolean state) {
        isProcessing = state;
    }

    /**
     * Applies a music choice from either picker. A non-empty path prepares the player for the
     * chosen range and starts looping it as a preview; an empty or null path stops playback.
     * Title, path and range go to CameraSettings so loadRecordSettings restores them on the next
     * resume, and the inline picker is closed.
     */
    protected void onMusicSelected(String audioPath, int startMs, int endMs) {
        this.audioPath = audioPath;
        if (!TextUtils.isEmpty(audioPath)) {
            audioStartMs = startMs;
            audioEndMs = endMs;
            recordingSession.prepare(this, this.audioPath, false, startMs, endMs);
            recordingSession.loopPlayback();
        } else {
            recordingSession.stop();
        }
        CameraSettings.setMusicTitle(musicTitle);
        CameraSettings.setMusicPath(this.audioPath);
        CameraSettings.setMusicStartMs(audioStartMs);
        CameraSettings.setMusicEndMs(audioEndMs);
        removeMusicView();
    }

    private void showMusicSelect() {
        // With autoFocus set, the music library opens as a separate activity limited to this
        // package, and its result arrives in onActivityResult with request code 2. Otherwise an
        // inline MusicSelectView is laid over the whole record layout; its scan request opens the
        // home activity with request code 1, whose result feeds a local file into that view.
        if (autoFocus) {
            Intent intent = new Intent("norratec.intent.action.MUSIC_LIBRARY");
            intent.setPackage(getPackageName());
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
        if (layout.indexOfChild(musicSelectView) < 0) {
            layout.addView(musicSelectView, params);
        }
        layout.bringChildToFront(musicSelectView);
    }

    /**
     * Flips `filterEnabled` and its icon, then persists the new state. `filterEnabled` later decides
     * whether `SpecialFilter` is applied to composed multi-cell photos.
     */
    private class FilterToggleListener implements View.OnClickListener {
        private FilterToggleListener() {
        }

        @Override
        public void onClick(View v) {
            if (filterEnabled) {
                toggleView.setImageBitmap(filterOffBitmap);
                filterEnabled = false;
            } else {
                toggleView.setImageBitmap(filterOnBitmap);
                filterEnabled = true;
            }
            CameraSettings.setFilterEnabled(filterEnabled);
            if (!disableSpecial) {
                resetFilter();
            }
        }
    }

    private class SceneModeClickListener implements View.OnClickListener {
        /**
         * Toggles the scene mode between STEADYPHOTO and AUTO; turning steady photo on also resets
         * the HDR icon, since the camera holds one scene mode at a time.
         */
        @Override
        public void onClick(View view) {
            Camera.Parameters parameters = cameraController.camera.getParameters();
            if (parameters.getSceneMode() != null && !parameters.getSceneMode().equals(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
                cameraController.camera.setParameters(parameters);
                sceneModeImage.setImageBitmap(sceneModeSteadyIcon);
                hdrImage.setImageBitmap(hdrCloseBitmap);
            } else if (parameters.getSceneMode() != null) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                cameraController.camera.setParameters(parameters);
                sceneModeImage.setImageBitmap(steadyCloseBitmap);
            }
        }
    }


    /**
     * Decodes every toolbar icon once. Most go through loadRawBitmap, which returns null on a read
     * error; recycleBitmaps frees part of them in onDestroy.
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
        noFilterBitmap = loadRawBitmap(R.drawable.btn_camera_filter);
    }

    private Bitmap hdrCloseBitmap;
    private Bitmap steadyCloseBitmap;


    private void initCameraHelper() {
        // The player must exist before onResume, because loadRecordSettings and toggleRecording
        // call it.
        recordingSession = new LoopAudioPlayer();
    }


    private void initViews() throws IOException {
        Log.i("LibStickerCamera", "camera init total1:" + Runtime.getRuntime().totalMemory());
        // Builds the screen in dependency order: screen size, then the GL recorder, then the
        // controllers that need it, then icons, listeners and bar sizes. getRealSize includes the
        // system bars, matching the immersive mode set by hideSystemUi.
        screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealSize(size);
        } else
            getWindowManager().getDefaultDisplay().getSize(size);
        screenHeight = size.y;
        glSurfaceView = (GLSurfaceView) findViewById(R.id.camera_preview);

        try {
            // An IllegalStateException from the recorder posts an OpenGL ES 2.0 toast and returns,
            // leaving cameraController null; onResume then sees the null controller and closes the
            // activity.
            videoRecorder = new PreviewListener(getApplicationContext());
        } catch (Exception e) {
            if (e instanceof IllegalStateException) {
                Thread thread = new Thread() {
                    public void run() {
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


        imageRenderer = videoRecorder.getRenderer();
        videoRecorder.setGLSurfaceView(glSurfaceView, false);

        videoRecorder.setScaleType(PreviewListener.ScaleMode.CENTER_CROP);
        videoRecorder.setRecorderListener(new RecorderCallback());
        videoRecorder.setCallback(this);

        // Single-thread executor: shutter taps run one at a time in arrival order, off the UI
        // thread.
        executor = Executors.newSingleThreadExecutor();

        progressView = ((CircularProgressView) findViewById(R.id.mCapture));
        progressView.setTotal((int) captureTotalMillis);


        cameraSwitchButton = findViewById(R.id.camera_shutter);
        // Each tap runs takePicture(false) on the executor, which toggles recording, so the first
        // tap starts and the next one stops.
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
        cameraController = new CameraLoader(this, cameraProvider, videoRecorder);


        // ly_switch switches cameras, and updateFlashButton enables or disables this same view
        // from the flash modes.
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
        moreLayout.setOnClickListener(new TopbarToggleListener());

        steadyPhotoLayout = findViewById(R.id.ly_steadyphoto);
        steadyPhotoLayout.setOnClickListener(new SceneModeClickListener());

        sceneModeImage = (ImageView) findViewById(R.id.img_steadyphoto);
        hdrImage = (ImageView) findViewById(R.id.img_hdr);

        effectView = findViewById(R.id.ly_hdr);
        effectView.setOnClickListener(new HdrClickListener());
        focusLockImage = (ImageView) findViewById(R.id.img_tap);
        toggleView = (ImageView) findViewById(R.id.vignette);
        vignetteLayout = findViewById(R.id.ly_vignette);
        vignetteLayout.setOnClickListener(new FilterToggleListener());

        blockerView = (LinearLayout) findViewById(R.id.bottom_tool);

        borderTopAnimImage = (ImageView) findViewById(R.id.camera_border_top_anim);
        iconView = (ImageView) findViewById(R.id.camera_border);
        iconView.setOnClickListener(new RatioListener());


        findViewById(R.id.camera_select_photo).setOnClickListener(new OpenPreviewListener());

        findViewById(R.id.img_select_music).setOnClickListener(this);


        findViewById(R.id.camera_filter).setOnClickListener(new CaptureClickListener());

        findViewById(R.id.camera_sticker).setOnClickListener(new RecordListener());


        filterButton = (ImageView) findViewById(R.id.camera_filter);

        findViewById(R.id.camera_random_filter).setOnClickListener(new RandomFilterListener());

        cachedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_filter_sample);

        circleTimer = findViewById(R.id.circleTimer);
        // Called when the circle countdown between template cells ends: with isTorchActive the
        // torch is lit and the flash animation follows 500 ms later through delayedMessageTask,
        // otherwise the animation starts at once.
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
            public void onClick(View view) {
                showCameraAdjustPopup();
            }
        });

        effectContainer = (FrameLayout) findViewById(R.id.frameTable);

        barContainer = (FrameLayout) findViewById(R.id.toolbar_container);
        lightView = (TakePictureLightView) findViewById(R.id.lightView);
        countDownView = (CountDownTimerView) findViewById(R.id.countDownView);
        countDownView.setFinishListener(new CountDownTimerView.FinishListener() {
        });
        messageView = (ShowMessage) findViewById(R.id.show_message);
        tapLayout = findViewById(R.id.ly_tap);
        tapLayout.setOnClickListener(new FocusLockListener());

        // Toolbar unit is a quarter of the screen width: on a 1080-wide screen barHeight is 270,
        // camera_content is 810 high and the bottom tool and toolbar containers 270 each. The
        // filter bar and the adjust popup use the same height.
        barHeight = ScreenUtils.getScreenWidth(this) / 4;


        previewHeightPx = (int) (screenHeight / aspectRatio);
        previewBottomPx = screenHeight;
        View czContainer = findViewById(R.id.camera_content);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) czContainer.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = barHeight * 3;
        czContainer.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) blockerView.getLayoutParams();
        layoutParams2.height = barHeight;
        blockerView.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) barContainer.getLayoutParams();
        layoutParams3.height = barHeight;
        barContainer.setLayoutParams(layoutParams3);


        // Initial surface fit before onResume recomputes it: with the default 16:9 on a 1080x2340
        // screen, 1080 is not above 2340 / 1.78 ≈ 1316, so the surface is 1080 wide and 1920 high.
        // When the screen is too short the height wins and gridOffsetX shifts the grid by half the
        // unused width.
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

        maxSeekDistance = ScreenUtils.dip2px(this, 120.0f);

        gridlineLayout = findViewById(R.id.ly_gridline);
        gridlineImage = (ImageView) findViewById(R.id.img_gridline);
        gridlineLayout.setOnClickListener(new PanelToggleClickListener());

    }

    private void setupWhiteBalanceOptions(View comment) {
        // Hides the whole white-balance row when the camera offers at most one mode. Otherwise
        // each of the five buttons is bound once, the first time this runs with its mode
        // supported; the field check keeps later popups from rebinding, and an unsupported mode
        // leaves its button at the layout's own visibility.
        if (cameraController.camera.getParameters().getSupportedWhiteBalance().size() <= 1) {
            comment.findViewById(R.id.camera_wb_layout).setVisibility(View.GONE);
            comment.findViewById(R.id.adjust_camera_wb_txt).setVisibility(View.GONE);
        } else {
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

    private void takePicture(boolean save) {
        // The flag reaches toggleRecording as discard: the shutter passes false, and onPause
        // passes true when isTakingPicture is set.
        toggleRecording(save, false);
    }

	private Bitmap autoFlashIcon;
	private CountdownTimer countdownTimer;

	protected int animDuration = 500;
	protected GPUImageFilter gpuFilter;
	private boolean previewStarted;
	private boolean filterApplied = false;
	private boolean filterResetting = false;
	private boolean overlayEnabled = false;
	private GpuAdjustFilter beautyFilter;
	protected int filterBarHeight;
	private GpuFilter sideFilter;
	private ChainedFilter stickerFilter;
	private boolean disableSpecial = false;
	private ExtraFilter secondaryFilter;
	private boolean showOriginal = true;
	private boolean stickerEnabled = false;
	private boolean autoFocusEnabled = false;

	private double lastDistance = 0.0D;
	private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private int currentCameraId = 1;
	private Matrix flipMatrix = new Matrix();
	private boolean isGridVisible = false;

	// 滤镜
	protected void hideFilterBar() {
		// Closes the bar without animation: hides its container, removes it from the toolbar and
		// resets filterBarShown so the next showFilterBar slides it in again.
		if (this.barContainer != null) {
			this.barContainer.setVisibility(View.INVISIBLE);
		}

		if (this.filterContainer != null) {
			this.filterContainer.removeAllViews();
		}

		if (this.filterBar != null) {
			this.filterBar.dismiss();
			this.filterBar = null;
		}
		this.filterBarShown = false;
	}


	protected void onRecordComplete() {
		// Runs on the UI thread. Only when finishRecording(false) returns true is the output
		// checked: a file larger than 10 in the FileSizeUtils unit selected by 2 is either deleted
		// (exportDirectly, set when leaving) or passed with its ratio and music settings to the
		// gallery activity, after which this activity finishes. A null videoFile only resets the
		// ring.
		runOnUiThread(new Runnable() {
			public void run() {

				Log.i("Test", "recordComplete - run");
				pendingStop = false;
				if (videoRecorder.finishRecording(false)) {
					if (videoFile != null) {
						try {
							if ((videoFile.exists()) && (FileSizeUtils.getFileSize(videoFile.getPath(), 2) > 10)) {
								if (exportDirectly) {
									deleteMediaByPath(videoFile.getPath());
									return;
								}
								Intent intent = new Intent(TemplateStickerRecordActivity.this, getGalleryClass());
								intent.putExtra("videopath", videoFile.getPath());
								intent.putExtra("video_ratio", aspectRatio);
								intent.putExtra("audio_path", audioPath);
								intent.putExtra("audio_start_ms", audioStartMs);
								intent.putExtra("audio_end_ms", audioEndMs);
								intent.putExtra("ShareVideoActivity", getResultClass().getName());
								intent.setFlags(65536);
								progressView.setProcess(0);
								startActivity(intent);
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
		// Slides a view vertically over duration ms. A slide that starts at 0 and ends below it
		// hides the bar, so at its end the filter bar is dismissed and released; slides the other
		// way leave it in place.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{from, to});
		animator.setDuration(duration);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (TemplateStickerRecordActivity.this.filterBar != null && to > 0 && from == 0.0f) {
					TemplateStickerRecordActivity.this.filterBar.dismiss();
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
	 * Tolerates null and already recycled bitmaps.
	 */
	void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}


	@Override
	public void onStopped() {
		// Posting 26214 re-enables the recording controls on the UI thread once the encoder
		// reports it has stopped.
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				messageHandler.sendEmptyMessage(26214);
			}
		});


	}

	/**
	 * Maps level 0..1 to the camera's compensation range with 0.5 as zero: level 0.75 with max 12
	 * gives (0.25 × 2) × 12 = 6, level 0.25 with min −12 gives −6, and level 0.5 gives 0. Values
	 * are truncated toward zero.
	 */
	public void setExposure(float level) {
		int max;
		Camera.Parameters cameraParams = cameraController.camera.getParameters();
		max = cameraParams.getMaxExposureCompensation();
		int min = cameraParams.getMinExposureCompensation();
		if (level >= 0.5f) {
			cameraParams.setExposureCompensation((int) (max * ((level - 0.5f) * 2.0f)));
		} else {
			cameraParams.setExposureCompensation((int) (min * ((0.5f - level) * 2.0f)));
		}
		cameraController.camera.setParameters(cameraParams);
	}


	public void setWhiteBalance(String whiteBalance) {
		Camera.Parameters cameraParams = this.cameraController.camera.getParameters();
		// whiteBalance should come from the supported list. setParameters throws a RuntimeException
		// if the driver rejects the value.
		cameraParams.getSupportedWhiteBalance();
		cameraParams.setWhiteBalance(whiteBalance);
		this.cameraController.camera.setParameters(cameraParams);

	}

	protected synchronized void resetFilter() {
		// Rebuilds the chain on a new thread and clears filterResetting 500 ms later. The new
		// filter must already be in gpuFilter when this is called.
		Log.i("lucat", "resetFilter()");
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
        private BeautyToggleListener() {
        }

        @Override
        public void onClick(View v) {
            // Flips beauty, persists it and rebuilds the chain right away on the UI thread;
            // rebuildFilterChain adds or leaves out beautyFilter accordingly.
            if (!beautyEnabled) {
                beautyImage.setImageBitmap(beautyOnBitmap);
                beautyEnabled = true;
            } else {
                beautyImage.setImageBitmap(beautyCloseBitmap);
                beautyEnabled = false;
            }
            CameraSettings.setBeautyEnabled(beautyEnabled);
            refreshFilters();
        }
    }

	protected void refreshFilterIcon() {
		// The filter button shows its plain icon only for NOFILTER and the pressed icon for any
		// other filter.
		if (this.filterType == GPUFilterType.NOFILTER) {
			filterButton.setImageBitmap(noFilterBitmap);
		} else {
			filterButton.setImageBitmap(filterBitmap);
		}
	}

	private class OpenPreviewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the preview activity with the gallery and share class names so it can continue
			// the flow, then closes this screen.
			Intent intent = new Intent(TemplateStickerRecordActivity.this, getPreviewClass());
			intent.putExtra("PreviewActivity", getGalleryClass().getName());
			intent.putExtra("ShareActivity", getShareClass().getName());
			TemplateStickerRecordActivity.this.startActivity(intent);
			TemplateStickerRecordActivity.this.finish();
		}
	}

	protected void startCountdown() {
		// Counts down countdownSeconds in 1 s ticks: onTick shows the whole seconds left rounded
		// up, so 2999 ms shows 3, and onFinish runs the torch or flash step just as the shutter
		// does without a countdown. autoFocusEnabled is true while counting, which makes the back
		// key cancel the countdown instead of leaving.
		countdownTimer = new CountdownTimer(this.countdownSeconds * 1000, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				TemplateStickerRecordActivity.this.messageView.setTextSize(24.5F);
				TemplateStickerRecordActivity.this.messageView.setMessage(String.valueOf(millisUntilFinished / 1000L + 1L));
				TemplateStickerRecordActivity.this.messageView.show();
			}

			@Override
			public void onFinish() {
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

	/**
	 * Disables the border buttons while a template series is in progress;
	 * lockCameraBorderContainer does the same.
	 */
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
	 * Disables every control that could change the camera, template or music during a recording
	 * and marks the shutter as selected; enableRecordControls undoes exactly these.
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
	 * Returns a mirrored copy, left to right by default or top to bottom when vertical is set; the
	 * caller still owns the source and recycles it.
	 */
	public Bitmap flipBitmap(Bitmap source, boolean vertical) {
		Matrix matrix = new Matrix();
		if (vertical) {
			matrix.postScale(1, -1);
		} else {
			matrix.postScale(-1, 1);
		}
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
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

	protected synchronized void rebuildFilterChain(GPUImageFilter extraFilter) {
		// Assembles the preview filter chain in a fixed order and hands it to the recorder: the
		// base helper, the selected filter in gpuFilter, beauty, the special filter, then sticker
		// or overlay filters, then extraFilter. Each filter works on the previous one's output, so
		// the order decides the look, and the method is synchronized so the UI thread and
		// resetFilter's thread never build at the same time.
		filterList.clear();
		filterChain = new FilterGroup(filterList);
		if (this.filterGroup == null) {
			this.filterGroup = new GpuFilterHelper();
		}
		this.filterChain.addFilter(filterGroup);

		this.filterChain.addFilter(this.gpuFilter);

		if (beautyEnabled) {
			// beautyFilter is built once and reused across rebuilds; onResume creates a fresh one.
			if (beautyFilter == null) {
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

		// The special filter is created lazily and reused across rebuilds while filterEnabled
		// holds.
		if (filterEnabled && !disableSpecial) {
			if (this.specialFilter != null) {
				this.filterChain.addFilter(this.specialFilter);
			} else {
				this.specialFilter = new SpecialFilter();
				this.filterChain.addFilter(this.specialFilter);
			}
		}

		// Sticker filters take precedence over the overlay filter. With recordEnabled only the
		// sticker filter is added; otherwise sideFilter and secondaryFilter are placed around it.
		if (this.stickerFilter != null && stickerEnabled) {
			if (recordEnabled) {
				this.filterChain.addFilter(this.stickerFilter);
			} else {
				this.filterChain.addFilter(this.sideFilter);
				this.filterChain.addFilter(this.stickerFilter);
				this.filterChain.addFilter(this.secondaryFilter);
			}
		} else if (this.overlayFilter != null && overlayEnabled) {

			if (this.scaleFactor == 1.0F && this.secondaryFilter != null && this.sideFilter != null) {
				this.filterChain.addFilter(this.sideFilter);
				this.filterChain.addFilter(this.secondaryFilter);
			} else if (this.scaleFactor > 2.0F) {
			}
			if (this.showOriginal) {
				this.filterChain.addFilter(this.overlayFilter);
			}
		}
		if (extraFilter != null) {
			this.filterChain.addFilter(extraFilter);
		}
		this.videoRecorder.setFilter(filterChain);
	}

	/**
	 * openRawResource also opens drawable files, so the icon is decoded without density scaling;
	 * returns null if the read fails.
	 */
	public Bitmap loadRawBitmap(int resId) {
		Bitmap bitmap = null;
		InputStream bmpIs;
		try {
			bmpIs = getApplicationContext().getResources().openRawResource(resId);
			bitmap = BitmapFactory.decodeStream(bmpIs);
			bmpIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	protected void showMessage(String message) {
		this.messageView.setTextSize(72.0F);
		this.messageView.setMessage(message, 500, 1000);
		this.messageView.show();
	}

	protected void hideSystemUi() {
		// Applied 300 ms later through a Handler on the calling thread, and reapplied after
		// resume, taps and the filter bar. IMMERSIVE_STICKY lets the bars show briefly on a swipe
		// and hide again on their own.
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
		// With focus locked (isFocusUnlocked false) a tap on the preview runs the shutter flash
		// animation instead of focusing. Otherwise the tap is mapped into focus-area space and
		// passed to focusAt, and a filter bar left open is slid away.
		if (!isFocusUnlocked) {
			this.lightView.setVisibility(View.VISIBLE);
			this.lightView.startFlash();
			mirrorPreview = true;
		} else {
			Log.i("lucaf", "autoFocus");
			// The tap is in view pixels, while focus areas run from -1000 to 1000 across the
			// sensor, which the display turns by its orientation and mirrors for the front camera.
			previewMatrix.setScale(cameraController.isFrontCamera() ? -1 : 1, 1);
			// Example: a 1080x1440 view, back camera, orientation 90. The forward matrix maps area
			// point (0, 0) to the view center, so its inverse turns a tap at (540, 720) into (0,
			// 0).
			previewMatrix.postRotate(cameraController.displayOrientation);
			previewMatrix.postScale(rectOnCamera.getWidth() / 2000f, rectOnCamera.getHeight() / 2000f);
			previewMatrix.postTranslate(rectOnCamera.getWidth() / 2f, rectOnCamera.getHeight() / 2f);
			previewMatrix.invert(touchMatrix);
			float[] tap = {motionEvent.getX(), motionEvent.getY()};
			touchMatrix.mapPoints(tap);
			Log.i("lucaf", "isFocus:" + focusAt(new Point((int) tap[0], (int) tap[1])));
			if (filterBar != null && barPending) {
				barPending = false;
				animateTranslationY(filterBar, 0, filterBarHeight, animDuration);
			}
		}
	}


	@Override
	public void onEncodingFinished(boolean success) {
		// Encoder callback; it leads to the same completion step as a stop without music.
		onRecordComplete();
	}


	/**
	 * Replaces pPath under /sdcard with the bitmap as PNG; the quality argument has no effect for
	 * PNG. Returns the file, or null when it cannot be opened or written.
	 */
	public File saveBitmapToSdcard(String pPath, Bitmap pBitmap) {
		Log.e("LibStickerCamera", "保存图片");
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
		// Writes the picture to the file named by getOriginalImageName and reports through the
		// handler: 25186 on success, 24929 on an IOException. It can run on the composing worker
		// thread; the handler moves the follow-up back to the UI thread.
		try {
			BitmapFileUtils.writeBitmap(getOriginalImageName(), bitmap);
			messageHandler.sendEmptyMessage(25186);
		} catch (IOException e) {
			e.printStackTrace();
			messageHandler.sendEmptyMessage(24929);
		}
	}

	void setFlashScreen(boolean flash) {
		// Serves as the front camera's flash: brightness 1.0 forces full screen brightness, and -1
		// hands it back to the system setting.
		WindowManager.LayoutParams windowParams = getWindow().getAttributes();
		if (windowParams != null) {
			if (flash) {
				windowParams.screenBrightness = 1.0F;
				((ImageView) findViewById(R.id.img_lightflash)).setImageBitmap(this.flashBitmap);
			} else {
				windowParams.screenBrightness = -1.0F;
			}
			getWindow().setAttributes(windowParams);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the home activity picking a local audio file: the URI is resolved to a
		// path, or kept as its string if that yields nothing, and given to the inline picker if it
		// is still open. Request 2 is the music library; only RESULT_OK counts, and a missing
		// endTime reads as 0.
		if (requestCode == 1 && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				UriPathResolver uriHelper = new UriPathResolver(this);
				String path = uriHelper.getPath(uri);
				if (TextUtils.isEmpty(path)) {
					path = uri.toString();
				}
				if (musicSelectView != null && !TextUtils.isEmpty(path)) {
					ArrayList<String> musicList = new ArrayList<>();
					musicList.add(path);
					musicSelectView.setLocalSdMusicList(musicList);
				}
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			musicTitle = data.getStringExtra("musicTitle");
			onMusicSelected(data.getStringExtra("filePath"), data.getIntExtra("startTime", 0), data.getIntExtra("endTime", 0));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {

		// Only the music button is routed here; the other buttons have their own listeners.
		if (v.getId() == R.id.img_select_music) {
			showMusicSelect();
		}
	}
    public boolean cameraEnabled = true;
    private SensorEventUtil faceTracker;
    protected List<GPUFilterType> filterTypes = new ArrayList<>();
    protected List<Boolean> filterFlags = new ArrayList<>();

    protected List<byte[]> frameBuffers = new ArrayList<>();
    private long totalMemory;
    private boolean enoughMemory = true;
    /**
     * Static: set by onPause, cleared by onDestroy and after a saved photo, and readable from
     * other classes.
     */
    public static boolean activityPaused;
    private boolean beautyDisabled = false;
    private boolean isOppoR9m = false;
    private boolean isApi18Plus = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        hideSystemUi();
        setContentView(R.layout.activity_stickercamera);


        useFilterOverlay = true;
        cameraReady = true;


        // Devices with more than 2,000,000,000 bytes of RAM get beautyLevel 0 and beautyDisabled;
        // others get beautyLevel 1, and below 1,000,000,000 bytes enoughMemory is cleared. A
        // failed lookup (-1) counts as low memory. beautyDisabled shows the beauty button and
        // makes onPictureTaken skip its skin smoothing of single shots.
        totalMemory = getTotalMemory(TemplateStickerRecordActivity.this);
        if (getTotalMemory(TemplateStickerRecordActivity.this) > 2000000000L) {   //20亿 2GB
            beautyLevel = 0;
            beautyDisabled = true;
            Log.i("korim", "高配");
        } else {
            beautyLevel = 1;
            Log.i("korim", "低配" + " :" + totalMemory);
            if (totalMemory < 1000000000L) { // 1GB
                enoughMemory = false;
            }

        }


        // One device model named here is flagged: it clears beautyDisabled again, and
        // onPictureTaken also skips skin smoothing for it.
        String phoneModel = Build.MODEL;
        if (phoneModel != null) {
            Log.i("korir", "android.os.Build.MODEL:" + phoneModel);
            if ("OPPO R9m".equals(phoneModel)) {
                isOppoR9m = true;
                beautyDisabled = false;

            }
        }
        if (Build.VERSION.SDK_INT >= 18) {
            isApi18Plus = true;
        }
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

        // With no islock preference stored, onRecordFinished is called, which is empty in this
        // class; any stored value clears cameraEnabled instead.
        if (PreferenceHelper.getPreference(this, "camera_sticker", "islock") == null) {
            onRecordFinished();
        } else {
            cameraEnabled = false;
        }
        faceTracker = new SensorEventUtil(this);
        Log.i("kori", "getIntent().getAction():" + getIntent().getAction());
        // ACTION_IMAGE_CAPTURE puts the screen in return-a-photo mode: the 25186 step then writes
        // to EXTRA_OUTPUT or a fallback file and finishes with a result instead of opening the
        // gallery.
        if (getIntent().getAction() != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                filterApplied = true;
                isImageCaptureIntent = true;
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                }
            } else {
                filterApplied = false;
            }
        } else {
            filterApplied = false;
        }

        // The audio player and chronometer are set up last; onResume and toggleRecording rely on
        // both.
        initCameraHelper();
        startRecordTimer();
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: music picker, bitmap lists, audio player, filter bar, icons,
        // screen brightness. destroyed stops any waitUntilReady polling, and listeners are cleared
        // from the timers and buttons so no callback reaches the finished activity.
        Log.i("korio", "onDestroy");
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

            countDownView.setFinishListener(null);

        }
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


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order: close an open filter bar, then close the music
        // picker, then leave when no countdown is running. During a countdown the timer is
        // cancelled and the key goes on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (filterBar != null) {
                filterContainer.removeAllViews();
                filterBar.dismiss();
                filterBar = null;
                filterBarShown = false;
                return true;
            }
            if (musicSelectView != null) {
                removeMusicView();
                return true;
            }

            if (!autoFocusEnabled) {

                exitRecording();

                return true;
            }

            if (countdownTimer != null) {

                countdownTimer.cancel();
            } else {
                exitRecording();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            exitRecording();
        }
    }


    @Override
    protected void onPause() {
        // A capture still in progress is handed to takePicture with discard set. The camera and
        // circle timer stop, the frame lists empty, the filter sample bitmap is recycled
        // (showFilterBar decodes it again), the static activityPaused flag is set and picker
        // playback pauses. cameraActive is cleared so the next resume waits for the preview size
        // again.
        Log.i("korio", "onPause");
        if (isTakingPicture) {

            takePicture(true);

        }


        if (cameraController != null) {
            cameraController.stop();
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

        if (cachedBitmap != null) {
            if (!cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
            cachedBitmap = null;
        }
        activityPaused = true;
        if (musicSelectView != null) {
            musicSelectView.pausePlayback();
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        // Rebuilds all camera state on every resume: a fresh BorderManager with the single layout
        // at screen width, settings, camera choice, surface size, then the camera itself. Without
        // a controller, or without camera parameters, the activity closes.
        super.onResume();
        Log.i("korio", "onResume");
        releaseBitmaps();
        initSettings();
        borderStyle = new BorderManager();
        borderStyle.setLayout(ScreenUtils.getScreenWidth(getApplicationContext()),
                ScreenUtils.getScreenWidth(getApplicationContext()), BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE);
        Log.i("koriv", "onResume");
        Log.i("LibStickerCamera", "camera resume total1:" + Runtime.getRuntime().totalMemory());
        if (cameraController == null) {
            closeActivity();
            return;
        }

        loadSettings();
        // Camera id 1 is chosen only when the multi-camera setting is on and more than one camera
        // exists; otherwise id 0.
        if (CameraSettings.isMultiCameraEnabled() && cameraProvider.getCameraCount() > 1) {
            useDualCamera = true;
            cameraController.setCameraId(1);
        } else {
            useDualCamera = false;
            cameraController.setCameraId(0);
        }
        Camera.Parameters cameraParameters = null;
        try {
            // The surface is sized and the preview size chosen before start, so the camera opens
            // at the size the surface will show.
            imageRenderer.setScaleType(ImageRenderer.ScaleType.CENTER_CROP);
            updatePreviewSize();
            updatePreviewLayout();
            cameraController.start(previewWidth, previewHeight);


            if (cameraController.camera != null) {
                // previewRotation is 360 minus the display orientation for the front camera and
                // the orientation itself for the back camera, as in CameraSwitchListener.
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


                // Steady-photo and HDR buttons are hidden when the camera lacks the mode, and both
                // are always hidden while sceneModeEnabled is off.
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
            Log.e("LibStickerCamera", "camera start failed", e);
            closeActivity();
            return;
        }
        if (cameraParameters == null) {
            ToastUtils.showToastRes(this, R.string.prompt_camera_permission, Toast.LENGTH_LONG);
            exitActivity();
            return;
        }

        recording = false;
        // A resume always starts a new template series: recording is false, one burst, page 0.
        burstCount = 1;
        borderPage = 0;


        // Re-reads the stored filter toggle so the icon and filterEnabled match it after every
        // resume.
        if (CameraSettings.isFilterEnabled()) {
            toggleView.setImageBitmap(filterOnBitmap);
            filterEnabled = true;
            CameraSettings.setFilterEnabled(true);
        } else {
            toggleView.setImageBitmap(filterOffBitmap);
            filterEnabled = false;
            CameraSettings.setFilterEnabled(false);
        }
        //设置触摸对焦锁定按钮
        if (CameraSettings.isAutoFocusEnabled()) {
            // With the stored focus lock on, taps fire the shutter flash and the camera focuses
            // continuously: continuous-picture is preferred, then continuous-video, then auto.
            isFocusUnlocked = false;
            isFocusLocked = true;
            CameraSettings.setAutoFocusEnabled(true);
            focusLockImage.setImageBitmap(previewBitmap);
            Camera.Parameters focusParameters = cameraController.camera.getParameters();
            List<String> supportedFocusModes = focusParameters.getSupportedFocusModes();

            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            cameraController.camera.setParameters(focusParameters);
            cameraController.camera.cancelAutoFocus();
        } else {
            isFocusUnlocked = true;
            isFocusLocked = false;
            focusLockImage.setImageBitmap(focusLockOffIcon);
        }
        updateFlashButton();
        if (!cameraActive) {
            waitUntilReady();
        }
        // Finds the stored filter in the filter bar's order so the bar opens on it and its name is
        // shown; a null type falls back to NOFILTER.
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
            filterType = GPUFilterType.NOFILTER;
            showMessage(filterDisplayName(filterType));
        }
        // beautyFilter is recreated on each resume so rebuildFilterChain picks up a fresh
        // instance.
        if (beautyEnabled) {
            if (beautyLevel == 0) {
                beautyFilter = new GpuAdjustFilter(1);

            } else {
                beautyFilter = new GpuAdjustFilter(1.00f);
            }


        }

        // gpuFilter must be set before refreshFilters at the end, which puts it into the chain.
        gpuFilter = GpuFilterApplier.createFilter(getApplicationContext(), filterType);

        layoutGuideViews();


        CameraSettings.setLastFilter(null);

        enableBorderViews();
        glSurfaceView.setVisibility(View.VISIBLE);
        capturedBitmap = null;
        // A stored nonzero aspect offset keeps the shutter enabled during a template series in
        // showFilterBar's shutter callback.
        cameraAspectOffset = CameraSettings.getAspectOffset();
        // The front camera starts with the screen at full brightness as its flash.
        if (cameraController.isFrontCamera()) {
            setFlashScreen(true);
        }

        findViewById(R.id.camera_shutter).setEnabled(true);
        Camera.Parameters p = cameraController.camera.getParameters();

        // With one camera its info is read from id 0; otherwise id 1 is read as front and id 0 as
        // back. The back or only camera's orientation decides isBackRotate270.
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
        if (singleCameraMode) {
            rotateNum = singleCameraInfo.orientation;
        } else if (backCameraInfo != null) {
            rotateNum = backCameraInfo.orientation;
        } else {
            rotateNum = 0;
        }
        // Normalizes the orientation: 450 becomes 90 and -90 becomes 270.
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
        resetBorderState();

        // The first-run hint is shown once on API 18 and later: the preference is written at once,
        // the image is placed 5 dp above three quarters of the screen height minus its own height,
        // and message 26471 hides it after 3500 ms. A CN locale country picks the second drawable.
        if (PreferenceHelper.getPreference(this, "camera_sticker", "isFirst_prompt") == null && isApi18Plus) {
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
            layoutParams.topMargin = ScreenUtils.getScreenHeight(getApplicationContext()) * 3 / 4 - promptBitmap.getHeight() - ScreenUtils.dip2px(getApplicationContext(), 5.0F);
            messageHandler.postDelayed(new Runnable() {

                                           @Override
                                           public void run() {
                                               messageHandler.sendEmptyMessage(26471);
                                           }
                                       }, 3500L
            );
        }


        isGridVisible = false;
        // The filter chain is built last, after gpuFilter and beautyFilter are in place, then the
        // saved music is prepared.
        refreshFilters();
        adjustPreviewSize(cameraPreviewW, cameraPreviewH);
        loadRecordSettings();
        hideSystemUi();
    }

    @Override
    public void adjustZoom(double offset) {
        // Pinch distances add up in lastDistance until they pass one thirtieth of the screen
        // width, 36 px on a 1080-wide screen; zoom then moves two steps and the sum resets. A step
        // past the maximum lands on the maximum, so zoom 29 plus 2 with max 30 gives 30, and a
        // step below 0 is ignored.
        Camera camera = cameraController.camera;
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        int maxZoom = parameters.getMaxZoom();
        if (parameters.isZoomSupported()) {
            timeOffset = screenWidth / 30.0f;
            int zoom = 0;
            if ((lastDistance += offset) > timeOffset) {
                zoom = 2;
                lastDistance = 0.0;
            } else if (lastDistance < -timeOffset) {
                zoom = -2;
                lastDistance = 0.0;
            }

            int newZoom = parameters.getZoom();
            if (newZoom + zoom >= 0 && newZoom + zoom <= maxZoom) {
                parameters.setZoom(newZoom + zoom);
                frameCount = newZoom + zoom;
                cameraController.camera.setParameters(parameters);
            } else {
                if (newZoom + zoom > maxZoom) {
                    parameters.setZoom(maxZoom);
                    cameraController.camera.setParameters(parameters);
                }
            }
        }
    }

    protected void exitRecording() {
        // exportDirectly makes a recording that completes after this point be deleted rather than
        // opened in the gallery.
        exportDirectly = true;
        finish();
    }
    private String unlockTarget = null;
    protected boolean closeFilter = true;
    /**
     * True while a template series is shot from the filter bar; onResume clears it, and
     * onShutterClick clears the collected frames only when it is false.
     */
    protected boolean recording = false;
    protected int currentFilterIndex = 0;
    private boolean isTorchOn = false;
    private boolean flashWasOn = false;
    private BorderShapes.BorderShape selectedBorderShape = borderShape = BorderShapes.BorderShape.RECTANGLE;
    private int pictureWidth = 0;
    private int pictureHeight = 0;
    private String cameraSoundSetting;
    private String gridLineSetting;
    private String musicName;
    private boolean touchCaptureEnabled = false;

    protected synchronized void toggleRecording(boolean discard, boolean backToAudioSelect) {
        // One call starts a recording and the next stops it, with pendingStop telling them apart;
        // synchronized so a shutter tap and recordTask's cap stop cannot interleave. A stop within
        // 2000 ms of the start is refused with a toast.
        long currentTimeMillis = System.currentTimeMillis();
        if (pendingStop && recordStartTime != 0L) {
            if (currentTimeMillis - recordStartTime < 2000L) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Activity activity = TemplateStickerRecordActivity.this;
                            ToastUtils.showToastText(activity, activity.getResources().getString(R.string.record_time_warning), 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
                return;
            }
        }
        if (pendingStop) {//结束录制
            pendingStop = false;
            isRecording = false;
            // The recorder and music stop before the UI is reset. Without music and when not
            // returning to audio selection, completion is handled right here; otherwise this
            // method does not call onRecordComplete, and onEncodingFinished leads there.
            videoRecorder.stopRecording(discard);
            if (recordingSession != null) {
                recordingSession.stop();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableRecordControls();
                    chronometer.stopTiming();
                }
            });
            if (TextUtils.isEmpty(audioPath) && !backToAudioSelect) {
                onRecordComplete();
            }
        } else {//开始录制
            recordStartTime = currentTimeMillis;
            pendingStop = true;
            // Each recording gets a new file from MediaFileFactory. previewSize passes its height
            // and then its width to startRecording; without one, the screen height and width are
            // passed in that order.
            videoFile = MediaFileFactory.getOutputMediaFile(this, 3);
            Log.i("lucas", "startRecording  mSurfaceWidth:" + previewWidth + "  mSurfaceHeight:" + previewHeight);
            if (previewSize != null) {
                videoRecorder.startRecording(videoFile, previewSize.height, previewSize.width, audioPath, false, this, audioStartMs, audioEndMs);
            } else {
                int w = ScreenUtils.getScreenWidth(TemplateStickerRecordActivity.this);
                int h = ScreenUtils.getScreenHeight(TemplateStickerRecordActivity.this);
                videoRecorder.startRecording(videoFile, h, w, audioPath, false, this, audioStartMs, audioEndMs);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disableRecordControls();

                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.startTiming();
                }
            });
            if (recordingSession != null && audioPath != null) {
                recordingSession.loopPlayback();
            }
            // The progress ring and the length cap run on their own thread: the shutter's executor
            // must stay free for the stop tap.
            isRecording = true;
            // 25957 switches the ring to video mode and disables the controls on the UI thread.
            messageHandler.sendEmptyMessage(25957);
            new Thread(recordTask).start();
        }
    }

    public void onEncodeStarted() {
    }

    /**
     * Subclasses supply the activities this screen hands off to: home (local audio pick), edit,
     * share, result (passed on for video sharing), preview, and gallery, which receives both
     * photos and videos.
     */
    protected abstract Class<? extends Activity> getHomeClass();

    public abstract Class getEditClass();

    public abstract Class getShareClass();

    public abstract Class getResultClass();

    public abstract Class getPreviewClass();

    public abstract Class getGalleryClass();

    public void showFilterBar() {
        // Toggles the filter bar: a call while it exists dismisses it. Otherwise it builds
        // FilterBar2 on the sample bitmap at the current filter, adds it to the toolbar at
        // barHeight and slides it up from barHeight to 0. barPending marks a bar that a tap on the
        // preview should slide away.
        barPending = true;
        filterContainer.removeAllViews();
        if (filterBar != null) {
            filterBar.dismiss();
            filterBar = null;
            filterBarShown = false;
            return;
        }
        if (cachedBitmap == null || cachedBitmap.isRecycled()) {
            cachedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_filter_sample);
        }
        filterBar = new FilterBar2(getApplicationContext(), cachedBitmap, currentFilterIndex, barHeight);

        filterBar.closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterBar != null) {
                    filterBar.dismiss();
                }
                filterBar = null;
            }
        };
        filterBar.setOnFilterBarViewListener(new FilterBar2.FilterBarListener() {
            @Override
            public void onHideClick() {
                if (filterBar != null) {
                    barPending = false;
                    animateTranslationY(filterBar, 0f, barHeight, animDuration);
                }
            }

            @Override
            public void onShutterClick() {
                // Starts a template shot from the bar. A new series clears the collected frames;
                // the shot then goes through the countdown, or the torch with a 500 ms delay, or
                // straight to the flash animation. Without an aspect offset the shutter is also
                // disabled until the series step re-enables it.
                if (!findViewById(R.id.camera_shutter).isEnabled()) {
                    return;
                }
                if (!disableSpecial) {
                    hideFilterBar();
                    barPending = false;
                }
                if (!recording) {
                    frameBuffers.clear();
                    filterTypes.clear();
                    filterFlags.clear();
                    borderPage = 0;
                }
                if (burstCount > 1 && filterBar != null) {
                    filterBar.dismiss();
                    filterBar = null;
                }
                recording = true;
                if (cameraAspectOffset != 0.0f) {
                    lockCameraBorders();
                    if (countdownSeconds != 0) {
                        startCountdown();
                    } else if (isTorchActive) {
                        flashMode = "torch";
                        cameraController.setFlashMode(flashMode);
                        new Thread(delayedMessageTask).start();
                    } else {
                        lightView.setVisibility(View.VISIBLE);
                        lightView.startFlash();
                        mirrorPreview = true;
                    }
                } else {
                    lockCameraBorders();
                    findViewById(R.id.camera_shutter).setEnabled(false);
                    if (countdownSeconds != 0) {
                        startCountdown();
                    } else if (isTorchActive) {
                        flashMode = "torch";
                        cameraController.setFlashMode(flashMode);
                        new Thread(delayedMessageTask).start();
                    } else {
                        lightView.setVisibility(View.VISIBLE);
                        lightView.startFlash();
                        mirrorPreview = true;
                    }
                }
            }

            @Override
            public void onFilterSelected(DownloadSourceUtil source, String str, int index, int maska) {
                // Stores and shows the chosen filter, builds its GPU filter and rebuilds the
                // chain; a null source is ignored.
                if (source != null) {
                    InstaFilter instaFilter = (InstaFilter) source;
                    filterType = instaFilter.getFilterType();
                    CameraSettings.setFilterType(filterType);
                    showMessage(source.getName());
                    filterName = source.getName();
                    gpuFilter = GpuFilterApplier.createFilter(getApplicationContext(), instaFilter.getFilterType());
                    resetFilter();
                    refreshFilterIcon();
                }
            }

            @Override
            public void onLikeClick() {
                // The liked list is one comma-separated preference string. A name not yet in it is
                // appended; a name already in it is removed with its comma, so "A,B" with B
                // becomes "A".
                String string = PreferenceHelper.getPreference(getApplicationContext(), "setting", "filter_like");
                if (filterName != null) {
                    if (string == null || "".equals(string)) {
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "filter_like", filterName);
                    } else if (!string.contains(filterName)) {
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "filter_like", string + "," + filterName);
                    } else {
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "filter_like", string.replace(filterName + ",", "").replace("," + filterName, "").replace(filterName, ""));
                    }
                }
            }
        });
        LayoutParams layoutParams = (LayoutParams) filterBar.getLayoutParams();
        if (layoutParams == null) {
            // `barHeight` is used as the bar's height here and as the slide distance in
            // `animateTranslationY`.
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        }
        layoutParams.height = barHeight;
        int indexOfChild = filterContainer.indexOfChild(filterBar);
        if (indexOfChild < 0) {
            filterContainer.addView(filterBar, layoutParams);
        }
        // The slide-in runs only when the bar was not already showing.
        if (!filterBarShown) {
            barContainer.setVisibility(View.VISIBLE);
            animateTranslationY(filterBar, barHeight, 0f, animDuration);
            hideSystemUi();
            filterBarShown = true;
        }
    }

    /**
     * onSurfaceChanged posts its work to messageHandler, so the chain and preview size are
     * refreshed on the UI thread after every surface resize.
     */
    private class RecorderCallback implements PreviewListener.RecorderListener {

        @Override
        public void onSurfaceChanged(final int width, final int height) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshFilters();
                    updatePreviewSize();
                }
            });
        }

        @Override
        public void onPreviewFrame(byte[] bytes) {
        }

        @Override
        public void onPictureTaken(final int[] bufferARGB, final int width, final int height) {
            // Receives a captured frame as ARGB pixels; a torch lit for the shot is turned off
            // first.
            if (isTorchActive) {
                flashMode = "off";
                cameraController.setFlashMode(flashMode);
            }
            pictureWidth = width;
            pictureHeight = height;
            // Single layout: the frame is saved at once, after optional skin smoothing at level 5
            // and an optional left-right flip when front mirroring is set to close.
            if (borderLayout == BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE) {
                Bitmap bitmap = Bitmap.createBitmap(bufferARGB, width, height, Bitmap.Config.ARGB_8888);
                Log.i("lucab", "preview_bitmap_result  w:" + bitmap.getWidth() + "  h:" + bitmap.getHeight());
                if (!beautyDisabled && !isOppoR9m) {
                    SkinSmoothFilter skinFilter = new SkinSmoothFilter();
                    skinFilter.applyLevel(5);
                    bitmap = GpuFilterApplier.filterBitmap(bitmap, skinFilter);
                }
                if (frontMirrorSetting != null && "close".equals(frontMirrorSetting)) {
                    Bitmap flipped = flipBitmap(bitmap, false);
                    if (bitmap != null && bitmap != flipped && !flipped.isRecycled()) {
                        bitmap.recycle();
                        saveImage(flipped);
                    }
                } else {
                    saveImage(bitmap);
                }
            } else {
                // Template layout: the buffer is kept and counted. When the count reaches the
                // template's total, a progress dialog is shown and a worker composes all cells in
                // order 1 to n, applies the mirror and special-filter choices and saves; otherwise
                // message 22616 prepares the next cell.
                photoBuffers.add(bufferARGB);
                capturedCount++;
                Log.i("lucap", "now currentPhotoNum\uff1a" + capturedCount);
                if (capturedCount == borderStyle.getCount()) {
                    showProcessDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("lucap", "currentPhotoNum\uff1a" + capturedCount);
                            for (int i = 0; i < borderStyle.getCount(); i++) {
                                buildFrameBitmap(photoBuffers.get(i), i + 1, pictureWidth, pictureHeight);
                            }
                            if (frontMirrorSetting != null && "close".equals(frontMirrorSetting)) {//关闭镜内面像
                                Bitmap flipped = flipBitmap(capturedBitmap, false);
                                if (capturedBitmap != null && capturedBitmap != flipped && !flipped.isRecycled()) {
                                    capturedBitmap.recycle();
                                    capturedBitmap = null;
                                }
                                if (filterEnabled) {//开启滤镜
                                    Bitmap filtered = GpuFilterApplier.filterBitmap(flipped, new SpecialFilter());
                                    if (flipped != null && flipped != filtered && !flipped.isRecycled()) {
                                        flipped.recycle();
                                    }
                                    capturedBitmap = filtered;
                                    saveImage(capturedBitmap);
                                } else {//不开启滤镜
                                    capturedBitmap = flipped;
                                    saveImage(capturedBitmap);
                                }
                            } else {
                                if (filterEnabled) {
                                    Bitmap filtered = GpuFilterApplier.filterBitmap(capturedBitmap, new SpecialFilter());
                                    if (capturedBitmap != null && capturedBitmap != filtered && !capturedBitmap.isRecycled()) {
                                        capturedBitmap.recycle();
                                        capturedBitmap = null;
                                    }
                                    saveImage(filtered);
                                } else {
                                    saveImage(capturedBitmap);
                                }
                            }
                        }
                    }).start();
                } else {
                    messageHandler.sendEmptyMessage(22616);
                }
            }
        }
    }

    /**
     * Sets a single focus area around `point`, given in the camera's -1000..1000 area space.
     * Returns false if there is no camera, if parameters cannot be read or written, or if focus
     * areas are unsupported.
     */
    protected boolean focusAt(Point point) {
        if (cameraController == null) {
            return false;
        }
        Camera.Parameters parameters;
        try {
            parameters = cameraController.camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (Build.VERSION.SDK_INT >= 14) {
            if (parameters.getMaxNumFocusAreas() <= 0) {
                return false;
            }
            Log.i("LibStickerCamera", "onCameraFocus:" + point.x + "," + point.y);
            List<Camera.Area> list = new ArrayList<>();
            // The area is a 600x600 box around the point, clamped to -1000..1000: point (900,
            // -950) gives left 600, top -1000, right 1000, bottom -650, with weight 100. Below API
            // 14 nothing is set and true is returned.
            int left = point.x - 300;
            int top = point.y - 300;
            int right = point.x + 300;
            int bottom = point.y + 300;
            if (left < -1000) {
                left = -1000;
            }
            if (top < -1000) {
                top = -1000;
            }
            if (right > 1000) {
                right = 1000;
            }
            if (bottom > 1000) {
                bottom = 1000;
            }
            Rect focusRect = new Rect(left, top, right, bottom);
            list.add(new Camera.Area(focusRect, 100));
            parameters.setFocusAreas(list);
            try {
                cameraController.camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public void onEncodeFinished(boolean success) {
    }

    /**
     * resetBorderState, adjustPreviewSize and releaseBitmaps do nothing here but are still called
     * from onResume.
     */
    private void resetBorderState() {
    }

    private void adjustPreviewSize(int width, int height) {
    }

    private void releaseBitmaps() {
    }

    public String getOriginalImageName() {
        return "camera_ori_img";
    }

    /**
     * Empty in this class; onCreate calls it when no islock preference is stored, and
     * RecordListener calls onResumeHook below.
     */
    public void onRecordFinished() {
    }

    public void onResumeHook() {
    }

    private float focusX = 0.0F;

    private float pinchStartY = 1.0F;

	/**
	 * Front camera: toggles the screen-brightness flash. Back camera with more than one flash
	 * mode: from the start state (isFlashOff set) the first tap only sets isTorchActive, so the
	 * torch is lit when the next shot fires; the second lights the torch now; the third turns it
	 * off; later taps alternate between torch and off. Each change is announced on the message
	 * view.
	 */
	private class FlashListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (cameraController.camera == null)
				return;
			ImageView light = (ImageView)findViewById(R.id.img_lightflash);
			List<String> flash = cameraController.camera.getParameters().getSupportedFlashModes();
			if(cameraController.isFrontCamera()){
				if(isFlashOn){
					light.setImageBitmap(flashLightCloseBitmap);
					setFlashScreen(false);
					isFlashOn = false;
				}else{
					light.setImageBitmap(flashBitmap);
					setFlashScreen(true);
					isFlashOn = true;

				}
			}else if (flash != null && flash.size() != 1) {
				flashMode = cameraController.getFlashMode();
				messageView.setTextSize(50);
				if (isTorchOn) {
					// flash mode: off
					flashMode = "off";
					messageView.setMessage(getString(R.string.flash_light_off), 500, 1000);
					light.setImageBitmap(flashCloseBitmap);
					isTorchOn = false;
					flashWasOn = true;
					cameraController.setFlashMode(flashMode);
				} else if (isFlashOff) {
					// flash mode: torch
					isTorchActive = true;
					flashMode = "torch";
					messageView.setMessage(getString(R.string.flash_light_on), 500, 1000);
					light.setImageBitmap(flashOpenBitmap);
					isFlashOff = false;
					flashWasOn = true;
				} else {
					if (flashWasOn) {
						// flash mode: torch
						isTorchActive = false;
						flashMode = "torch";
						messageView.setMessage(getString(R.string.flash_light_torch), 500, 1000);
						light.setImageBitmap(blurBitmap);
						flashWasOn = false;
						isTorchOn = true;
						cameraController.setFlashMode(flashMode);
					}
				}
				messageView.show();
			}
		}
	}
    private class TopbarToggleListener implements OnClickListener{
        @Override
        public void onClick(View v) {
        	if(findViewById(R.id.topbar_second).getVisibility()>0){
        		findViewById(R.id.topbar_second).setVisibility(View.VISIBLE);
        	}else{
        		findViewById(R.id.topbar_second).setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * The sticker button only calls onResumeHook, which a subclass can override.
     */
    private class RecordListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			onResumeHook();
		}
    }

    private class OpenEditListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			Intent intent=new Intent(TemplateStickerRecordActivity.this, getEditClass());
			startActivity(intent);
		}
    }
    
	private class CameraSwitchListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// When leaving the front camera, the flash flags go to the "steady torch next" state
			// and the flash is turned off. After the switch the screen flash follows isFlashOn,
			// the icon and stored facing follow the new camera, previewRotation is recomputed,
			// zoom resets to 0 and hasAutoFocus is refreshed. A null preview size ends the method
			// with a toast.
			Log.i("camdev", "CameraSwitchClick");
			ImageView light = (ImageView)findViewById(R.id.img_lightflash);
			if (isFrontCamera) {
				isTorchOn = false;
				flashWasOn = true;
				isFlashOff = false;
				cameraController.setFlashMode("off");
			}

			cameraController.switchCamera(previewWidth, previewHeight);
			if(isFlashOn){
				setFlashScreen(true);
			}else{
				setFlashScreen(false);
			}
			if (cameraController.isFrontCamera()) {
				if(isFlashOn){
					light.setImageBitmap(flashBitmap);
				}else{
					light.setImageBitmap(flashLightCloseBitmap);
				}
				isFrontCamera = true;
				CameraSettings.setFrontCamera(true);
			} else {
				light.setImageBitmap(flashCloseBitmap);
				isFrontCamera = false;
				CameraSettings.setFrontCamera(false);
			}

			if (!isFrontCamera) {
				previewRotation = cameraController.displayOrientation;
			} else {
				previewRotation = (360 - cameraController.displayOrientation);
			}

			updateFlashButton();
			if (cameraController.getPreviewSize() == null) {
				ToastUtils.showToastText(TemplateStickerRecordActivity.this, "Camera Load fail!",
						Toast.LENGTH_LONG);
				return;
			}

			if (cameraController.camera == null)
				return;

			Parameters parameters = cameraController.camera.getParameters();
			if (parameters.isZoomSupported()) {
				parameters.setZoom(0);
				cameraController.camera.setParameters(parameters);
			}

			List<String> focusModes = parameters.getSupportedFocusModes();
			hasAutoFocus = true;
			if (focusModes != null) {
				if (focusModes.size() == 1)
					hasAutoFocus = false;
			} else {
				hasAutoFocus = false;
			}

		}
		
	}
	
	private class CountdownListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			// Cycles the countdown 0 → 3 → 5 → 7 → 0 with a matching icon and message, then stores
			// it.
			ImageView imageView = (ImageView)findViewById(R.id.count_down);
			messageView.setTextSize(24);
			if(countdownSeconds==0){
				countdownSeconds=3;
				imageView.setImageBitmap(countdown3Icon);
				messageView.setMessage(getString(R.string.countdown)+" "+countdownSeconds+"S", 500, 1000);
			} else if(countdownSeconds==3){
				countdownSeconds=5;
				imageView.setImageBitmap(countdown5Icon);
				messageView.setMessage(getString(R.string.countdown)+" "+countdownSeconds+"S", 500, 1000);
			} else if(countdownSeconds==5){
				countdownSeconds=7;
				imageView.setImageBitmap(countdown7Icon);
				messageView.setMessage(getString(R.string.countdown)+" "+countdownSeconds+"S", 500, 1000);
			} else if(countdownSeconds==7){
				countdownSeconds=0;
				imageView.setImageBitmap(countdownCloseBitmap);
				messageView.setMessage(getString(R.string.flash_light_off), 500, 1000);
			}
			CameraSettings.setCountdownSeconds(countdownSeconds);
			messageView.show();
		}
		
	}
	
	private class FocusLockListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// isFocusLocked and isFocusUnlocked are always set as opposites. Locking cancels any
			// running autofocus and, if supported, switches to continuous-picture focus and starts
			// one autofocus pass; unlocking leaves the focus mode alone and lets onAutoFocus focus
			// on taps.
			if (isFocusLocked) {
				isFocusUnlocked = true;
				isFocusLocked = false;
				CameraSettings.setFocusLocked(isFocusLocked);
				focusLockImage.setImageBitmap(focusLockOffIcon);
			}else{
				isFocusUnlocked = false;
				isFocusLocked = true;
				CameraSettings.setFocusLocked(isFocusLocked);
				focusLockImage.setImageBitmap(previewBitmap);
				
				cameraController.camera.cancelAutoFocus();
				Parameters params = cameraController.camera.getParameters();
				List<String> supported = params.getSupportedFocusModes();
				if (supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					cameraController.camera.setParameters(params);
					
					cameraController.camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {} });
				}
			}
		}
	}
	
	private class RatioListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// Toggles between the two whole-screen ratios by exact float comparison, which matches
			// because applyBorderShape writes the same constants; any other ratio, such as a cell
			// ratio left from a template, makes the tap do nothing.
			if(aspectRatio==4f/3f){
				applyBorderShape(BorderShapes.BorderShape.SQUARE);

			}else if(aspectRatio==16f/9f){
				applyBorderShape(BorderShapes.BorderShape.RECTANGLE);
			}
		}
	}
	
	private class RandomFilterListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			if(filterBarAdapter==null)
				filterBarAdapter=new FilterBarAdapter(getApplicationContext());
			// Picks a random filter other than the previous pick, kept in currentCameraId. With 16
			// filters nextInt gives 0 to 14; a repeat of the last pick moves up by one, and a
			// result of 15 becomes 13. The chosen filter is persisted, named on screen and rebuilt
			// into the chain.
			final int len = filterBarAdapter.getCount();
			// pick a random filter that differs from the last one
			int who=new Random().nextInt(len-1);
			if(currentCameraId==who)
				who++;
			if(who==len-1)
				who-=2;
			currentCameraId=who;
			InstaFilter f=(InstaFilter)filterBarAdapter.getFilterItem(who);

			if(f!=null){
				filterType=f.getFilterType();
				CameraSettings.setFilterType(filterType);
				showMessage(f.getName());
				gpuFilter=GpuFilterApplier.createFilter(getApplicationContext(), f.getFilterType());
				// The new gpuFilter must be assigned before resetFilter() so the preview picks it
				// up.
				resetFilter();
				refreshFilterIcon();
			}
		}
	}
	private ImageView focusLockImage;

	/**
	 * The setting button opens the camera settings (shutter sound, front mirror, time stamp).
	 */
	private class OpenShareListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(TemplateStickerRecordActivity.this, TemplateStickerCameraSettingActivity.class));
		}
	}

	private ImageRenderer imageRenderer;
	private int cameraPreviewWidth;
	private int cameraPreviewHeight;
	private Camera.CameraInfo singleCameraInfo;
	private boolean singleCameraMode = false;
	private boolean isBackRotate270 = false;
	private boolean useDualCamera = false;
	/** The HDR and steady-photo buttons stay hidden while this is off. */
	private boolean sceneModeEnabled = false;
	private Bitmap promptBitmap;
	
	private Bitmap messageIcon;
	private String shareActivityName;
	private int previewRotation;
	private boolean hasAutoFocus = false;
	private boolean isFlashOff = true;
	/**
	 * Focus starts unlocked; onResume then sets both flags from the stored focus-lock setting.
	 */
	private boolean isFocusLocked = false;
	private boolean isFocusUnlocked = true;
}
