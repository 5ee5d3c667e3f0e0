package camera.best.libfacestickercamera.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import camera.best.libfacestickercamera.Border.BorderManager;
import camera.best.libfacestickercamera.Border.shape.BorderShapes;
import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.filter.SkinSmoothFilter;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.camera.LoopAudioPlayer;
import camera.best.libfacestickercamera.file.MediaFileFactory;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.prefs.CameraSettings;
import camera.best.libfacestickercamera.render.PreviewListener;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.countdowntimer.CountDownTimerView;
import camera.best.libfacestickercamera.view.countdowntimer.TakePictureLightView;
import camera.best.libfacestickercamera.widget.CustomChronometer;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar;
import camera.best.libfacestickercamera.widget.filterbar.FilterBar2;

import org.ixvoro.image.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.special.SpecialFilter;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

// This file is one piece of a larger class that handles camera recording, the filter bar,
// beauty and filter toggles, and the callbacks from the preview and recorder. The members
// below are declared in the other pieces and are used by the code in this piece:
//   private ImageView beautyImage
//   private Bitmap beautyCloseBitmap
//   private BorderShapes.BorderShape borderShape
//   private boolean beautyEnabled
//   private Handler messageHandler
//   private boolean buildFrameBitmap(int[], int, int, int)
//   private void updatePreviewSize()
//   protected void onRecordComplete()
//   protected void animateTranslationY(View, float, float, int)
//   protected void hideFilterBar()
//   protected synchronized void resetFilter2()
//   protected void refreshFilterIcon()
//   public void saveImage(Bitmap)
//   protected void startCountdown()
//   protected void lockCameraBorders()
//   protected void disableRecordControls()
//   public Bitmap flipBitmap(Bitmap, boolean)
//   protected void enableRecordControls()
//   protected void refreshFilters()
//   protected void showMessage(String)
//   protected void hideSystemUi()
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two
        implements RectOnCamera.AutoFocusListener,
        View.OnClickListener, AudioEncoder.Callback2 {

    public static boolean mirrorPreview;
    public static boolean activityPaused;
    protected PreviewListener videoRecorder;
    private LoopAudioPlayer recordingSession;
    private CameraLoader cameraController;
    protected CustomChronometer chronometer;
    protected GPUFilterType filterType;
    protected GPUImageFilter gpuFilter;
    protected FrameLayout barContainer;
    private FrameLayout effectContainer;
    protected FrameLayout filterContainer;
    private ImageView toggleView;
    private FilterBar2 filterBar;
    private FilterBar altFilterBar;
    private CountDownTimerView countDownView;
    private Bitmap beautyOnBitmap;
    private String lockStatus = null;
    private String unlockTarget = null;
    private Bitmap filterOnBitmap;
    private Bitmap filterOffBitmap;
    private boolean isCapturing2;
    protected boolean closeFilter = true;
    public boolean cameraEnabled = true;
    protected File videoFile;
    protected boolean recording = false;
    protected float cameraAspectOffset = 0.0F;
    protected int borderPage = 0;
    protected int burstCount = 1;
    protected List<byte[]> frameBuffers = new ArrayList<>();
    protected List<GPUFilterType> filterTypes = new ArrayList<>();
    protected List<Boolean> filterFlags = new ArrayList<>();
    protected boolean filterBarShown = false;
    protected int cameraRotation;
    protected int animDuration = 500;
    protected int currentFilterIndex = 0;
    protected int countdownSeconds = 0;
    protected Bitmap cachedBitmap;
    private TakePictureLightView lightView;//摄像头补光
    protected BorderManager borderStyle;
    int exposureProgress = 20;
    private Bitmap flashOpenBitmap;
    private Bitmap flashCloseBitmap;
    private View overlayView;
    private boolean isTorchOn = false;
    private String flashMode;
    private boolean flashWasOn = false;
    private boolean isTorchActive = false;
    protected String filterName;
    private BorderShapes.BorderShape selectedBorderShape = borderShape = BorderShapes.BorderShape.RECTANGLE;
    private BorderManager.BorderLayoutType borderLayout = BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE;

    private boolean disableSpecial = false;
    private List<int[]> photoBuffers = new ArrayList<>();
    private int previewWidth2 = 0;
    private int previewHeight2 = 0;
    private int capturedCount = 0;
    private boolean autoFocusEnabled = false;
    private Bitmap capturedBitmap;
    private int beautyLevel = 0;
    private boolean beautyDisabled = false;
    protected boolean pendingStop = false;
    private boolean isOppoR9m = false;
    private boolean filterApplied = false;
    private Bitmap previewBitmap;
    private String frontMirrorSetting;
    private String cameraSoundSetting;
    private String gridLineSetting;
    private String musicName;
    private boolean touchCaptureEnabled = false;

    // Sends the torch-off message 500 ms after the torch was switched on for a capture.
    Runnable delayedMessageTask = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(500L);
                messageHandler.sendEmptyMessage(26728);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Flips `isCapturing2` and its icon, then persists the new state. `isCapturing2` later decides
     * whether `SpecialFilter` is applied to composed multi-cell photos.
     */
    private class FilterToggleListener implements View.OnClickListener {
        private FilterToggleListener() {
        }

        @Override
        public void onClick(View v) {
            if (isCapturing2) {
                toggleView.setImageBitmap(filterOffBitmap);
                isCapturing2 = false;
            } else {
                toggleView.setImageBitmap(filterOnBitmap);
                isCapturing2 = true;
            }
            CameraSettings.setFilterEnabled(isCapturing2);
            // While `disableSpecial` is set, the preference and icon still change, but the live
            // filter chain is not rebuilt.
            if (!disableSpecial) {
                resetFilter2();
            }
        }
    }

    private double lastDistance = 0.0;

    private int cameraFacing = 1;
    private int currentCameraId = 1;
    private Camera.Size previewSize;
    private Matrix flipMatrix = new Matrix();

    private boolean faceTracking = false;
    private String audioPath;
    private MusicSelectView musicSelectView;

    long recordStartTime = 0L;

    /**
     * Starts recording when none is pending and stops it otherwise, so one call site serves both
     * taps. `discard` is passed to `stopRecording`. `backToAudioSelect` suppresses
     * `onRecordComplete()` after the stop.
     */
    protected void toggleRecording(boolean discard, boolean backToAudioSelect) {
        long currentTimeMillis = System.currentTimeMillis();
        // A stop requested less than 2000 ms after the start is refused with a toast, and
        // recording goes on. A `recordStartTime` of 0 means no recording has started, so the guard
        // is skipped.
        if (pendingStop && recordStartTime != 0L) {
            if (currentTimeMillis - recordStartTime < 2000L) {
                // The toast is posted through `messageHandler` because this method may run off the
                // UI thread.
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
            videoRecorder.stopRecording(discard);
            // `recordingSession` may be null. Audio playback is stopped only when a session
            // exists.
            if (recordingSession != null) {
                recordingSession.stop();
            }

            // Control re-enabling and the chronometer stop run on the UI thread because they touch
            // views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableRecordControls();
                    chronometer.stopTiming();
                }
            });
            // The completion step runs only for recordings without an audio track, and only when
            // not returning to audio selection.
            if (TextUtils.isEmpty(audioPath) && !backToAudioSelect) {
                onRecordComplete();
            }
        } else {//开始录制
            // `recordStartTime` is stamped before `pendingStop` is set, so the next call's 2000 ms
            // check measures from this start.
            recordStartTime = currentTimeMillis;
            pendingStop = true;
            videoFile = MediaFileFactory.getOutputMediaFile(this, 3);
            Log.i("lucas", "startRecording  mSurfaceWidth:" + previewWidth + "  mSurfaceHeight:" + previewHeight);
            // The height is passed before the width, both from the preview size and in the
            // screen-size fallback. Both branches must keep that same order.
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

                    // Resetting the base to now makes the chronometer count from zero for each
                    // recording.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.startTiming();
                }
            });
            // Looped playback starts only when both a session and an audio path exist.
            if (recordingSession != null && audioPath != null) {
                recordingSession.loopPlayback();
            }
        }
    }

    @Override
    public void onEncodeStarted() {
    }

    protected abstract Class<? extends Activity> getHomeClass();

    public abstract Class getEditClass();

    public abstract Class getShareClass();

    public abstract Class getResultClass();

    public abstract Class getPreviewClass();

    public abstract Class getGalleryClass();

    private boolean barPending = false;

    /**
     * Acts as a toggle. If a bar exists it is dismissed and nothing else happens. `barPending` is
     * set true even on that dismiss path.
     */
    public void showFilterBar() {
        barPending = true;
        filterContainer.removeAllViews();
        if (filterBar != null) {
            filterBar.dismiss();
            filterBar = null;
            filterBarShown = false;
            return;
        }
        // The sample bitmap is decoded again only if it was never loaded or has been recycled.
        if (cachedBitmap == null || cachedBitmap.isRecycled()) {
            cachedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_filter_sample);
        }
        filterBar = new FilterBar2(getApplicationContext(), cachedBitmap, currentFilterIndex, cameraRotation);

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
                    animateTranslationY(filterBar, 0f, cameraRotation, animDuration);
                }
            }

            @Override
            public void onShutterClick() {
                // Taps are ignored while the main shutter view is disabled. This prevents a second
                // capture during a countdown or a capture in progress.
                if (!findViewById(R.id.camera_shutter).isEnabled()) {
                    return;
                }
                if (!disableSpecial) {
                    hideFilterBar();
                    barPending = false;
                }
                // Buffers and per-shot filter lists are cleared only at the start of a new
                // sequence. Shots already taken in an active sequence are kept.
                if (!recording) {
                    frameBuffers.clear();
                    filterTypes.clear();
                    filterFlags.clear();
                    borderPage = 0;
                }
                // With more than one shot per burst, the bar is closed so it does not stay over
                // the preview between shots.
                if (burstCount > 1 && filterBar != null) {
                    filterBar.dismiss();
                    filterBar = null;
                }
                recording = true;
                // The two branches differ only in that the `else` branch also disables the
                // shutter.
                if (cameraAspectOffset != 0.0f) {
                    lockCameraBorders();
                    // The order matters: a countdown takes priority, then the torch, and only
                    // otherwise the on-screen light flash.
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
                if (source != null) {
                    // `source` must be an `InstaFilter`, otherwise this cast throws
                    // `ClassCastException`.
                    InstaFilter instaFilter = (InstaFilter) source;
                    filterType = instaFilter.getFilterType();
                    CameraSettings.setFilterType(filterType);
                    showMessage(source.getName());
                    filterName = source.getName();
                    gpuFilter = GpuFilterApplier.createFilter(getApplicationContext(), instaFilter.getFilterType());
                    resetFilter2();
                    refreshFilterIcon();
                }
            }

            @Override
            public void onLikeClick() {
                // Likes are kept as one comma-separated string, and tapping toggles `filterName`
                // in or out of it.
                String string = PreferenceHelper.getPreference(getApplicationContext(), "setting", "filter_like");
                if (filterName != null) {
                    if (string == null || "".equals(string)) {
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "filter_like", filterName);
                    } else if (!string.contains(filterName)) {
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "filter_like", string + "," + filterName);
                    } else {
                        // The three replaces cover a name in the middle, at the end, or alone. For
                        // example, removing "b" from "a,b,c" gives "a,c". Removing it from "a,b"
                        // gives "a". Removing it from "b" gives "".
                        String s2 = string.replace(filterName + ",", "").replace("," + filterName, "").replace(filterName, "");
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "filter_like", s2);
                    }
                }
            }
        });
        LayoutParams layoutParams = (LayoutParams) filterBar.getLayoutParams();
        if (layoutParams == null) {
            // `cameraRotation` is used as the bar's height here and as the slide distance in
            // `animateTranslationY`.
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, cameraRotation);
        }
        layoutParams.height = cameraRotation;
        int indexOfChild = filterContainer.indexOfChild(filterBar);
        // The bar is added only if it is not already a child, which avoids adding the same view
        // twice.
        if (indexOfChild < 0) {
            filterContainer.addView(filterBar, layoutParams);
        }
        // The slide-in animation and system UI hiding run once per showing. `filterBarShown` gates
        // them.
        if (!filterBarShown) {
            barContainer.setVisibility(View.VISIBLE);
            animateTranslationY(filterBar, cameraRotation, 0f, animDuration);
            hideSystemUi();
            filterBarShown = true;
        }
    }

    /**
     * Receives surface and capture callbacks from `videoRecorder`.
     */
    private class RecorderCallback implements PreviewListener.RecorderListener {

        @Override
        public void onSurfaceChanged(final int width, final int height) {
            // The refresh is posted to `messageHandler` rather than run on the calling thread.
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
            // The torch switched on for the shot is turned off as soon as the frame arrives.
            if (isTorchActive) {
                flashMode = "off";
                cameraController.setFlashMode(flashMode);
            }
            previewWidth2 = width;
            previewHeight2 = height;
            // A single-rectangle layout saves each frame at once. Other layouts collect frames
            // until the layout's cell count is reached.
            if (borderLayout == BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE) {
                Bitmap bitmap = Bitmap.createBitmap(bufferARGB, width, height, Bitmap.Config.ARGB_8888);
                Log.i("lucab", "preview_bitmap_result  w:" + bitmap.getWidth() + "  h:" + bitmap.getHeight());
                // Skin smoothing at level 5 is applied unless beauty is disabled or `isOppoR9m` is
                // set.
                if (!beautyDisabled && !isOppoR9m) {
                    SkinSmoothFilter skinFilter = new SkinSmoothFilter();
                    skinFilter.setSmoothLevel(5);
                    bitmap = GpuFilterApplier.filterBitmap(bitmap, skinFilter);
                }
                // With front mirroring set to "close", the flipped copy is saved and the unflipped
                // bitmap is recycled. The recycle happens only when the flip returned a different,
                // live bitmap.
                if (frontMirrorSetting != null && "close".equals(frontMirrorSetting)) {
                    Bitmap bitmap2 = flipBitmap(bitmap, false);
                    if (bitmap != null && bitmap != bitmap2 && !bitmap2.isRecycled()) {
                        bitmap.recycle();
                        saveImage(bitmap2);
                    }
                } else {
                    saveImage(bitmap);
                }
            } else {
                // Raw ARGB buffers are kept, not bitmaps. Each one is turned into a frame cell
                // only once all cells are captured.
                photoBuffers.add(bufferARGB);
                capturedCount++;
                Log.i("lucap", "now currentPhotoNum\uff1a" + capturedCount);
                // The check is for equality, so it fires exactly on the shot that fills the last
                // cell.
                if (capturedCount == borderStyle.getCount()) {
                    showProcessDialog();
                    // Composition, filtering and saving run on a worker thread while the process
                    // dialog is shown.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("lucap", "currentPhotoNum\uff1a" + capturedCount);
                            // Cells are passed to `buildFrameBitmap` 1-based, so buffer 0 becomes
                            // cell 1.
                            for (int i = 0; i < borderStyle.getCount(); i++) {
                                buildFrameBitmap(photoBuffers.get(i), i + 1, previewWidth2, previewHeight2);
                            }
                            if (frontMirrorSetting != null && "close".equals(frontMirrorSetting)) {//关闭镜内面像
                                Bitmap bitmap2 = flipBitmap(capturedBitmap, false);
                                if (capturedBitmap != null && capturedBitmap != bitmap2 && !bitmap2.isRecycled()) {
                                    capturedBitmap.recycle();
                                    capturedBitmap = null;
                                }
                                if (isCapturing2) {//开启滤镜
                                    Bitmap bit = GpuFilterApplier.filterBitmap(bitmap2, new SpecialFilter());
                                    if (bitmap2 != null && bitmap2 != bit && !bitmap2.isRecycled()) {
                                        bitmap2.recycle();
                                    }
                                    capturedBitmap = bit;
                                    saveImage(capturedBitmap);
                                } else {//不开启滤镜
                                    capturedBitmap = bitmap2;
                                    saveImage(capturedBitmap);
                                }
                            } else {
                                if (isCapturing2) {
                                    // Each source bitmap is recycled only when the filter returned
                                    // a different object. This keeps the bitmap being saved alive.
                                    Bitmap bitmap2 = GpuFilterApplier.filterBitmap(capturedBitmap, new SpecialFilter());
                                    if (capturedBitmap != null && capturedBitmap != bitmap2 && !capturedBitmap.isRecycled()) {
                                        capturedBitmap.recycle();
                                        capturedBitmap = null;
                                    }
                                    saveImage(bitmap2);
                                } else {
                                    saveImage(capturedBitmap);
                                }
                            }
                        }
                    }).start();
                } else {
                    // Not all cells are filled yet, so `messageHandler` is signalled and the
                    // capture sequence continues.
                    messageHandler.sendEmptyMessage(22616);
                }
            }
        }
    }

    /**
     * Sets a single focus area around `point`. Returns false if there is no camera, if parameters
     * cannot be read or written, or if focus areas are unsupported.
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
        // Focus areas exist only from API 14 on. On older versions nothing is set and the method
        // still returns true.
        if (Build.VERSION.SDK_INT >= 14) {
            // A maximum of 0 means the camera does not support focus areas.
            if (parameters.getMaxNumFocusAreas() <= 0) {
                return false;
            }
            Log.i("LibStickerCamera", "onCameraFocus:" + point.x + "," + point.y);
            List<Camera.Area> list = new ArrayList<>();
            // The box is 600 units wide and is clamped to the -1000..1000 camera area space. For
            // example, point (900, -200) gives left 600, top -500, right 1000 (clamped from 1200)
            // and bottom 100.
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
            // A weight of 100 lies inside the 1..1000 range that `Camera.Area` accepts.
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

    @Override
    public void onEncodeFinished(boolean success) {
    }

    /**
     * Flips the beauty state and its icon, persists it, and rebuilds the filter chain.
     */
    private class BeautyToggleListener implements View.OnClickListener {
        private BeautyToggleListener() {
        }

        @Override
        public void onClick(View v) {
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

    private void resetBorderState() {
    }

    private void adjustPreviewSize(int width, int height) {
    }

    private void releaseBitmaps() {
    }

    public String getOriginalImageName() {
        return "camera_ori_img";
    }

    private int previewWidth;
    private int previewHeight;

    public void onRecordFinished() {
    }

    public void onResumeHook() {
    }

    private float focusX = 0.0F;

    private float pinchStartY = 1.0F;
    private int audioStartMs = 0;
    private int audioEndMs = -1;
}
