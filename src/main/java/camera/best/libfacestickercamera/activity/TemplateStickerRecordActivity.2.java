package camera.best.libfacestickercamera.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import camera.best.libfacestickercamera.Border.BorderManager;
import camera.best.libfacestickercamera.Border.shape.BorderShapes;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.camera.LoopAudioPlayer;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.render.PreviewListener;
import camera.best.libfacestickercamera.settings.CameraSettings;
import camera.best.libfacestickercamera.view.RectOnCamera;
import camera.best.libfacestickercamera.view.circleProgress.CircularProgressView;

import org.ixvoro.image.ToastUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import com.valvatec.dialog.PreferenceHelper;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

/**
 * Base activity for sticker recording. It also listens for autofocus, clicks and audio encoder
 * callbacks.
 */
public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements RectOnCamera.AutoFocusListener,
        View.OnClickListener, AudioEncoder.Callback {
    private Bitmap frameOffBitmap;
    private Bitmap beautyCloseBitmap;
    private Bitmap countdownCloseBitmap;
    private MusicSelectView musicSelectView;
    private Bitmap filterBitmap2;
    private Bitmap countdown3Icon;
    private String audioPath;
    private Bitmap countdown5Icon;
    private Bitmap filterBitmap;
    private LoopAudioPlayer recordingSession;
    private String musicTitle;
    protected BorderManager borderStyle;
    private Bitmap capturedBitmap;
    private Uri outputUri;
    private int previewWidth;
    private int previewHeight;
    private double timeOffset;
    private Bitmap outputBitmap;
    protected PreviewListener videoRecorder;
    private Bitmap previewBitmap;
    private CameraLoader cameraController;
    private Bitmap thumbBitmap;
    private Bitmap countdown7Icon;
    private View flashButton;
    private Bitmap beautyOnBitmap;
    private Bitmap overlayBitmap;
    private Bitmap cropBitmap;
    private Bitmap flashOpenBitmap;
    private CircularProgressView progressView;
    private Bitmap flashCloseBitmap;
    private ExecutorService executor;
    private Bitmap blurBitmap;
    private Bitmap flashBitmap;
    private Bitmap flashLightCloseBitmap;
    private Bitmap intervalOffBitmap;
    private Bitmap bgBitmap;
    private Bitmap frameBitmap;
    private String videoPath;
    private Bitmap frameOnBitmap;

    protected int borderPage = 0;
    private int clampedSize = 0;
    /**
     * aspectRatio is height divided by width. Cells are made borderSize wide and
     * borderSize*aspectRatio tall, and 1.7777778 is about 16/9.
     */
    private float aspectRatio = 1.7777778f;
    private int offsetX = 0;
    private int offsetY = 0;
    private FilterGroup filterChain = new FilterGroup(filterList);
    private int borderIndex = 0;

    private BorderShapes.BorderShape borderShape;
    /**
     * The chained assignment sets both borderShape and initialBorderShape to RECTANGLE.
     */
    private BorderShapes.BorderShape initialBorderShape = borderShape = BorderShapes.BorderShape.RECTANGLE;
    private BorderManager.BorderLayoutType borderLayout = BorderManager.BorderLayoutType.ONE_SINGLE_RECTANGLE;

    private List<int[]> photoBuffers = new ArrayList<>();
    private int capturedCount = 0;
    private boolean drawBorder = false;

    private ArrayList<Bitmap> sourceBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> resultBitmaps = new ArrayList<>();

    private boolean recordEnabled = true;
    /**
     * With frameIntervalMs at 100, a full 10000 ms capture gives about 100 progress ticks.
     */
    private long captureTotalMillis = 10000L;
    private long frameIntervalMs = 100;
    private boolean isRecording = false;
    /**
     * Read by recordTask: completion runs only when this is set once at least 1000 ms has been
     * recorded.
     */
    protected boolean pendingStop = false;

    /**
     * Blocks whichever thread runs it for 500 ms before sending the message, so it must not run on
     * the UI thread.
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
    private boolean isCapturing = false;
    private boolean barPending = false;
    private double startTime = 0;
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
     * Runs on the executor. It ticks the progress view every frameIntervalMs until
     * captureTotalMillis or until isRecording turns false. Ticks reach 0, 100, ... 10000, since
     * the bound is inclusive.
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
                // Only the setProcess call is timed. The sleep subtracts it so ticks stay about
                // one interval apart: 15 ms spent means an 85 ms sleep.
                long costTime = System.currentTimeMillis() - frameStartTime;
                if (frameIntervalMs - costTime > 0)
                    try {
                        Thread.sleep(frameIntervalMs - costTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                timeCount += frameIntervalMs;
                // faceTracking turns on once more than 1000 ms of ticks have passed.
                if(timeCount  >  1000){
                    Log.i("lucav","recordRunnable   timeCount > 1000");
                    faceTracking = true;
                }
            }
            // A recording stopped before 1000 ms is discarded. pendingStop is cleared so no
            // completion runs for it.
            if (timeCount < 1000) {
                faceTracking = false;
                pendingStop = false;
                progressView.setProcess(0);
                Log.i("lucav","recordRunnable   timeCount < 1000");
                // stopRecording, the file deletion and the toast are posted to the UI thread
                // because this task is not on it.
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
                // Completion runs only when a stop was requested. If the loop ended by reaching
                // captureTotalMillis with pendingStop false, nothing is called here.
                if(pendingStop){
                    onRecordComplete();
                }
            }
        }
    };

    /**
     * Hands recordTask to the executor so its sleep loop never blocks the posting thread.
     */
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
    private boolean isSwitching = false;
    private float scaleStart = 0.0f, scaleEnd = 1.0f;
    private float progressStart = 0.0f, progressEnd = 1.0f;

    long recordStartTime = 0;
    protected boolean autoFocus = true;
    private int audioStartMs = 0;
    private int audioEndMs = -1;
    protected boolean exportDirectly = false;

    /**
     * Loads the background music settings and prepares the audio player.
     */
    private void loadRecordSettings() {
        musicTitle = CameraSettings.getInstance().musicName;
        audioPath = CameraSettings.getInstance().musicPath;
        audioStartMs = CameraSettings.getInstance().musicStartMs;
        audioEndMs = CameraSettings.getInstance().musicEndMs;
        if (!TextUtils.isEmpty(audioPath)) {
            recordingSession.load(this, audioPath,false,audioStartMs,audioEndMs);
        }
    }

    /**
     * Recycle bitmap resources
     */
    private void recycleBitmaps() {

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
        if(filterBitmap2 != null){
            if(!filterBitmap2.isRecycled()){
                filterBitmap2.recycle();
            }
            filterBitmap2 = null;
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

    /**
     * Detaches the view from its parent before release and nulls it, so a second call does
     * nothing.
     */
    private void removeMusicView() {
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
        cameraController.setPreviewSize(previewWidth, previewHeight);
        onPreviewReady();
        CameraSettings.setBorderShape(borderShape);
        CameraSettings.setAspectRatio(aspectRatio);
        CameraSettings.setBorderIndex(borderIndex);
    }

    /**
     * Dynamically adjust aspect ratio
     */
    private void adjustAspectRatio() {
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
     * Turns one ARGB frame of width*height pixels into the cell for this position. It crops to the
     * cell's ratio, scales to computeBorderSize(position) wide and passes the result to
     * drawTemplateLayout. It returns false only when a bitmap cannot be made. It overwrites
     * aspectRatio, offsetX, offsetY and clampedSize as side effects.
     */
    private boolean buildFrameBitmap(int[] frameBuffer, int position, int width, int height) {
        Bitmap tempBitmap = null;
        Matrix matrix = new Matrix();
        tempBitmap = Bitmap.createBitmap(frameBuffer, width, height, Bitmap.Config.ARGB_8888);
        if (tempBitmap == null) {
            return false;
        }
        // Keeps the full frame width for sizing capturedBitmap at position 1.
        clampedSize = tempBitmap.getWidth();

        // Compute the aspect ratio of this cell and the preview offsets
        Bitmap resizedBitmap = null;
        // Only style indices 6, 7, 10, 11 and 12 pick a per-position ratio. Other styles, and
        // style 11 beyond position 3, keep whatever aspectRatio was left set.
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
            // Offsets centre a cell of the current ratio inside the preview. Example: a 1080x1920
            // preview with ratio 1 gives offsetY (1920-1080)/2 = 420. With ratio 2 it gives
            // offsetX (1080-960)/2 = 60.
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
                // The rectangle shape scales every per-position ratio by 4/3. Position 1 of style
                // 6 thus becomes 2 * 4/3, about 2.667.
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
        // Crop the frame to the cell's ratio in frame pixels. Example: a 720x1280 frame, a
        // 1080x1920 preview, ratio 1 and offsetY 420 give scaleRatio 0.667, cropStartY 280, delta
        // 720 and cropStartX 0. Lines below then give a 720x720 crop.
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
        // createBitmap rejects negative start coordinates, so starts computed below zero are
        // pinned to the edge.
        if (cropStartY < 0) {
            cropStartY = 0;
        }
        if (cropStartX < 0) {
            cropStartX = 0;
        }

        if (aspectRatio >= 1) {
            cropHeight = (int) (previewHeight * scaleRatio - cropStartY * 2);
            cropWidth = (int) (cropHeight / aspectRatio);
        } else {
            cropWidth = (int) (previewWidth * scaleRatio - cropStartX * 2);
            cropHeight = (int) (cropWidth * aspectRatio);
        }
        if (cropStartX + cropWidth > tempBitmap.getWidth()) {
            if (cropStartY + cropHeight > tempBitmap.getHeight()) {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, cropStartX, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
            } else {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, cropStartX, cropStartY, tempBitmap.getWidth(), cropHeight);
            }
            resizedBitmap = Bitmap.createBitmap(tempBitmap, 0, cropStartY, tempBitmap.getWidth(), cropHeight);

        } else {
            if (cropStartY + cropHeight > tempBitmap.getHeight()) {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, cropStartX, 0, cropWidth, tempBitmap.getHeight());
            } else {
                resizedBitmap = Bitmap.createBitmap(tempBitmap, cropStartX, cropStartY, cropWidth, cropHeight);
            }
        }

        // createBitmap may return the source itself when the crop covers it whole. Recycling is
        // then skipped so the crop stays usable.
        if(tempBitmap != resizedBitmap){
            if (!tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
            tempBitmap = null;
        }

        // Scale so the crop's width matches borderSize. Example: a 720-wide crop into a 540 cell
        // scales by 0.75. The cell height is borderSize*aspectRatio.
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
        // The crop is no longer needed once drawn into the cell.
        if(resizedBitmap != tempBitmap){
            if(!resizedBitmap.isRecycled()){
                resizedBitmap.recycle();
            }
        }
        // Position 1 reallocates capturedBitmap from the full frame width. A 720-wide frame gives
        // 720x960 for the rectangle shape and 720x720 otherwise.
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
}
