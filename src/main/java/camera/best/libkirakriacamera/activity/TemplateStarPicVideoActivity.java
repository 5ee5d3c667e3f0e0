/*
 * Shows the still image in ImageState.resultBitmap on a GL surface with star highlights whose
 * alpha flickers, plus a chosen color filter, and saves the result as a photo or as a short video.
 * onResume builds the filter chain and starts a RenderLoop thread. Until onPause clears running,
 * that thread calls renderHighlight and requests a frame about every 33 ms. Pixels read back from
 * the renderer go to saveToGallery, whose callbacks post numbered messages that uiHandler handles
 * on the main thread. Video starts from a long shutter press or from the save dialog and passes
 * through toggleRecording, recordTimerTask and recordTask. It ends in finishRecording, or is
 * stopped and deleted when shorter than one second.
 */
package camera.best.libkirakriacamera.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.animation.FadeAnimations;
import camera.best.libkirakriacamera.capture.CameraSession;
import camera.best.libkirakriacamera.filter.highlight.HighlightRenderer;
import camera.best.libkirakriacamera.gpu.GpuCameraView;
import camera.best.libkirakriacamera.config.CameraSettings;
import camera.best.libkirakriacamera.config.CountdownTimer;
import camera.best.libkirakriacamera.config.FileSizeUtils;
import camera.best.libkirakriacamera.image.BitmapCache;
import camera.best.libkirakriacamera.image.BitmapSaver;
import camera.best.libkirakriacamera.image.ImageSaver;
import camera.best.libkirakriacamera.image.ImageState;
import camera.best.libkirakriacamera.image.ImageStore;
import camera.best.libkirakriacamera.image.Interpolator;
import camera.best.libkirakriacamera.image.PixelSampler;
import camera.best.libkirakriacamera.image.RawReader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.sys.util.UriPathResolver;
import camera.best.libkirakriacamera.layout.LayoutSpec;
import camera.best.libkirakriacamera.layout.shape.FrameShape;
import camera.best.libkirakriacamera.view.RectOnCamera;
import camera.best.libkirakriacamera.view.StarSwitchView;
import camera.best.libkirakriacamera.view.circleProgress.CircleTimer;
import camera.best.libkirakriacamera.view.circleProgress.CircularProgressView;
import camera.best.libkirakriacamera.view.countdowntimer.CountDownTimerView;
import camera.best.libkirakriacamera.view.countdowntimer.ShowMessage;
import camera.best.libkirakriacamera.widget.filterbar.FilterBar2;
import camera.best.libkirakriacamera.widget.filterbar.FilterBarThemePreviewView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.io.save.SaveDir;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * Also serves as the RectOnCamera.IAutoFocus callback target; onPreviewTouch is the only callback
 * here with behaviour, and the others are empty.
 */
public class TemplateStarPicVideoActivity extends FragmentActivityTemplate_two implements RectOnCamera.IAutoFocus {
    /**
     * Static, so it is shared across instances. It is set to true by the shutter release, by the
     * countdown end, by message 26728 and by the save-as-photo button, and this class never sets
     * it back to false.
     */
    public static boolean captureRequested;
    /**
     * Set true in onPause, and false again in onDestroy and at the end of message 25186.
     */
    public static boolean paused;
    /**
     * Five star bitmaps are loaded from assets under star/ in onCreate and handed to
     * HighlightRenderer the first time renderHighlight runs; they are not recycled in this class.
     */
    Bitmap starGreenBitmap;// 绿
    Bitmap starBlueBitmap;// 蓝
    /**
     * Decoded in initViews and recycled and nulled in onPause; nothing shown here decodes it again
     * on resume.
     */
    protected Bitmap filterSampleBitmap;
    private StarSwitchView starSwitchView;
    /**
     * One quarter of the screen height, in pixels, set by layoutViews. It sizes the bottom bar and
     * shutter area and is the slide distance when the filter bar is hidden.
     */
    protected int bottomHeight;
    protected LayoutSpec layoutConfig;
    private FilterBarThemePreviewView filterPreview;
    private RelativeLayout mainLayout;
    protected String filterName;
    private ImageView backButton;
    private ImageView filterButton;
    private View saveButton;
    private int cameraHeight;
    /**
     * Receives the filter chain from applyFilterChain, render requests from RenderLoop and message
     * 26985, and the start and stop calls for recording.
     */
    private GpuCameraView cameraRenderer;
    /**
     * Its camera is restarted by messages 22616, 24929 and 24672, and released in onPause and
     * message 22873; the null checks in 24929 and 24672 cover the case where no camera was set up.
     */
    private CameraSession cameraController;
    private GLSurfaceView previewView;
    private ImageView frameTopView;
    private FilterBar2 filterBar;
    private Dialog saveDialog;
    private CountdownTimer actionHandler;
    private ImageView frameBottomView;
    private LinearLayout bottom_tool;
    private ShowMessage messageView;
    private String torchMode;
    private CountDownTimerView countDownView;
    private CircleTimer circleTimer;
    private BitmapCache sessionHelper;
    private int screenwidth;
    private int screenheight;
    /**
     * Checked by message 25443 before saving, recycled by the failure messages 24929, 24672 and
     * 22102, and dropped by 22873.
     */
    private Bitmap capturedBitmap;
    private CircularProgressView captureButton;
    /**
     * Wall-clock time summed by recordTimerTask, together with lastTickMillis; both are reset
     * right before each recording starts.
     */
    private long elapsedMillis;
    private long lastTickMillis;
    private long currentTickMillis;
    /**
     * Set by layoutViews to the size of the main layout; toggleRecording rounds it and
     * surfaceHeight down to even values and passes them as the video size.
     */
    private int surfaceWidth;
    private ExecutorService executor;
    private int surfaceHeight;
    private int shutterMargin;
    protected GPUImageFilter baseFilter;
    private int shutterTop;
    private String videoPath;
    protected GPUFilterType filterType;
    private int shutterBottom;
    private File videoFile;
    private RectOnCamera focusView;
    private HighlightRenderer highlightRenderer;
    protected FrameLayout toolbar;
    protected FrameLayout toolbarContainer;
    Bitmap starNormalBitmap;// 普通
    private Uri outputUri;
    Bitmap starYellowBitmap;// 黄
    /**
     * Cached star positions from PixelSampler; renderHighlight recomputes them only when this is
     * null or highlightDirty is set.
     */
    private List<float[]> highlightPoints;
    Bitmap starRedBitmap;// 红
    private Bitmap originalBitmap;
    public boolean started = false;
    private boolean filterCreated = false;
    protected boolean capturing = false;
    /**
     * Only 0, 2 and 4 have an effect in message 22616: 0 re-enables the shutter, and 2 or 4 start
     * the circle timer for that many seconds.
     */
    protected float timerSeconds = 0.0F;
    protected int captureMode = 1;
    protected int frameIndex = 0;
    protected List<byte[]> rawFrames = new ArrayList<byte[]>();
    protected List<GPUFilterType> filterTypes = new ArrayList<GPUFilterType>();
    protected List<Boolean> frameFlags = new ArrayList<Boolean>();
    protected boolean filterBarVisible = false;
    protected int animDuration = 300;
    protected int filterIndex = 0;
    protected int cameraId = 0;
    boolean startedFlag = false;
    private int zoomStep = 0;
    private boolean isPreviewing = false;
    private int selectedIndex = -1;
    FilterGroup filterGroup = null;
    int renderCount = 0;
    private boolean resumed = false;
    private boolean destroyed = false;
    private boolean tapped = false;
    private List<Boolean> captureFlags = new ArrayList<Boolean>();
    private int lastCount = 0;
    /**
     * 16:9 as a float. Message 25186 sends it as pic_ratio for a single capture and 1.0 when
     * captureCount is above 1.
     */
    private float previewRatio = 1.7777778F;
    private int stripWidth = 0;
    private int stripHeight = 0;
    private boolean hasTorch = false;
    private boolean hasFlash = false;
    /**
     * Written by the star slider on the UI thread and read and cleared by renderHighlight on the
     * RenderLoop thread, so a slider move takes effect on the next frame.
     */
    private boolean highlightDirty = false;
    /**
     * Alternates 0 and 1 on each renderHighlight call, so the alpha switch can only happen on
     * every other frame.
     */
    private int frameToggle = 0;
    private long lastToggleMillis = 0L; // 上次切換狀態的時間
    /**
     * Start of the current hue cycle; 0 means the next renderHighlight starts a new cycle at angle
     * 0.
     */
    private long startMillis = 0L;
    private long currentMillis = 0L;
    private int hueAngle = 0;
    /**
     * Length of one full 0–360 cycle of hueAngle, in seconds.
     */
    private int cycleSeconds = 8;
    private int flag = 0;
    /**
     * The same list instance backs every FilterGroup built by applyFilterChain, so clearing it
     * also empties the group built before.
     */
    private List<GPUImageFilter> filterList = new ArrayList<GPUImageFilter>();
    private FilterGroup filterChain = new FilterGroup(filterList);
    private int currentPosition = 0;
    /**
     * Picks the asset folder in setFrameBackground: SQUARE uses "s" and any other shape uses "r".
     */
    private FrameShape aspectRatio = FrameShape.RECTANGLE;
    private LayoutSpec.LayoutType layoutMode = LayoutSpec.LayoutType.ONE_SINGLE_RECTANGLE;
    /**
     * While true, a held shutter press does not start recording after its 800 ms wait.
     */
    private boolean recordBlocked = false;
    private List<int[]> rectList = new ArrayList<int[]>();
    private int layoutX = 0;
    private int layoutY = 0;
    /**
     * Used in message 25186 for pic_ratio and in 22616, where captureCount + 1 selects the next
     * frame overlay asset.
     */
    private int captureCount = 0;
    private Handler videoHandler = new Handler();
    private boolean actionHandlerEnabled = false;
    private boolean isVideo = false;
    private boolean isAnimation = false;
    private boolean isSurfaceViewCreated = false;
    private boolean flashReady = false;
    private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
    private ArrayList<String> pathList = new ArrayList<String>();
    private int sampleSize = 1;
    private boolean enableFilter = true;
    private boolean isGif = false;
    /**
     * Also the total of the capture button's progress ring and the bound of recordTask's loop;
     * recordTimerTask uses its own fixed 4000 ms.
     */
    private long maxRecordMillis = 4000L;// 最大录制时间
    /**
     * recordTask sleeps about this long per pass and adds exactly this amount to its counter, so
     * the counter tracks passes rather than measured time.
     */
    private long tickMillis = 100L;// 毫秒
    /**
     * Set when a shutter press or save-to-video begins, and cleared on release or when
     * recordTimerTask reaches 4000 ms. Clearing it ends recordTask's loop.
     */
    private boolean pressHeld = false;
    private boolean isRecording = false;
    /**
     * True from API 18; it gates only the long-press recording on the shutter, not the save
     * dialog's video button.
     */
    private boolean supportsRecording = false;
    /**
     * True when the activity was started with MediaStore.ACTION_IMAGE_CAPTURE; message 25186 then
     * returns the image to the caller instead of opening the photo result screen.
     */
    private boolean imageCaptureIntent = false;
    private boolean recordFinished = false;
    /**
     * Set by the save dialog on the UI thread and consumed by renderHighlight on the RenderLoop
     * thread, which starts the recording thread.
     */
    private boolean startVideoRequest = false;
    private boolean running = false;
    /**
     * Volatile so a loop thread sees at once that onResume replaced it with a newer RenderLoop and
     * stops.
     */
    private volatile RenderLoop renderLoop;

