/*
 * Runs a live camera preview through a chain of star highlights and a chosen look, and turns
 * shutter taps into a still capture or a recording. Raw camera frames reach onBytesRead. From
 * there they are sampled for bright points on one background thread and handed to the highlight
 * renderer. Read-back pixels reach onPixelsRead and are posted to the main thread as the photo.
 * The camera session exists only between onResume and onPause, so each handler checks it for null
 * first. The mode picked on the pager decides what onShutter does, and the empty public methods
 * are hooks that subclasses fill in.
 */
package camera.best.libkirakriacamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.capture.CameraOrientation;
import camera.best.libkirakriacamera.capture.CameraSession;
import camera.best.libkirakriacamera.config.CameraSettings;
import camera.best.libkirakriacamera.filter.highlight.HighlightRenderer;
import camera.best.libkirakriacamera.gpu.GpuCameraView;
import camera.best.libkirakriacamera.image.ImageState;
import camera.best.libkirakriacamera.image.ImageStore;
import camera.best.libkirakriacamera.image.Interpolator;
import camera.best.libkirakriacamera.image.PixelSampler;
import camera.best.libkirakriacamera.image.RawReader;
import camera.best.libkirakriacamera.pager.ViewPagerAdapter;
import camera.best.libkirakriacamera.view.RectOnCamera;
import camera.best.libkirakriacamera.view.StarSwitchView;
import camera.best.libkirakriacamera.view.circleProgress.CircularProgressView;
import camera.best.libkirakriacamera.view.countdowntimer.ShowMessage;
import camera.best.libkirakriacamera.widget.filterbar.FilterBarThemePreviewView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * The StarLight camera: the live camera through the star highlights and a filter. The mode strip
 * holds Album, Photo and Video. A shutter tap in Photo reads the drawn frame back, keeps it as the
 * capture and opens the photo target; in Video it starts recording the drawn frames and a second
 * tap (or the time limit) stops and opens the video target. Subclasses name the screens.
 */
public class TemplateStickerCameraActivity extends FragmentActivityTemplate_two implements RectOnCamera.IAutoFocus {

    /**
     * These are both pager positions and values of mode. PAGE_ALBUM never becomes the mode,
     * because a click on it opens the album instead.
     */
    public static final int PAGE_ALBUM = 0;
    public static final int PAGE_PHOTO = 1;
    public static final int PAGE_VIDEO = 2;
    /** The longest video, in milliseconds. */
    static final long MAX_RECORD_MILLIS = 15000L;
    /**
     * Sets how often the progress ring is updated and the limit checked; with the 15000 ms limit
     * that is about 150 ticks.
     */
    private static final long RECORD_TICK_MILLIS = 100L;
    private static final String TAG = "StarLightCamera";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Star points are computed here, one camera frame at a time; frames arriving meanwhile are skipped. */
    private final ExecutorService sampler = Executors.newSingleThreadExecutor();
    /**
     * Written from the frame callback and from the sampler thread, hence volatile. It is true
     * while a sampling task is queued or running.
     */
    private volatile boolean sampling = false;

    private GLSurfaceView previewView;
    private GpuCameraView cameraView;
    private CameraSession cameraSession;
    private HighlightRenderer highlightRenderer;
    /**
     * Replaced in onCreate and on each filter choice; applyFilters must run after each change
     * before the preview uses it.
     */
    private GPUImageFilter baseFilter = new GPUImageFilter();
    private CircularProgressView captureButton;
    private ShowMessage messageView;
    private FrameLayout toolbar;
    private FilterBarThemePreviewView filterBar;
    private Bitmap starBitmap;

    private int mode = PAGE_PHOTO;
    private boolean recording = false;
    /**
     * Wall-clock start of the current recording in milliseconds, set by startRecording and read by
     * recordTick.
     */
    private long recordStart;
    private File videoFile;
    private int videoWidth;
    private int videoHeight;