    /**
     * Built with the no-argument constructor while the activity is created, so it is bound to the
     * main looper; every message below runs on the UI thread whatever thread posted it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Posted by no shown code; it only asks the renderer for one more frame.
                case 26985:
                    TemplateStarPicVideoActivity.this.cameraRenderer.requestRender();
                    break;
                // Sent by torchDelayTask after its 500 ms wait, so the capture flag is set from
                // the main thread.
                case 26728:
                    TemplateStarPicVideoActivity.captureRequested = true;
                    break;
                // Leaves video mode on the shutter and shrinks it from 1.4 back to 1.0 without
                // moving it.
                case 26214:
                    TemplateStarPicVideoActivity.this.captureButton.setVideo(false);
                    TemplateStarPicVideoActivity.this.animateCapture(1.4F, 1.0F, 0.0F, 0.0F);
                    break;
                // Enters video mode. If the filter bar is showing, hiding it runs the capture
                // animation to 1.2 instead of the 1.0→1.4 growth.
                case 25957:
                    TemplateStarPicVideoActivity.this.captureButton.setVideo(true);
                    if (TemplateStarPicVideoActivity.this.filterBarVisible) {
                        TemplateStarPicVideoActivity.this.hideFilterBar(true);
                        break;
                    } else {
                        TemplateStarPicVideoActivity.this.animateCapture(1.0F, 1.4F, 0.0F, 0.0F);
                    }
                    break;
                // Only forwards to 25443, so the save happens one more queue pass later on the
                // main thread.
                case 25700:
                    TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(25443);
                    break;
                case 25443:
                    // A missing or recycled bitmap goes to 24672, which restarts preview without a
                    // toast; otherwise the bitmap is saved.
                    if (TemplateStarPicVideoActivity.this.capturedBitmap == null || TemplateStarPicVideoActivity.this.capturedBitmap.isRecycled()) {
                        TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(24672);
                    } else {
                        TemplateStarPicVideoActivity.this.saveToGallery(TemplateStarPicVideoActivity.this.capturedBitmap);
                    }
                    break;
                // Save succeeded: the frame lists are cleared, and the next step depends on
                // whether the activity serves an image-capture request.
                case 25186:
                    TemplateStarPicVideoActivity.this.capturing = false;
                    Log.i("LibStickerCamera", "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:" + Debug.getNativeHeapAllocatedSize() / 1024L);
                    TemplateStarPicVideoActivity.this.filterTypes.clear();
                    TemplateStarPicVideoActivity.this.frameFlags.clear();
                    // For a normal launch, resultPending is set and the photo result screen opens
                    // with the ratio of the saved picture; this activity stays open.
                    if (!TemplateStarPicVideoActivity.this.imageCaptureIntent) {
                        TemplateStarPicVideoActivity.this.dismissProcessDialog();
                        TemplateStarPicVideoActivity.this.resultPending = true;
                        TemplateStarPicVideoActivity.this.logEvent("photo_filter:" + TemplateStarPicVideoActivity.this.filterName);
                        Intent intent = new Intent(TemplateStarPicVideoActivity.this, TemplateStarPicVideoActivity.this.getPhotoResultClass());
                        if (TemplateStarPicVideoActivity.this.captureCount > 1) {
                            intent.putExtra("pic_ratio", 1.0F);
                        } else {
                            intent.putExtra("pic_ratio", TemplateStarPicVideoActivity.this.previewRatio);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        TemplateStarPicVideoActivity.this.startActivity(intent);
                    } else {
                        // Loads the copy that saveToGallery stored under getCapturePath().
                        Bitmap bitmap = ImageStore.load(TemplateStarPicVideoActivity.this.getCapturePath());
                        // With the caller's output Uri, any old file at the resolved path outside
                        // this app's private data is deleted and the image is rewritten there as
                        // JPEG at quality 90. The same Uri is returned in the result, which is
                        // cancelled when the write does not succeed.
                        if (TemplateStarPicVideoActivity.this.outputUri != null) {
                            String outputPath = new UriPathResolver(TemplateStarPicVideoActivity.this.getApplicationContext()).getPath(
                                    TemplateStarPicVideoActivity.this.outputUri);
                            File loadedFile = new File(outputPath);
                            boolean saved = false;
                            if (!TemplateStarPicVideoActivity.this.isInPrivateDir(loadedFile)) {
                                if (loadedFile.exists()) {
                                    loadedFile.delete();
                                }
                                try (FileOutputStream fout = new FileOutputStream(loadedFile)) {
                                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                                    fout.flush();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    saved = false;
                                    e.printStackTrace();
                                }
                            }
                            Intent intent = new Intent();
                            intent.setData(TemplateStarPicVideoActivity.this.outputUri);
                            TemplateStarPicVideoActivity.this.setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);
                            TemplateStarPicVideoActivity.this.dismissProcessDialog();
                            TemplateStarPicVideoActivity.this.finish();
                        } else {
                            // Without a caller Uri, the image goes to a fixed file on /sdcard
                            // through saveToSdcard, which encodes PNG, and that file's Uri is
                            // returned with RESULT_OK.
                            File saveFile = TemplateStarPicVideoActivity.this.saveToSdcard("sweetpipcam.jpg", bitmap);
                            Uri saveUri = Uri.fromFile(saveFile);
                            Intent intent = new Intent();
                            intent.setData(saveUri);
                            TemplateStarPicVideoActivity.this.setResult(RESULT_OK, intent);
                            TemplateStarPicVideoActivity.this.dismissProcessDialog();
                            TemplateStarPicVideoActivity.this.finish();
                        }
                    }
                    // Runs for both branches, so buttons are re-enabled even when the activity is
                    // finishing.
                    TemplateStarPicVideoActivity.paused = false;
                    TemplateStarPicVideoActivity.this.setButtonsEnabled(true);
                    break;
                // Save failure from saveToGallery: re-enables the buttons, restores continuous
                // rendering and restarts the camera preview when there is one.
                case 24929:
                    TemplateStarPicVideoActivity.this.dismissProcessDialog();
                    TemplateStarPicVideoActivity.this.setButtonsEnabled(true);
                    TemplateStarPicVideoActivity.this.recycleBitmap(TemplateStarPicVideoActivity.this.capturedBitmap);
                    ToastUtils.showToastText(TemplateStarPicVideoActivity.this.getApplication(), "Saved Failure", Toast.LENGTH_LONG);
                    TemplateStarPicVideoActivity.this.previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    TemplateStarPicVideoActivity.this.capturing = false;
                    if (TemplateStarPicVideoActivity.this.cameraController != null && TemplateStarPicVideoActivity.this.cameraController.camera != null) {
                        TemplateStarPicVideoActivity.this.cameraController.camera.startPreview();
                        break;
                    }
                    ToastUtils.showToastText(TemplateStarPicVideoActivity.this.getApplication(), "Camera Instance Failure", Toast.LENGTH_LONG);
                    break;
                // Same recovery as 24929 but without the failure toast and without re-enabling the
                // buttons.
                case 24672:
                    TemplateStarPicVideoActivity.this.dismissProcessDialog();
                    TemplateStarPicVideoActivity.this.recycleBitmap(TemplateStarPicVideoActivity.this.capturedBitmap);
                    TemplateStarPicVideoActivity.this.previewView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    TemplateStarPicVideoActivity.this.capturing = false;
                    if (TemplateStarPicVideoActivity.this.cameraController != null && TemplateStarPicVideoActivity.this.cameraController.camera != null) {
                        TemplateStarPicVideoActivity.this.cameraController.camera.startPreview();
                        break;
                    }
                    ToastUtils.showToastText(TemplateStarPicVideoActivity.this.getApplication(), "Camera Instance Failure", Toast.LENGTH_LONG);
                    break;
                // Prepares the next capture: shows the overlay for capture number captureCount +
                // 1, restarts preview and re-arms the shutter according to timerSeconds. Any value
                // other than 0, 2 or 4 re-arms nothing.
                case 22616:
                    TemplateStarPicVideoActivity.this.setFrameBackground(TemplateStarPicVideoActivity.this.layoutConfig.getLayoutId(), TemplateStarPicVideoActivity.this.captureCount + 1);
                    TemplateStarPicVideoActivity.this.cameraController.camera.startPreview();
                    float seconds = TemplateStarPicVideoActivity.this.timerSeconds;
                    if (seconds == 0.0F) {
                        TemplateStarPicVideoActivity.this.captureButton.setEnabled(true);
                    } else if (seconds == 2.0F) {
                        TemplateStarPicVideoActivity.this.circleTimer.startTimer(2.0F);
                    } else if (seconds == 4.0F) {
                        TemplateStarPicVideoActivity.this.circleTimer.startTimer(4.0F);
                    }
                    break;
                // Full teardown after capture: releases the camera, drops capturedBitmap without
                // recycling it, clears the lists and asks for a GC.
                case 22873:
                    TemplateStarPicVideoActivity.this.cameraController.release();
                    TemplateStarPicVideoActivity.this.capturing = false;

                    Log.i("LibStickerCamera", "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:" + Debug.getNativeHeapAllocatedSize() / 1024L);
                    TemplateStarPicVideoActivity.this.capturedBitmap = null;
                    TemplateStarPicVideoActivity.this.filterTypes.clear();
                    TemplateStarPicVideoActivity.this.frameFlags.clear();
                    TemplateStarPicVideoActivity.this.dismissProcessDialog();
                    System.gc();
                    break;
                // Stops continuous rendering and hides the timer, then clears the capture lists on
                // a background thread before the 25700→25443 save chain runs.
                case 22359:
                    TemplateStarPicVideoActivity.this.previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    TemplateStarPicVideoActivity.this.circleTimer.setVisibility(View.INVISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("LibStickerCamera", "total:" + Runtime.getRuntime().totalMemory() + " NativeAlloc:" + Debug.getNativeHeapAllocatedSize() / 1024L);
                            TemplateStarPicVideoActivity.this.rawFrames.size();
                            TemplateStarPicVideoActivity.this.captureFlags.clear();
                            TemplateStarPicVideoActivity.this.rawFrames.clear();
                            TemplateStarPicVideoActivity.this.filterTypes.clear();
                            TemplateStarPicVideoActivity.this.frameFlags.clear();
                            TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(25700);
                        }
                    }).start();
                    break;
                // Shows the string resource for the size error; no shown code posts this message.
                case 14720:
                    ToastUtils.showToastRes(TemplateStarPicVideoActivity.this, R.string.no_fitsize_error, Toast.LENGTH_SHORT);
                    break;
                // Crop failure: recycles the pending bitmap and closes the progress dialog, but
                // leaves buttons and render mode unchanged.
                case 22102:
                    TemplateStarPicVideoActivity.this.recycleBitmap(TemplateStarPicVideoActivity.this.capturedBitmap);
                    ToastUtils.showToastText(TemplateStarPicVideoActivity.this.getApplication(), "Crop Bitmap failure", Toast.LENGTH_LONG);
                    TemplateStarPicVideoActivity.this.dismissProcessDialog();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Run on its own thread after the torch is turned on, so the torch has 500 ms to light before
     * capture is requested. An interrupt skips the capture.
     */
    Runnable torchDelayTask = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(500L);
                TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(26728);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    private boolean filterBarPending = false;
    private boolean filterBarShowing = false;
    /**
     * Set by recordTask once more than 1000 ms of ticks have passed; the shutter's ACTION_UP
     * handler uses it to tell a real recording from a short one.
     */
    private boolean recordLongEnough = false;

    /**
     * Runs on the single-thread executor and counts tickMillis steps while the press is held.
     * Example: released after 2.5 s gives about 25 passes, millis 2500, so the clip is finished.
     * Released after 0.6 s gives millis 600, so the clip is stopped and deleted.
     */
    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            Log.d("lucatest", "recordRunnable run");
            recordLongEnough = false;
            long millis = 0L;
            // With tickMillis 100 and maxRecordMillis 4000, a press that stays held ends the loop
            // after 41 passes, when millis reaches 4100.
            while ((millis <= maxRecordMillis) && pressHeld) {
                // Both timestamps are taken back to back, so their difference is about 0 and each
                // pass sleeps nearly a full tickMillis.
                long currentTimeMillis = System.currentTimeMillis();
                long nowMillis = System.currentTimeMillis();

                if (((TemplateStarPicVideoActivity.this.tickMillis) - (nowMillis - currentTimeMillis)) > 0L) {
                    try {
                        Thread.sleep(TemplateStarPicVideoActivity.this.tickMillis - (nowMillis - currentTimeMillis));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                millis += tickMillis;

                // Set inside the loop as well, so a release after the first second takes the
                // normal-stop branch of the touch handler.
                if (millis > 1000L) {
                    recordLongEnough = true;
                }
            }
            Log.d("lucatest", "recordRunnable run 2");
            if (millis < 1000L) {
                // too short: stop the recording and drop the file
                Log.d("lucatest", "recordRunnable run 3");
                recordLongEnough = false;
                isRecording = false;
                captureButton.setProcess(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The true argument is the same one onPause uses to abandon a recording;
                        // finishRecording passes false and continues only when the call returns
                        // true.
                        cameraRenderer.stopRecording(true);
                        deleteMediaFile(videoPath);
                        ToastUtils.showToastText(TemplateStarPicVideoActivity.this, "Recording time is too short!", 0);
                    }
                });
            } else {
                Log.d("lucatest", "recordRunnable run 4");
                recordLongEnough = true;
                // finishRecording runs only while isRecording is still set; it posts to the UI
                // thread, which clears the flag.
                if (isRecording) {
                    // 正在录制的时候
                    finishRecording();
                }
            }
        }
    };

    /**
     * Busy-waits without sleeping, adding the gap between consecutive currentTimeMillis readings
     * until 4000 ms have passed, then clears pressHeld so recordTask's loop ends. Posted via
     * captureButton it runs on the UI thread; the save-to-video path calls run() directly on its
     * worker thread.
     */
    private Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            // recordTask is submitted before the timing loop starts, so both count at the same
            // time on different threads.
            executor.execute(recordTask); // 线程池运行recordTask
            int status = 1;
            while (status != 0) {
                currentTickMillis = System.currentTimeMillis(); // 获取当前时间
                elapsedMillis += currentTickMillis - lastTickMillis; // 走过的时间
                lastTickMillis = currentTickMillis;

                if (elapsedMillis >= 4000L) {
                    pressHeld = false;
                    uiHandler.removeCallbacks(recordTimerTask);
                    status = 0;
                }
            }
        }
    };

    private boolean resultPending = false;
    private int videoRatio = 0;

    /**
     * Looks up the MediaStore images row whose _data column equals the path and deletes it through
     * the resolver, counting success only when exactly one row goes. With no row, the file itself
     * is deleted. Returns false when neither delete happens.
     */
    private boolean deleteMediaFile(String path) {
        ContentResolver resolver = getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_id"};
        boolean deleted = false;
        Cursor cursor = MediaStore.Images.Media.query(resolver, uri, projection, "_data=?", new String[]{path}, null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            Uri itemUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            deleted = getContentResolver().delete(itemUri, null, null) == 1;
        } else {
            File file = new File(path);
            if (file.exists()) {
                deleted = file.delete();
            }
        }
        cursor.close();
        return deleted;
    }

    /**
     * Maps a filter type to the name shown by showFilterName. Example: SURI gives "Grace";
     * NOFILTER and any type not listed give "Original".
     */
    private String getFilterName(GPUFilterType type) {
        switch (type) {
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

    // type 1: photo in DCIM/Camera, type 2: video in Movies
    private File createMediaFile(int type) {
        // Files go into a BeautyVideo folder under DCIM/Camera or Movies. Null is returned when
        // that folder cannot be made or when type is neither 1 nor 2. Only the path is built; no
        // file is created.
        String imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
        String dir = type == 2 ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString()
                : imageDir;
        File mediaDir = new File(dir, "BeautyVideo");
        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            Log.d("SquareMaker", "failed to create directory");
            return null;
        }
        // One-second resolution with the default locale, so two calls within the same second
        // return the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else {
            if (type != 2) {
                return null;
            }
            mediaFile = new File(mediaDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
        return mediaFile;
    }

    /**
     * The parent of getFilesDir() is the app's data directory. Canonical paths resolve ".." and
     * symbolic links before the prefix test. An IOException counts as private, so message 25186
     * then skips the write and returns RESULT_CANCELED.
     */
    private boolean isInPrivateDir(File file) {
        try {
            String dataDir = getFilesDir().getParentFile().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dataDir);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The slider position, scaled to 0–100, is passed to Interpolator with the bounds 120–200 for
     * PixelSampler.sampleLimit and 40–80 for maxScale, and highlightDirty triggers resampling on
     * the next frame. At full progress, sampleLimit becomes 256 instead. onResume later calls
     * resetHighlightParams, which sets these statics again.
     */
    private void initStarSwitch() {
        starSwitchView = (StarSwitchView) findViewById(R.id.starswitchview_id);
        starSwitchView.setOnStarSwitchViewListener(
                new StarSwitchView.StarProgressListener() {

                    @Override
                    public void onProgressChanged(float progress) {
                        Log.i("lucaprogress", "progress:" + progress);
                        int i = (int) (100.0F * progress);
                        PixelSampler.sampleLimit = Interpolator.interpolate(i,
                                120.0F, 200.0F);
                        PixelSampler.maxScale = Interpolator.interpolate(i,
                                40.0F, 80.0F);
                        highlightDirty = true;

                        if (progress == 1.0F) {
                            PixelSampler.sampleLimit = 256.0F;
                        }
                    }
                });
        starSwitchView.setDefaultProgress(0.5F);
    }

    /**
     * Wires the buttons, renderer, shutter, timer and message views in order, and ends with
     * layoutViews. layoutViews needs bottom_tool, the screen size and focusView, which onCreate
     * sets before calling this.
     */
    private void initViews() throws IOException {
        Log.i("LibStickerCamera", "camera init total1:" + Runtime.getRuntime().totalMemory());
        initStarSwitch();
        saveButton = findViewById(R.id.img_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logClick("albumpreview_bt_save");
                showSaveDialog();
            }
        });
        backButton = (ImageView) findViewById(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logClick("albumpreview_bt_back");
                // getHomeClass, getPhotoResultClass and getVideoResultClass return null in this
                // class; they are public, so an override supplies the screens these intents open.
                Intent intent = new Intent(TemplateStarPicVideoActivity.this, getHomeClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                TemplateStarPicVideoActivity.this.startActivity(intent);
                TemplateStarPicVideoActivity.this.finish();
            }
        });
        filterButton = (ImageView) findViewById(R.id.img_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logClick("albumpreview_bt_filter");
                showFilterBar();
            }
        });

        toolbar = (FrameLayout) findViewById(R.id.toolbar);
        screenwidth = ScreenUtils.getScreenWidth(getApplicationContext());
        screenheight = ScreenUtils.getScreenHeight(getApplicationContext());

        previewView = (GLSurfaceView) findViewById(R.id.camera_preview);

        // The renderer draws originalBitmap, not camera frames, with center-crop scaling on the
        // layout's GLSurfaceView.
        cameraRenderer = new GpuCameraView(getApplicationContext());
        cameraRenderer.attachView(previewView, Boolean.FALSE);
        cameraRenderer.setScaleType(GpuCameraView.ScaleType.CENTER_CROP);
        cameraRenderer.setBitmap(this.originalBitmap);
        cameraRenderer.setPreviewListener(new GpuCameraView.PreviewListener() {
            @Override
            public void onPreviewReady() {

            }
        });
        cameraRenderer.setFrameListener(new GpuCameraView.ReadbackListener() {
            @Override
            public void onPixelsRead(int[] pixels, int width, int height) {
                Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                TemplateStarPicVideoActivity.this.saveToGallery(bitmap);
            }

            @Override
            public void onBytesRead(byte[] data) {

            }
        });

        // A single thread, so recordTask runs from separate recordings are executed one after
        // another and never overlap.
        executor = Executors.newSingleThreadExecutor();
        captureButton = (CircularProgressView) findViewById(R.id.mCapture);
        captureButton.setTotal((int) this.maxRecordMillis);
        captureButton.setNormalColor(0x33FFFFFF);
        captureButton.setSecondColor(Color.WHITE);
        captureButton.setVideoProcessColor(0xFFFF774E);
        // Returning false lets the view's own onTouchEvent run as well. Action 1 is ACTION_UP and
        // action 0 is ACTION_DOWN.
        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    default:
                        break;
                    case 1:
                        // Three release cases: a recording past one second is stopped normally, no
                        // recording means a photo, and a recording under one second is stopped
                        // early. In both stop cases, clearing pressHeld ends recordTask, which
                        // finishes or discards the clip.
                        if (TemplateStarPicVideoActivity.this.recordLongEnough) {
                            Log.i("lucav", "已经进入视频的录制，且已经录制过1S以上了");
                            TemplateStarPicVideoActivity.this.pressHeld = false;
                            TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(26214);
                            TemplateStarPicVideoActivity.this.captureButton.removeCallbacks(TemplateStarPicVideoActivity.this.recordTimerTask);
                            TemplateStarPicVideoActivity.this.logAction("record_video");
                        } else if (!TemplateStarPicVideoActivity.this.isRecording) {
                            Log.i("lucav", "没有进入视频录制");
                            TemplateStarPicVideoActivity.this.pressHeld = false;
                            // A photo is taken only when cameraId is 0; any other value makes the
                            // release do nothing. With a torch, capture is delayed by
                            // torchDelayTask; otherwise it is requested at once.
                            if (TemplateStarPicVideoActivity.this.cameraId == 0) {
                                if (TemplateStarPicVideoActivity.this.hasTorch) {
                                    TemplateStarPicVideoActivity.this.captureButton.setEnabled(false);
                                    TemplateStarPicVideoActivity.this.torchMode = "torch";
                                    TemplateStarPicVideoActivity.this.cameraController.setFlashMode(TemplateStarPicVideoActivity.this.torchMode);
                                    new Thread(TemplateStarPicVideoActivity.this.torchDelayTask).start();
                                } else {
                                    TemplateStarPicVideoActivity.this.captureButton.setEnabled(false);
                                    TemplateStarPicVideoActivity.captureRequested = true;
                                }
                            }
                        } else {
                            Log.i("lucav", "已经进入视频的录制，但录制时间没到1S以上");
                            TemplateStarPicVideoActivity.this.pressHeld = false;
                            TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(26214);
                            TemplateStarPicVideoActivity.this.captureButton.removeCallbacks(TemplateStarPicVideoActivity.this.recordTimerTask);
                        }
                        break;
                    case 0:
                        // a press held for 800 ms starts video recording
                        if (TemplateStarPicVideoActivity.this.supportsRecording)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set on the worker thread before the wait. A release within
                                    // 800 ms clears it again, so the check below fails and no
                                    // recording starts.
                                    TemplateStarPicVideoActivity.this.pressHeld = true;
                                    try {
                                        Thread.sleep(800L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if ((TemplateStarPicVideoActivity.this.pressHeld) && (!TemplateStarPicVideoActivity.this.recordBlocked)) {
                                        TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(25957);
                                        // If no video file can be made, message 26214 puts the
                                        // shutter back to photo mode and nothing is recorded.
                                        TemplateStarPicVideoActivity.this.videoFile = TemplateStarPicVideoActivity.this.createMediaFile(2);
                                        if (TemplateStarPicVideoActivity.this.videoFile == null) {
                                            TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(26214);
                                            return;
                                        }
                                        TemplateStarPicVideoActivity.this.videoPath = TemplateStarPicVideoActivity.this.videoFile.getPath();
                                        TemplateStarPicVideoActivity.this.toggleRecording();
                                        // The timer values are reset before recordTimerTask is
                                        // posted, because that task adds to elapsedMillis relative
                                        // to lastTickMillis.
                                        TemplateStarPicVideoActivity.this.elapsedMillis = 0L;
                                        TemplateStarPicVideoActivity.this.lastTickMillis = System.currentTimeMillis();
                                        TemplateStarPicVideoActivity.this.captureButton.post(TemplateStarPicVideoActivity.this.recordTimerTask);
                                    }
                                }
                            }).start();
                        break;
                }

                return false;
            }
        });

        bottom_tool = (LinearLayout) findViewById(R.id.bottom_tool);

        filterSampleBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.camera_filter_sample);

        circleTimer = (CircleTimer) findViewById(R.id.circleTimer);
        // The countdown end triggers capture the same way as the shutter: through the torch delay
        // when a torch exists, otherwise at once.
        circleTimer.setCircleTimerOver(new CircleTimer.TimerOverListener() {

            @Override
            public void onTimerOver() {
                circleTimer.setVisibility(View.INVISIBLE);
                if (TemplateStarPicVideoActivity.this.hasTorch) {
                    torchMode = "torch";
                    cameraController.setFlashMode(torchMode);
                    new Thread(torchDelayTask).start();
                } else {
                    TemplateStarPicVideoActivity.captureRequested = true;
                }
            }
        });

        toolbarContainer = (FrameLayout) findViewById(R.id.toolbar_container);
        countDownView = (CountDownTimerView) findViewById(R.id.countDownView);
        countDownView.setFinishListener(new CountDownTimerView.FinishListener() {
        });

        messageView = (ShowMessage) findViewById(R.id.show_message);

        filterBar = null;
        layoutViews();

    }

    private void layoutViews() {
        // Integer quarter of the screen height. Example: a 1920 px screen gives bottomHeight 480
        // and a camera area 1440 px tall.
        bottomHeight = ScreenUtils.getScreenHeight(this) / 4;
        cameraHeight = (bottomHeight * 3);

        View cameraFrame = findViewById(R.id.camera_content);
        LinearLayout.LayoutParams cameraParams = (LinearLayout.LayoutParams) cameraFrame.getLayoutParams();
        cameraParams.width = screenwidth;
        cameraParams.height = bottomHeight * 3;
        cameraFrame.setLayoutParams(cameraParams);

        FrameLayout.LayoutParams toolParams = (FrameLayout.LayoutParams) bottom_tool.getLayoutParams();
        toolParams.height = bottomHeight;
        bottom_tool.setLayoutParams(toolParams);

        FrameLayout shutterContainer = (FrameLayout) findViewById(R.id.ly_shutter_container);
        FrameLayout.LayoutParams shutterParams = (FrameLayout.LayoutParams) shutterContainer.getLayoutParams();
        shutterParams.height = bottomHeight;
        shutterContainer.setLayoutParams(shutterParams);

        // Height over width of the source image. Example: 1080×1920 gives 1.778, which falls in
        // the 16:9 window below. A square image (ratio exactly 1.0) takes the else branch.
        float ratio = ImageState.resultBitmap.getHeight() / (ImageState.resultBitmap.getWidth() * 1.0F);
        mainLayout = (RelativeLayout) findViewById(R.id.ly_main);

        if (ratio > 1.0F) {
            // 16:9 images fill the screen, others keep their ratio above the bottom bar
            if (ratio > 1.76 && ratio < 1.78) {

                mainLayout.getLayoutParams().width = screenwidth;
                mainLayout.getLayoutParams().height = screenheight;
                surfaceWidth = mainLayout.getLayoutParams().width;
                surfaceHeight = mainLayout.getLayoutParams().height;
            } else {
                // Example: a 1000×1500 image (ratio 1.5) on a 1080×1920 screen with bottomHeight
                // 480 gets height 1440 and width 960.
                mainLayout.getLayoutParams().width = (int) ((screenheight - bottomHeight) * 1.0F / ratio);
                mainLayout.getLayoutParams().height = (screenheight - bottomHeight);
                surfaceWidth = mainLayout.getLayoutParams().width;
                surfaceHeight = mainLayout.getLayoutParams().height;
            }
        } else {
            // Example: a 1600×900 image (ratio 0.5625) on a 1080×1920 screen gets width 1080,
            // height 607 and topMargin (1920 − 607 − 480) × 0.5 = 416, so it is centered above the
            // bottom bar.
            mainLayout.getLayoutParams().width = screenwidth;
            mainLayout.getLayoutParams().height = (int) (screenwidth * (ImageState.resultBitmap.getHeight() / (ImageState.resultBitmap.getWidth() * 1.0F)));
            ((FrameLayout.LayoutParams) mainLayout.getLayoutParams()).topMargin = (int) (((screenheight - (int) (screenwidth * (ImageState.resultBitmap.getHeight() / (ImageState.resultBitmap.getWidth() * 1.0F))) - bottomHeight) * 0.5F));
            surfaceWidth = mainLayout.getLayoutParams().width;
            surfaceHeight = mainLayout.getLayoutParams().height;
        }

        // Sized as a 3:4 portrait area of the screen width; 1080 px wide gives 1440 px tall.
        focusView.getLayoutParams().width = screenwidth;
        focusView.getLayoutParams().height = (int) (screenwidth * 4.0F / 3.0F);

        this.shutterMargin = ScreenUtils.dip2px(this, 120.0F);
        this.shutterTop = bottomHeight;
        this.shutterBottom = bottomHeight + ScreenUtils.dip2px(this, 50.0F);

    }

    // 检查照相机是否可用
    public static boolean isCameraAvailable() {
        Camera camera = null;
        boolean result = true;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        } catch (Exception ex) {
            result = false;
        }
        if (camera != null) {
            camera.release();
        }
        return result;
    }

    /**
     * Called from worker threads. The stop branch only clears the flag and opens the video result
     * screen; it does not call stopRecording. The start branch passes videoFile, which must
     * already be set.
     */
    private void toggleRecording() {
        Log.i("TestLuca", "onClickRecord");
        if (isRecording) {
            isRecording = false;
            resultPending = true;
            logEvent("video_filter:" + filterName);
            Intent intent = new Intent(TemplateStarPicVideoActivity.this, getVideoResultClass());
            intent.putExtra("uri", videoPath);
            intent.putExtra("videoradio", videoRatio);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            isRecording = true;
            // the encoder needs even dimensions
            if (this.surfaceWidth % 2 != 0)
                this.surfaceWidth = this.surfaceWidth - 1;
            if (this.surfaceHeight % 2 != 0)
                this.surfaceHeight = this.surfaceHeight - 1;
            Log.i("lucas", "startRecording  mSurfaceWidth:" + this.surfaceWidth + "  mSurfaceHeight:" + this.surfaceHeight);
            this.cameraRenderer.startRecording(this.videoFile, this.surfaceWidth, this.surfaceHeight, false);
        }

    }

    /**
     * Hides the top controls, empties the toolbar and releases any previous preview before
     * building a new 150 dp bar, so only one preview exists at a time.
     */
    private void showFilterBar() {
        setControlsVisible(false);
        filterBarShowing = true;
        toolbar.removeAllViews();

        FilterBarThemePreviewView bar = filterPreview;
        if (bar != null) {
            bar.release();
            filterPreview = null;
            filterBarVisible = false;
        }
        filterPreview = new FilterBarThemePreviewView(this, ScreenUtils.dip2px(this, 150.0F));
        filterPreview.setIsPreviewbar(true);
        filterPreview.setBgColor(Color.argb(125, 0, 0, 0));
        filterPreview.setTextColor(0xffffffff);
        filterPreview.setOnFilterBarTheme2ViewItemClickListener(
                new FilterBarThemePreviewView.ThemeItemClickListener() {
                    @Override
                    public void onCloseClick() {
                        hideFilterBar(false);
                        setControlsVisible(true);
                    }

                    @Override
                    public void onItemClick(View v, int position, InstaFilter filter) {
                        // A chosen filter is stored in CameraSettings, named on screen and turned
                        // into a new baseFilter, and refreshFilters then rebuilds the chain with
                        // it.
                        if (filter != null) {
                            filterType = filter.getFilterType();
                            CameraSettings.setFilterType(filterType);

                            showFilterName(filter.getName());
                            filterName = filter.getName();
                            baseFilter = GpuFilterApplier.createFilter(
                                    getApplicationContext(), filter.getFilterType());
                            refreshFilters();
                        }
                    }
                });

        FrameLayout.LayoutParams lpsrc = (FrameLayout.LayoutParams) filterPreview.getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(this, 150.0F));

        lp.gravity = Gravity.BOTTOM;
        // The indexOfChild check keeps the bar from being added twice to the same toolbar.
        if (toolbar.indexOfChild(filterPreview) < 0) {
            toolbar.addView(filterPreview, lp);
        }

        if (!filterBarVisible) {
            toolbarContainer.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            filterPreview.setVisibility(View.VISIBLE);
            filterBarVisible = true;
        }

    }

    /**
     * A new dialog is made on every call. The video button sets startVideoRequest, which the
     * render loop picks up on its next renderHighlight. The photo button sets captureRequested.
     */
    private void showSaveDialog() {
        saveDialog = new Dialog(this, R.style.CustomHintDialog);
        saveDialog.setContentView(R.layout.dialog_preview_save);
        saveDialog.show();
        View videoButton = saveDialog.findViewById(R.id.preview_video_bt);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logClick("albumpreview_bt_save2video");
                saveDialog.dismiss();
                findViewById(R.id.ly_saveBtloadingview).setVisibility(View.VISIBLE);
                findViewById(R.id.saveBtLoadingview).setVisibility(View.VISIBLE);
                TemplateStarPicVideoActivity.this.startVideoRequest = true;
                setButtonsEnabled(false);
            }
        });
        View photoButton = saveDialog.findViewById(R.id.preview_photo_bt);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logClick("albumpreview_bt_save2pic");
                TemplateStarPicVideoActivity.captureRequested = true;
                saveDialog.dismiss();
                setButtonsEnabled(false);
            }
        });
    }

    /**
     * Runs on the UI thread. When stopRecording(false) returns true, a file that is missing or not
     * larger than 10 in FileSizeUtils unit 2 only resets the progress ring. Otherwise the file is
     * media-scanned, the result screen opens and videoFile is cleared. recordFinished is set for
     * any successful stop.
     */
    private void finishRecording() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("TestLuca", "recordComplete - run");
                isRecording = false;
                if (cameraRenderer.stopRecording(false)) {
                    if (videoFile == null || !videoFile.exists() || FileSizeUtils.getFileSize(videoPath, 2) <= 10.0) {
                        captureButton.setProcess(0);
                    } else {
                        //增加录制结束的事件
                        logEvent("video_filter:" + filterName);
                        if (videoFile != null) {
                            File file = videoFile;
                            if (file == null || !file.exists())
                                return;
                            Uri uri = Uri.fromFile(file);
                            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                            TemplateStarPicVideoActivity.this.sendBroadcast(mediaScanIntent);
                        }
                        Intent intent = new Intent(TemplateStarPicVideoActivity.this, getVideoResultClass());
                        intent.putExtra("uri", videoPath);
                        intent.putExtra("videoW", surfaceWidth);
                        intent.putExtra("videoH", surfaceHeight);
                        intent.putExtra("videoradio", videoRatio);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        findViewById(R.id.ly_saveBtloadingview).setVisibility(View.INVISIBLE);
                        findViewById(R.id.saveBtLoadingview).setVisibility(View.INVISIBLE);
                        setButtonsEnabled(true);
                        videoFile = null;
                    }
                    recordFinished = true;
                }
            }
        });
    }

    /**
     * filterBar stays null after initViews, so in practice the preview branch runs. Each branch
     * clears filterBarShowing, so one call animates at most once. The shutter grows from 0.6
     * scale, 50 dp lower, back to its place: to 1.2 when remain is true (entering video mode),
     * otherwise to 1.0.
     */
    private void hideFilterBar(boolean remain) {
        if (filterBar != null && filterBarShowing) {
            filterBarShowing = false;
            animateTranslationY(filterBar, 0.0F, bottomHeight, animDuration);
            animateCapture(0.6F, remain ? 1.2F : 1.0F, ScreenUtils.dip2px(this, 50.0F), 0.0F);
        }
        if (filterPreview != null && filterBarShowing) {
            filterBarShowing = false;
            filterBarVisible = false;
            animateTranslationY(filterPreview, 0.0F, bottomHeight, animDuration);
            animateCapture(0.6F, remain ? 1.2F : 1.0F, ScreenUtils.dip2px(this, 50.0F), 0.0F);
            bottom_tool.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static PixelSampler fields, so these values apply to every user of PixelSampler, not just
     * this activity.
     */
    private void resetHighlightParams() {
        PixelSampler.sampleLimit = 160.0F;
        PixelSampler.blockSize = 35.0F;
        PixelSampler.minScale = 1.0F;
        PixelSampler.maxScale = 60.0F;
    }

    /**
     * Disabled during a save or recording started from the dialog. Re-enabled by messages 25186
     * and 24929, by finishRecording and by the failed video file path.
     */
    private void setButtonsEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        filterButton.setEnabled(enabled);
        backButton.setEnabled(enabled);

    }

    /**
     * Builds asset paths from the folder letter, layout id and capture number. Example: a
     * rectangle with layoutId 3 and captureCount 2 loads frame_03.png and frame_03_2.png. The
     * bottom overlay is set only for the first capture. If the top asset is missing, neither view
     * changes.
     */
    private void setFrameBackground(int layoutId, int captureCount) {
        Log.i("lucapic", "setFrameViewBackground   indexType:" + layoutId + "   index:" + captureCount);
        String leixing;
        if (aspectRatio == FrameShape.SQUARE) {
            leixing = "s";
        } else {
            leixing = "r";
        }

        Bitmap bitmap_bottom = BitmapLoader2.loadAssetBitmap(getApplicationContext().getResources(), "sticker_frame/frame_ani/" + leixing + "/frame_0" + String.valueOf(layoutId) + ".png");
        Bitmap bitmap_top = BitmapLoader2.loadAssetBitmap(getApplicationContext().getResources(), "sticker_frame/frame_ani/" + leixing + "/frame_0" + String.valueOf(layoutId) + "_" + String.valueOf(captureCount) + ".png");
        if (bitmap_top != null) {
            Log.i("lucapic", "bitmap_top  :" + bitmap_top.getByteCount() + "  w:" + bitmap_top.getWidth());
        }
        if (bitmap_top != null && !bitmap_top.isRecycled()) {
            Log.i("lucapic", "imageView != null && bitmap_top != null && !bitmap_top.isRecycled()");
            if (frameTopView != null) {
                frameTopView.setImageBitmap(null);
            }
            frameTopView.setImageBitmap(bitmap_top);
            if (captureCount <= 1) {
                frameBottomView.setImageBitmap(bitmap_bottom);
            }
            FadeAnimations.fadeOut(frameTopView);
        }
    }

    private void setControlsVisible(boolean visible) {
        if (!visible) {
            findViewById(R.id.ly_back).setVisibility(View.INVISIBLE);
            findViewById(R.id.ly_filter).setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.ly_back).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_filter).setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays translationY and uniform scale together over animDuration (300 ms) with linear timing.
     * Example: message 26214 passes 1.4→1.0 with both offsets 0.
     */
    private void animateCapture(float startScale, float endScale, float startY, float endY) {
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(captureButton,
                "translationY", new float[]{startY, endY});
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(captureButton, "scaleX",
                new float[]{startScale, endScale});
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(captureButton,
                "scaleY", new float[]{startScale, endScale});

        AnimatorSet set = new AnimatorSet();

        set.setDuration(animDuration);
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(translateAnim, scaleXAnim, scaleYAnim);
        set.start();
    }

    private void returnToHome() {
        Intent intent = new Intent(TemplateStarPicVideoActivity.this,
                getHomeClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        TemplateStarPicVideoActivity.this.startActivity(intent);
        TemplateStarPicVideoActivity.this.finish();
    }

    // 显示星光
    private void renderHighlight() {
        if (highlightRenderer == null) {
            String hightstar = RawReader.read(getApplicationContext(),
                    R.raw.hightlightstar_fragment_shader);
            highlightRenderer = new HighlightRenderer(this, hightstar);

            highlightRenderer.setNormalStar(starNormalBitmap);
            highlightRenderer.setYellowStar(starYellowBitmap);
            highlightRenderer.setRedStar(starRedBitmap);
            highlightRenderer.setGreenStar(starGreenBitmap);
            highlightRenderer.setBlueStar(starBlueBitmap);

            refreshFilters();
        }

        if (startMillis == 0L) {
            startMillis = System.currentTimeMillis();
            currentMillis = System.currentTimeMillis();
            hueAngle = 0;
        } else {
            currentMillis = System.currentTimeMillis();
            // Elapsed time over one cycle, scaled to degrees. Example: 2000 ms into an 8 s cycle
            // gives 0.25 × 360 = 90. At 8100 ms the angle reaches 364, so it drops to 0 and the
            // next call restarts the cycle.
            float fps = (currentMillis - startMillis)
                    / (cycleSeconds * 1000.0F);
            hueAngle = (int) (fps * 360.0F);// 从当前时间换算成角度
            if (hueAngle > 360) {
                hueAngle = 0;
                startMillis = 0L;
            }
        }

        // Resampling is skipped on ordinary frames, so PixelSampler only scans the image on the
        // first frame and after a slider change.
        if (highlightPoints == null || highlightDirty) {
            highlightDirty = false;
            // Sampling
            highlightPoints = PixelSampler.collectBitmapPoints(
                    originalBitmap, PixelSampler.sampleLimit, PixelSampler.blockSize,
                    PixelSampler.minScale, PixelSampler.maxScale);
        }

        float imageWidth = ImageState.width;
        float imageHeight = ImageState.height;
        highlightRenderer.draw(highlightPoints, 0.2F,
                starNormalBitmap.getHeight() / starNormalBitmap.getWidth(), imageWidth,
                imageHeight, hueAngle);

        // twinkle: switch the star alpha at most every 250 ms, on every other frame
        if (frameToggle == 0) {
            frameToggle = 1;
            flag = 0;
            if (System.currentTimeMillis() - lastToggleMillis > 250L) {
                lastToggleMillis = System.currentTimeMillis();
                flag = 1;
                // Flips between 0.8 and 1.0; any other current alpha goes to 0.8 first.
                if (highlightRenderer.getAlpha() == 0.8F) {
                    highlightRenderer.setAlpha(1.0F);
                } else {
                    highlightRenderer.setAlpha(0.8F);
                }
            }
        } else {
            flag = 0;
            frameToggle = 0;
        }


        // The flag is cleared before the thread starts, so one save request starts one recording
        // even though this method runs about every 33 ms.
        if (startVideoRequest) {
            startVideoRequest = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    elapsedMillis = 0L;
                    lastTickMillis = System.currentTimeMillis();
                    pressHeld = true;
                    videoFile = createMediaFile(2);
                    if (videoFile == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.ly_saveBtloadingview).setVisibility(View.INVISIBLE);
                                findViewById(R.id.saveBtLoadingview).setVisibility(View.INVISIBLE);
                                setButtonsEnabled(true);
                            }
                        });
                        return;
                    }
                    videoPath = videoFile.getPath();
                    // run() is called directly, so this thread blocks for the 4000 ms timing loop.
                    // With pressHeld left true, recordTask runs until the timer clears it, and
                    // then calls finishRecording.
                    toggleRecording();
                    recordTimerTask.run();
                }
            }).start();
        }
    }

    /**
     * The listener methods are all empty, so nothing happens when the slide ends; the view keeps
     * its translated position.
     */
    protected void animateTranslationY(View view, float from, float to,
                                       int duration) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY",
                new float[]{from, to});
        anim.setDuration(duration);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        anim.start();
    }

    void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Called from onDestroy; it empties the toolbar before releasing both kinds of filter bar.
     */
    protected void releaseResources() {
        if (toolbarContainer != null)
            toolbarContainer.setVisibility(View.INVISIBLE);

        if (toolbar != null)
            toolbar.removeAllViews();

        FilterBar2 bar = filterBar;
        if (bar != null) {
            bar.release();
            filterBar = null;
        }

        FilterBarThemePreviewView preview = filterPreview;
        if (preview != null) {
            preview.release();
            filterPreview = null;
        }

    }

    /**
     * Synchronized on the activity because chain rebuilds come from the RenderLoop thread (first
     * renderHighlight) and the UI thread (filter clicks and onResume).
     */
    protected synchronized void refreshFilters() {
        applyFilters();// 刷新滤镜
    }

    /**
     * Writes to a fixed /sdcard path after deleting any old file. PNG is lossless, so the quality
     * argument has no effect. Null is returned only when opening or writing the stream throws.
     */
    public File saveToSdcard(String fileName, Bitmap bitmap) {
        Log.e("LibStickerCamera", "保存图片");
        File file = new File("/sdcard/", fileName);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fout = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
            fout.flush();
            Log.i("LibStickerCamera", "已经保存");
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The bitmap becomes ImageState.sourceBitmap, which onDestroy recycles, and is also stored
     * under getCapturePath() for the image-capture path in message 25186. An IOException thrown
     * here sends the failure message, and so does onError.
     */
    public void saveToGallery(Bitmap bitmap) {
        try {
            ImageState.sourceBitmap = bitmap;
            ImageStore.save(getCapturePath(), bitmap);
            // The JPEG copy goes to DCIM. onSaved broadcasts a media scan for the returned Uri and
            // posts 25186, so both outcomes continue on the main thread through uiHandler.
            BitmapSaver.saveBitmap(getApplicationContext(), bitmap, SaveDir.DCIM, Bitmap.CompressFormat.JPEG,
                    new ImageSaver.SaveCallback() {
                        @Override
                        public void onSaved(String path, Uri uri) {
                            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                            TemplateStarPicVideoActivity.this.sendBroadcast(mediaScanIntent);
                            TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(25186);
                        }

                        @Override
                        public void onError(Exception e) {
                            TemplateStarPicVideoActivity.this.uiHandler.sendEmptyMessage(24929);
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            uiHandler.sendEmptyMessage(24929);
        }
    }

    /**
     * The chain with no extra filter: highlight, if built, followed by baseFilter.
     */
    protected void applyFilters() {
        applyFilterChain(null);
    }

    /**
     * Built from scratch every time in the order highlight, base filter, then the extra filter.
     * filterList is cleared and shared with the new FilterGroup.
     */
    protected void applyFilterChain(GPUImageFilter filter) {
        filterList.clear();
        this.filterChain = new FilterGroup(filterList);

        // High light
        if (highlightRenderer != null) {
            filterChain.addFilter(highlightRenderer);
        }

        if (baseFilter != null) {
            filterChain.addFilter(baseFilter);
        }

        if (filter != null) {
            filterChain.addFilter(filter);
        }
        // If neither the highlight renderer nor baseFilter exists yet and no extra filter is
        // given, the renderer receives an empty group.
        cameraRenderer.setFilter(filterChain);
    }

    protected void showFilterName(String name) {
        messageView.setTextSize(50.0F);
        messageView.showText(name, 500, 1000);
        messageView.play();

    }

    @Override
    public void onPreviewTouch(MotionEvent event) {
        hideFilterBar(false);
        setControlsVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全屏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_starlightpicvideo);

        Log.i("lucarefresh", "onCreate  id:" + Thread.currentThread()
                .getId());
        if (!isCameraAvailable()) {
            ToastUtils.showToastText(TemplateStarPicVideoActivity.this,
                    "Please open your camera permissions", Toast.LENGTH_LONG);
            TemplateStarPicVideoActivity.this.finish();
        }

        if (Build.VERSION.SDK_INT >= 18)
            supportsRecording = true;

        // The source image is taken from the static ImageState. A null or recycled bitmap finishes
        // the activity without setting anything up. Its size is stored for renderHighlight.
        Bitmap resultBitmap = ImageState.resultBitmap;
        this.originalBitmap = resultBitmap;
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            ImageState.width = originalBitmap.getWidth();
            ImageState.height = originalBitmap.getHeight();

            ImageStore.init(getApplicationContext());
            Log.i("LibStickerCamera", "屏幕宽：" + ScreenUtils.getScreenWidth(this) + " 屏幕高:" + ScreenUtils.getScreenHeight(this));

            // Looked up before initViews because layoutViews sizes it.
            focusView = (RectOnCamera) findViewById(R.id.rectOnCamera);
            focusView.setIAutoFocus(this);
            try {
                initViews();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (getIntent().getAction() != null) {
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                    imageCaptureIntent = true;
                    Bundle extras = getIntent().getExtras();
                    // "output" is the key of MediaStore.EXTRA_OUTPUT; when present, message 25186
                    // writes the image to that Uri.
                    if (extras != null)
                        outputUri = (Uri) extras.getParcelable("output");
                } else {
                    imageCaptureIntent = false;
                }
            } else {
                imageCaptureIntent = false;
            }

            // The stars are first used when the RenderLoop started in onResume calls
            // renderHighlight, so loading them after initViews is early enough.
            starNormalBitmap = BitmapLoader2
                    .loadAssetBitmap(getResources(), "star/starNormal.png");
            starYellowBitmap = BitmapLoader2
                    .loadAssetBitmap(getResources(), "star/starYellow.png");
            starRedBitmap = BitmapLoader2
                    .loadAssetBitmap(getResources(), "star/starRed.png");
            starGreenBitmap = BitmapLoader2
                    .loadAssetBitmap(getResources(), "star/starGreen.png");
            starBlueBitmap = BitmapLoader2
                    .loadAssetBitmap(getResources(), "star/starBlue.png");
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing running ends any RenderLoop still alive. The bitmap recycled here is the one
        // saveToGallery stored in ImageState.sourceBitmap.
        Log.i("TestLuca", "onDestroy");
        running = false;
        paused = false;

        if (ImageState.sourceBitmap != null && !ImageState.sourceBitmap.isRecycled()) {
            ImageState.sourceBitmap.recycle();
            ImageState.sourceBitmap = null;
        }

        findViewById(R.id.ly_saveBtloadingview).setVisibility(View.INVISIBLE);
        findViewById(R.id.saveBtLoadingview).setVisibility(View.INVISIBLE);

        if (sessionHelper != null) {

            sessionHelper.release();
            sessionHelper = null;
        }
        releaseResources();

        destroyed = true;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open save dialog. With actionHandlerEnabled false, which is its
        // initial value, it returns home. super.onKeyDown still runs afterwards in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (saveDialog != null && saveDialog.isShowing()) {
                saveDialog.dismiss();
            } else if (actionHandlerEnabled) {
                if (actionHandler != null) {
                    actionHandler.cancel();
                } else {
                    returnToHome();
                }
            } else {
                returnToHome();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.i("lucao", "onPause");
        // An unfinished recording is stopped with the abandon flag before the loop and camera are
        // released.
        if (isRecording) {
            cameraRenderer.stopRecording(true);
        }
        // 停止
        running = false;
        if (cameraController != null) {
            cameraController.release();
        }
        resumed = false;
        if (circleTimer != null) {
            circleTimer.pauseTimer();
        }
        if (rawFrames != null) {
            rawFrames.clear();
        }
        if (filterTypes != null) {
            filterTypes.clear();
        }
        if (frameFlags != null) {
            frameFlags.clear();
        }
        if (filterSampleBitmap != null) {
            if (!filterSampleBitmap.isRecycled()) {
                filterSampleBitmap.recycle();
            }
            filterSampleBitmap = null;
        }
        paused = true;
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        beforeResume();
        resetHighlightParams();

        running = true;

        sessionHelper = BitmapCache.getInstance();

        // filter active type
        if (filterType != null) {
            // Finds the saved type in this list; its position becomes filterIndex. Example: TAYLOR
            // is at position 2 and shows "Taylor". A type not in the list, such as VIVIEN, leaves
            // filterIndex unchanged and shows no name.
            GPUFilterType[] filterTypes =
                    new GPUFilterType[]{GPUFilterType.NOFILTER, GPUFilterType.SURI,
                            GPUFilterType.TAYLOR, GPUFilterType.MONROE, GPUFilterType.SHIRLEY,
                            GPUFilterType.HEPBURN, GPUFilterType.LILIANE, GPUFilterType.ALSA,
                            GPUFilterType.GARBO, GPUFilterType.INGRID, GPUFilterType.MIHO,
                            GPUFilterType.BETTY, GPUFilterType.SOPHIA, GPUFilterType.CLARENDON,
                            GPUFilterType.DOGPATCH,};
            int pos = 0;
            for (GPUFilterType filterType : filterTypes) {
                if (filterType == this.filterType) {
                    showFilterName(getFilterName(filterType));
                    filterIndex = pos;
                    break;
                }
                pos++;
            }
        } else {
            filterType = GPUFilterType.NOFILTER;
            showFilterName(getFilterName(filterType));
        }

        // Without a chosen filter, a plain GPUImageFilter is used as the base, so the chain always
        // has a base entry after this point.
        if (baseFilter == null && !filterCreated) {
            baseFilter = new GPUImageFilter();
        }
        refreshFilters();

        running = true;

        // A new loop thread is started on every resume; onPause stops the previous one through
        // running, and a newer loop replaces it.
        renderLoop = new RenderLoop();
        new Thread(renderLoop).start();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onFocusChanged(boolean focused) {

    }

    public Class getHomeClass() {
        return null;
    }

    public Class getPhotoResultClass() {
        return null;
    }

    public Class getVideoResultClass() {
        return null;
    }

    /**
     * Key under which saveToGallery stores the capture and message 25186 loads it back.
     */
    public String getCapturePath() {
        return "camera_ori_img";
    }

    public void logEvent(String action) {
    }

    public void logClick(String via) {
    }

    protected void logAction(String action) {
    }

    @Override
    public void onModeChanged(boolean front) {

    }

    @Override
    public void onZoomChanged(double zoom) {

    }

    @Override
    public void onFocused() {

    }

    @Override
    public void onPreviewTouchEvent(MotionEvent event, boolean flag) {

    }

    public void beforeResume() {

    }

    /**
     * Each pass sleeps 33 ms before drawing, so frames come at most about 30 times a second. The
     * identity check after the sleep makes a replaced loop stop without drawing again. Exceptions
     * are printed, and the loop goes on.
     */
    class RenderLoop implements Runnable {

        @Override
        public void run() {
            while (TemplateStarPicVideoActivity.this.running && TemplateStarPicVideoActivity.this.renderLoop == this) {
                try {
                    Thread.sleep(33L); // ~30 FPS
                    if (TemplateStarPicVideoActivity.this.renderLoop != this) {
                        break;
                    }
                    TemplateStarPicVideoActivity.this.renderHighlight();
                    TemplateStarPicVideoActivity.this.cameraRenderer.requestRender();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