    /**
     * Runs on the main thread from startRecording until the limit is reached or stopRecording
     * removes it.
     */
    private final Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            long elapsed = System.currentTimeMillis() - recordStart;
            // Capped at the ring's total: at 15120 ms elapsed it shows 15000, and recording stops.
            captureButton.setProcess((int) Math.min(elapsed, MAX_RECORD_MILLIS));
            if (elapsed >= MAX_RECORD_MILLIS) {
                stopRecording();
            } else {
                handler.postDelayed(this, RECORD_TICK_MILLIS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirakriacamera);
        ImageStore.init(getApplicationContext());

        previewView = (GLSurfaceView) findViewById(R.id.camera_preview);
        cameraView = new GpuCameraView(getApplicationContext());
        cameraView.attachView(previewView, Boolean.FALSE);
        cameraView.setScaleType(GpuCameraView.ScaleType.CENTER_CROP);
        cameraView.setFrameListener(new GpuCameraView.ReadbackListener() {
            @Override
            public void onPixelsRead(int[] pixels, int width, int height) {
                // The Bitmap is built on the thread that delivers the pixels. Only the hand-off to
                // onPhotoTaken is posted to the main thread, where views may be touched.
                final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPhotoTaken(bitmap);
                    }
                });
            }

            @Override
            public void onBytesRead(byte[] data) {
                // Raw frame bytes go to the star sampler, which drops frames while one is still
                // being processed.
                sampleStars(data);
            }
        });

        ((RectOnCamera) findViewById(R.id.rectOnCamera)).setIAutoFocus(this);
        messageView = (ShowMessage) findViewById(R.id.show_message);
        toolbar = (FrameLayout) findViewById(R.id.toolbar);

        // Kept in a field because sampleStars reads this sprite's proportions for every frame.
        starBitmap = BitmapLoader2.loadAssetBitmap(getResources(), "star/starNormal.png");
        highlightRenderer = new HighlightRenderer(this, RawReader.read(this, R.raw.hightlightstar_fragment_shader));
        highlightRenderer.setNormalStar(starBitmap);
        highlightRenderer.setYellowStar(BitmapLoader2.loadAssetBitmap(getResources(), "star/starYellow.png"));
        highlightRenderer.setRedStar(BitmapLoader2.loadAssetBitmap(getResources(), "star/starRed.png"));
        highlightRenderer.setGreenStar(BitmapLoader2.loadAssetBitmap(getResources(), "star/starGreen.png"));
        highlightRenderer.setBlueStar(BitmapLoader2.loadAssetBitmap(getResources(), "star/starBlue.png"));
        // The saved look is restored before the chain is first built, so the preview opens with
        // the last chosen filter.
        baseFilter = GpuFilterApplier.createFilter(this, CameraSettings.getFilterType());
        applyFilters();

        ((StarSwitchView) findViewById(R.id.starswitchview_id)).setOnStarSwitchViewListener(
                new StarSwitchView.StarProgressListener() {
                    // The same star amount as the photo screen: the threshold and contrast rise
                    // with the slider, so fewer points pass; at the end none do.
                    @Override
                    public void onProgressChanged(float progress) {
                        // The slider's 0..1 position as a whole percent; the default 0.5 set below
                        // becomes 50.
                        int percent = (int) (100.0F * progress);
                        PixelSampler.sampleLimit = Interpolator.interpolate(percent, 120.0F, 200.0F);
                        PixelSampler.maxScale = Interpolator.interpolate(percent, 40.0F, 80.0F);
                        if (progress == 1.0F) {
                            PixelSampler.sampleLimit = 256.0F;
                        }
                    }
                });
        ((StarSwitchView) findViewById(R.id.starswitchview_id)).setDefaultProgress(0.5F);

        captureButton = (CircularProgressView) findViewById(R.id.mCapture);
        // The ring's total equals the recording limit in milliseconds, so the values recordTick
        // passes fill it exactly at the limit.
        captureButton.setTotal((int) MAX_RECORD_MILLIS);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutter();
            }
        });
        findViewById(R.id.ly_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("camera_back");
                finish();
            }
        });
        findViewById(R.id.img_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("camera_setting");
                startActivity(new Intent(TemplateStickerCameraActivity.this, TemplateStickerCameraSettingActivity.class));
            }
        });
        findViewById(R.id.img_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("camera_switch");
                // Switching is refused while recording or with no session. The new facing is saved
                // so the next onResume reopens the same side.
                if (cameraSession != null && !recording) {
                    cameraSession.switchCamera(previewWidth(), previewHeight());
                    CameraSettings.setCameraFacing(cameraSession.isFrontFacing() ? 1 : 0);
                }
            }
        });
        findViewById(R.id.img_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("camera_filter");
                toggleFilterBar();
            }
        });
        initModePager();
    }

    private void initModePager() {
        ViewPager pager = (ViewPager) findViewById(R.id.camera_mode_pager);
        List<View> pages = new ArrayList<>();
        // Pages are added as album, photo, video, so each list index equals PAGE_ALBUM, PAGE_PHOTO
        // or PAGE_VIDEO.
        for (int title : new int[]{R.string.starlight_album, R.string.starlight_photo, R.string.starlight_video}) {
            TextView page = new TextView(this);
            page.setText(title);
            page.setGravity(Gravity.CENTER);
            page.setTextColor(Color.WHITE);
            pages.add(page);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(pages);
        adapter.setListener(new ViewPagerAdapter.OnPageClickListener() {
            @Override
            public void onPageClick(int position) {
                // The mode is locked while recording, because onShutter only stops a recording
                // when the mode is still Video.
                if (recording) {
                    return;
                }
                if (position == PAGE_ALBUM) {
                    trackClick("camera_album");
                    openAlbum();
                } else {
                    mode = position;
                    captureButton.setVideo(position == PAGE_VIDEO);
                    trackEvent(position == PAGE_VIDEO ? "mode_video" : "mode_photo");
                }
            }
        });
        pager.setAdapter(adapter);
    }

    private int previewWidth() {
        return ScreenUtils.getScreenWidth(this);
    }

    private int previewHeight() {
        return ScreenUtils.getScreenHeight(this);
    }

    /** The star points of a camera frame, turned as the preview shows the frame. */
    private void sampleStars(final byte[] data) {
        // The frame is skipped when a sample is still running or when no session or preview size
        // exists yet.
        if (sampling || cameraSession == null || cameraSession.getPreviewSize() == null) {
            return;
        }
        sampling = true;
        // Size and facing are copied now because onPause may null cameraSession before the task
        // runs.
        final int width = cameraSession.previewWidth;
        final int height = cameraSession.previewHeight;
        final boolean front = cameraSession.isFrontFacing();
        sampler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<float[]> points = PixelSampler.collectYuvPoints(width, height, data,
                            PixelSampler.sampleLimit, PixelSampler.blockSize, PixelSampler.minScale,
                            PixelSampler.maxScale, front, false);
                    // the sampler puts red in the low byte, the renderer reads ARGB
                    for (float[] point : points) {
                        // For example, 0xFF112233 becomes 0xFF332211: alpha and green stay, and
                        // the low and third bytes swap.
                        int rgb = (int) point[3];
                        point[3] = (rgb & 0xff00ff00) | (rgb & 0xff) << 16 | (rgb >> 16 & 0xff);
                    }
                    // the preview shows the frame turned upright: its height across
                    highlightRenderer.draw(points, 0.2F, starBitmap.getHeight() / starBitmap.getWidth(),
                            height, width, 0);
                    // Asks the view to draw again so the new star layout is used.
                    cameraView.requestRender();
                } finally {
                    // Cleared in finally so an exception in sampling or drawing does not block
                    // every later frame.
                    sampling = false;
                }
            }
        });
    }

    private void applyFilters() {
        List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> filters = new ArrayList<>();
        // The highlight renderer is added before the look; both are taken from the current fields,
        // so the chain is rebuilt whenever baseFilter changes.
        FilterGroup chain = new FilterGroup(filters);
        chain.addFilter(highlightRenderer);
        chain.addFilter(baseFilter);
        cameraView.setFilter(chain);
    }

    private void toggleFilterBar() {
        // A second tap on the filter button closes the open bar.
        if (filterBar != null) {
            hideFilterBar();
            return;
        }
        // 150 dp tall, the same height its layout params use below.
        filterBar = new FilterBarThemePreviewView(this, ScreenUtils.dip2px(this, 150.0F));
        filterBar.setIsPreviewbar(true);
        filterBar.setBgColor(Color.argb(125, 0, 0, 0));
        filterBar.setTextColor(Color.WHITE);
        filterBar.setOnFilterBarTheme2ViewItemClickListener(new FilterBarThemePreviewView.ThemeItemClickListener() {
            @Override
            public void onCloseClick() {
                hideFilterBar();
            }

            @Override
            public void onItemClick(View view, int position, InstaFilter filter) {
                CameraSettings.setFilterType(filter.getFilterType());
                trackEvent("filter:" + filter.getName());
                messageView.setTextSize(50.0F);
                messageView.showText(filter.getName(), 500, 1000);
                messageView.play();
                // A new base filter is created and the whole chain rebuilt around it.
                baseFilter = GpuFilterApplier.createFilter(getApplicationContext(), filter.getFilterType());
                applyFilters();
            }
        });
        toolbar.addView(filterBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ScreenUtils.dip2px(this, 150.0F), Gravity.BOTTOM));
    }

    private void hideFilterBar() {
        if (filterBar != null) {
            toolbar.removeView(filterBar);
            // The reference is nulled so toggleFilterBar sees the bar as closed, and repeated
            // calls do nothing.
            filterBar.release();
            filterBar = null;
        }
    }

    private void onShutter() {
        // With no open camera, for example when permission is missing, the shutter only shows a
        // hint.
        if (cameraSession == null || cameraSession.camera == null) {
            ToastUtils.showToastText(this, "Please open your camera permissions", Toast.LENGTH_LONG);
            return;
        }
        // In Video the shutter toggles recording and never takes the photo path below.
        if (mode == PAGE_VIDEO) {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
            return;
        }
        trackClick("camera_take_photo");
        // Stays disabled until onPhotoTaken, so a second tap cannot request another capture
        // meanwhile.
        captureButton.setEnabled(false);
        // The capture is requested by setting this shared flag and asking for a render; the
        // read-back pixels then arrive through onPixelsRead.
        TemplateStarPicVideoActivity.captureRequested = true;
        cameraView.requestRender();
    }

    /** The frame read back: it becomes the capture that the photo target shows and shares. */
    private void onPhotoTaken(Bitmap bitmap) {
        captureButton.setEnabled(true);
        // The capture is both kept in ImageState for the photo target and saved under
        // getOriginalImageName. A failed save is only logged, so navigation still happens.
        ImageState.sourceBitmap = bitmap;
        try {
            ImageStore.save(getOriginalImageName(), bitmap);
        } catch (IOException e) {
            Log.e(TAG, "Cannot keep the capture", e);
        }
        trackEvent("photo_taken");
        navigateAfterCapture(PAGE_PHOTO);
    }

    private void startRecording() {
        // A folder named after the app label under the shared Movies directory; if it cannot be
        // made, recording does not start.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                getApplicationInfo().loadLabel(getPackageManager()).toString());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            ToastUtils.showToastText(this, "Cannot create " + dir, Toast.LENGTH_LONG);
            return;
        }
        // Named VID_ plus the local time to the second, formatted with the US locale whatever the
        // device locale is.
        videoFile = new File(dir, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
        // the encoder needs even sizes
        videoWidth = previewView.getWidth() / 2 * 2;
        // For example, a 1081 by 2219 view records at 1080 by 2218.
        videoHeight = previewView.getHeight() / 2 * 2;
        cameraView.startRecording(videoFile, videoWidth, videoHeight, false);
        recording = true;
        recordStart = System.currentTimeMillis();
        trackClick("camera_record");
        // The first tick runs right away, showing about 0 and scheduling the rest.
        handler.post(recordTick);
    }

    private void stopRecording() {
        // The tick is removed first so it cannot call stopRecording again; this method is also
        // reached from the tick itself.
        handler.removeCallbacks(recordTick);
        recording = false;
        captureButton.setProcess(0);
        // Navigation happens only when the view reports success and the file exists with content.
        // The broadcast asks the media scanner to index the new file.
        if (cameraView.stopRecording(false) && videoFile.isFile() && videoFile.length() > 0) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.fromFile(videoFile)));
            trackEvent("video_recorded");
            navigateAfterCapture(PAGE_VIDEO);
        }
    }

    /** Opens the screen for what was just taken: the photo target or the video target. */
    public void navigateAfterCapture(int position) {
        Intent intent;
        if (position == PAGE_VIDEO) {
            intent = new Intent(this, getVideoTargetClass());
            intent.putExtra("videopath", videoFile.getPath());
            intent.putExtra("videoW", videoWidth);
            intent.putExtra("videoH", videoHeight);
            // The video target gets the path, the even size, a ratio value of 0 and the video
            // share class name; both targets also get the photo share class name below.
            intent.putExtra("videoradio", 0);
            intent.putExtra("ShareVideoActivity", getVideoShareClass().getName());
        } else {
            intent = new Intent(this, getPhotoTargetClass());
            Bitmap capture = ImageState.sourceBitmap;
            if (capture != null) {
                // Height over width as a float, for example 1920 by 1080 gives about 1.78; the
                // extra is left out when there is no capture.
                intent.putExtra("pic_ratio", capture.getHeight() / (float) capture.getWidth());
            }
        }
        intent.putExtra("ShareActivity", getPhotoShareClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new session is made on every resume with the saved facing; onPause releases it.
        cameraSession = new CameraSession(this, new CameraOrientation(this), cameraView);
        cameraSession.setCameraId(CameraSettings.getCameraFacing());
        cameraSession.startPreview(previewWidth(), previewHeight());
        if (cameraSession.camera == null) {
            ToastUtils.showToastText(this, "Please open your camera permissions", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onPause() {
        // A recording in progress is stopped without opening the video target.
        if (recording) {
            handler.removeCallbacks(recordTick);
            recording = false;
            cameraView.stopRecording(true);
        }
        if (cameraSession != null) {
            // Nulled so every handler that checks cameraSession does nothing while paused.
            cameraSession.release();
            cameraSession = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideFilterBar();
        // Stops the sampler thread from taking new work; tasks already submitted still run.
        sampler.shutdown();
        super.onDestroy();
    }

    /** The album: the subclass opens its picker. */
    public void openAlbum() {
    }

    /** The key the capture is kept under. */
    public String getOriginalImageName() {
        // Fixed key shared with the photo target through ImageStore; subclasses may return
        // another.
        return "camera_ori_img";
    }

    public Class getPhotoTargetClass() {
        // These four return null here; subclasses return their screens, which navigateAfterCapture
        // builds its Intents from.
        return null;
    }

    public Class getVideoTargetClass() {
        return null;
    }

    public Class getPhotoShareClass() {
        return null;
    }

    public Class getVideoShareClass() {
        return null;
    }

    public void trackClick(String clickName) {
    }

    public void trackEvent(String eventInfo) {
    }

    @Override
    public void onPreviewTouch(MotionEvent event) {
        // Any touch on the preview closes an open filter bar.
        hideFilterBar();
    }

    /** A tap focuses the camera there (auto focus on the whole frame). */
    @Override
    public void onPreviewTouchEvent(MotionEvent event, boolean tap) {
        if (cameraSession != null && cameraSession.camera != null) {
            try {
                // The tap position is not used. A null callback means the result is not reported,
                // and a RuntimeException from the camera is only logged.
                cameraSession.camera.autoFocus(null);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot focus", e);
            }
        }
    }

    /** Pinch zoom: the spread ratio scales the camera's zoom range. */
    @Override
    public void onZoomChanged(double zoom) {
        if (cameraSession == null || cameraSession.camera == null) {
            return;
        }
        Camera.Parameters parameters = cameraSession.camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int max = parameters.getMaxZoom();
        // For example, zoom 1.5 with max 30 gives level 15; ratios at or below 1 give 0, and 2 or
        // more give max.
        int level = (int) Math.max(0, Math.min(max, Math.round((zoom - 1.0) * max)));
        parameters.setZoom(level);
        cameraSession.camera.setParameters(parameters);
    }

    @Override
    public void onFocusChanged(boolean focused) {
    }

    @Override
    public void onModeChanged(boolean front) {
    }

    @Override
    public void onFocused() {
    }
}
