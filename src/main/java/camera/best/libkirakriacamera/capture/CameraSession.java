/*
 * Holds at most one open Camera and rebuilds it on every start, switch or ratio change: the open
 * camera is released, the one at cameraId is opened through the CameraOrientation driver, sizes
 * are chosen by SizeSelector, parameters are applied and the camera is handed to the GPU view(s)
 * to render. cameraId, flashMode and previewRatio are kept between rebuilds, so setters only take
 * effect when the next setup runs. Setup errors are swallowed, leaving camera null.
 */
package camera.best.libkirakriacamera.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import camera.best.libkirakriacamera.config.CameraSettings;
import camera.best.libkirakriacamera.gpu.GpuCameraView;

import java.util.ArrayList;
import java.util.List;

public class CameraSession
{
    /**
     * Null whenever nothing is open: after release, after a failed open, or before the first
     * start.
     */
    public Camera camera;

    public interface SessionCallback {
        void onPreviewReady();
    }

    /**
     * Set at the end of each successful setup; for front cameras this is the mirrored value,
     * unlike the angle passed to the views.
     */
    public int displayOrientation;
    private CameraOrientation orientation;

    private Camera.Size previewSize;
    private Camera.Size pictureSize;

    private Activity activity;
    /**
     * Starts at the value of the CAMERA_FACING_FRONT constant, used here as a camera index for
     * opening and info lookups.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Kept across rebuilds and applied during setup only if the new camera supports it.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * Copied from the chosen preview size, in camera orientation (width is the long side for the
     * usual landscape sizes).
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * Target width/height ratio passed to SizeSelector; setPreviewRatio replaces it with a value
     * rounded to two decimals.
     */
    private float previewRatio=1.777f;

    /**
     * When set, this single view gets the camera and the list below is not used.
     */
    private GpuCameraView listener;
    private List<GpuCameraView> listeners = new ArrayList<GpuCameraView>();

    SessionCallback callback;

    private float ratioOffset=0f;

    public CameraSession(Activity activity, CameraOrientation orientation, GpuCameraView listener) {
        this.activity = activity;
        this.orientation = orientation;
        this.listener = listener;
    }

    public void setCallback(SessionCallback callback){
        this.callback =callback;

    }

    /**
     * Any exception from the driver becomes a null return, which makes setupPreview stop early.
     */
    private Camera openCamera(int pos) {
        Camera opened = null;
        try {
            opened = orientation.openCamera(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return opened;
    }

    /**
     * Synchronized so a release from one thread cannot interleave with another; the preview
     * callback is cleared before stopping so no frame is delivered to a released camera.
     */
    private synchronized void releaseCamera() {
        Log.i("lucathread",  "releaseCamera thread:"+Thread.currentThread());
         if (camera != null) {
             camera.setPreviewCallback((Camera.PreviewCallback) null);
             camera.stopPreview();
             camera.release();
         }
        camera = null;
    }

    /**
     * Opens the camera, first tries sizes at previewRatio, then falls back to 4:3, applies focus,
     * flash, antibanding, white balance and fps settings, and starts rendering. If neither ratio
     * yields both sizes, it signals the callback and returns with the camera open but not
     * previewing.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupPreview(int cameraId,int surfaceWidth, int surfaceHeight, float ratio) {
        camera = openCamera(cameraId);

        if(camera==null){
            return;
        }
        Camera.Parameters parameters = camera.getParameters();


        // 1280 is the upper bound on preview width; the surface size limits the candidates before
        // the ratio test.
        previewSize = SizeSelector.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(),1280,cameraId,surfaceWidth,surfaceHeight,ratio);
        Log.i("lucavideo","previewSize w:"+previewSize.width+" h:"+previewSize.height);
        // 300 is the lower bound on picture width, so the smallest matching picture at least that
        // wide is used.
        pictureSize = SizeSelector.getInstance().getPictureSize(parameters.getSupportedPictureSizes(),300,ratio);

        // fall back to 4:3 when no size matches the requested ratio
        if(previewSize ==null || pictureSize==null) {

            // The grid flag is turned on whenever the requested ratio could not be met.
            CameraSettings.setGridVisible(true);

            previewSize = SizeSelector.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(),1300,cameraId,surfaceWidth,surfaceHeight,1.333f);
            pictureSize = SizeSelector.getInstance().getPictureSize(parameters.getSupportedPictureSizes(),300,1.333f);

            if(previewSize ==null || pictureSize==null) {

                // Reached only when no 4:3 sizes exist either; the callback field must be set
                // before starting, as it is called here without a check.
                callback.onPreviewReady();

                return;
            }
        }

        Log.i("xlb","previewSize w:"+previewSize.width+" previewSize h:"+previewSize.height);
        Log.i("xlb:","pictureSize w:"+pictureSize.width+" pictureSize h:"+pictureSize.height);

        // Sizes must be set on the parameters before setParameters below pushes them to the
        // driver.
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        Log.i("xlb","parameters previewSize w:"+parameters.getPreviewSize().width+" previewSize h:"+parameters.getPreviewSize().height);
        Log.i("xlb:","parameters pictureSize w:"+parameters.getPictureSize().width+" pictureSize h:"+parameters.getPictureSize().height);

        List<String> FocusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is preferred when the camera lists it.
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        else if(FocusModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
        {
            parameters.setFocusMode(Camera.Parameters.FLASH_MODE_AUTO);
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        List<String> antibandingModes = parameters.getSupportedAntibanding();
        if (antibandingModes != null && antibandingModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }

        List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();
        if (whiteBalanceModes != null && whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        // Set preview FPS range
        List<int[]> supportedPreviewFpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
        // Ranges come from a fresh getParameters call; a missing or empty list leaves the camera's
        // default range.
        if (supportedPreviewFpsRanges != null && supportedPreviewFpsRanges.size() > 0)
        {
            int[] range = chooseFpsRange(supportedPreviewFpsRanges);
            parameters.setPreviewFpsRange(range[0], range[1]);
        }

        try
        {
            // A rejected parameter set is only logged, so the preview still starts with the
            // camera's previous settings.
            camera.setParameters(parameters);
        }
        catch (Exception e)
        {
            Log.e("CameraLoader", e.toString());
        }

        // This unmirrored angle goes to the views together with flipHorizontal, so mirroring of
        // front cameras is done by the renderer.
        final int displayOrientation = orientation.getDisplayOrientation(activity, this.cameraId);
        final CameraOrientation.CameraInfoHolder info = new CameraOrientation.CameraInfoHolder();
        orientation.fillCameraInfo(this.cameraId, info);
        boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;


        // When no single view was given, every view in the list gets the same startPreview call.
        if(this.listener!=null){
            this.listener.startPreview(camera, displayOrientation,flipHorizontal,false);
        }else{
            for(GpuCameraView l:listeners) {
                l.startPreview(camera, displayOrientation,flipHorizontal,false);
            }

        }

        // Recomputed through the Camera API directly and mirrored for front cameras, so it can
        // differ from the angle sent to the views.
        this.displayOrientation = getDisplayOrientation(activity);

    }

    /**
     * Values are fps×1000 as the Camera API reports them. Among ranges whose max reaches 30000 it
     * picks the lowest min, breaking ties by the higher max: [15000,30000] and [30000,30000] give
     * [15000,30000]. If none reach 30000 it picks the widest span, ties to the higher max:
     * [10000,20000] beats [15000,24000]. An empty list returns {-1,-1}.
     */
    public int[] chooseFpsRange(List<int []> ranges)
    {
        int preferredMin = 30000;
        int bestRangeMin = -1;
        int bestRangeMax = -1;

        for (int[] range : ranges)
        {
            final int rangeMin = range[0];
            final int rangeMax = range[1];



            if (rangeMax < preferredMin)
            {
                continue;
            }

            if (bestRangeMin == -1 || rangeMin < bestRangeMin ||
                    (rangeMin == bestRangeMin && rangeMax > bestRangeMax))
            {
                bestRangeMax = rangeMax;
                bestRangeMin = rangeMin;
            }
        }

        // Not found?
        if (bestRangeMin == -1)
        {
            for (int[] range : ranges)
            {
                final int rangeMin = range[0];
                final int rangeMax = range[1];

                if (bestRangeMin == -1 ||
                        (rangeMax - rangeMin) > (bestRangeMax - bestRangeMin) ||
                        ((rangeMax - rangeMin) == (bestRangeMax - bestRangeMin) && rangeMax > bestRangeMax))
                {
                    bestRangeMax = rangeMax;
                    bestRangeMin = rangeMin;
                }
            }
        }

        return new int[] { bestRangeMin, bestRangeMax };
    }


    /**
     * Front-camera angle is mirrored: mounting 270 at rotation 0 gives 270, then (360-270)%360 =
     * 90; back cameras use the same formula as CameraOrientation.
     */
    public int getDisplayOrientation(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // front camera is mirrored
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Asks the driver, so on the legacy driver this is always false.
     */
    public boolean isFrontFacing() {
        CameraOrientation.CameraInfoHolder info = new CameraOrientation.CameraInfoHolder();
        orientation.fillCameraInfo(cameraId, info);
        return  info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void release() {
        releaseCamera();
    }

    /**
     * Any exception from setup is discarded; callers see the outcome only through camera being
     * null or not.
     */
    public void startPreview(int surfaceWidth, int surfaceHeight) {
        if (camera != null) {
            releaseCamera();
        }
        try {
            setupPreview(cameraId,surfaceWidth,surfaceHeight,previewRatio);
        } catch (Exception ignored) {
        }
    }

    public void setCameraId(int id){
        cameraId=id;
    }

    /**
     * With no camera open the call changes nothing, not even the stored mode, so a later setup
     * keeps the old mode.
     */
    public void setFlashMode(String mode) {
        if (camera != null) {
            flashMode = mode;
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            try
            {
                camera.setParameters(parameters);
            }
            catch (Exception e)
            {
                Log.e("CameraLoader", e.toString());
            }
        }
    }

    /**
     * The open camera is released before the count is checked, so with zero cameras the session
     * ends with nothing open.
     */
    public void switchCamera(int surfaceWidth,int surfaceHeight) {

        if (camera != null) {
            releaseCamera();
        }

        int num = orientation.getCameraCount();
        if (num == 0) { return; }

        // Cycles through indices, e.g. two cameras and id 1 give (1+1)%2 = 0.
        cameraId = (cameraId+1)%num;

        try {
            setupPreview(cameraId,surfaceWidth,surfaceHeight,previewRatio);
        } catch (Exception ignored) {
        }
    }

    /**
     * The rounding feeds matchesRatio's 0.008 tolerance: 4/3 ≈ 1.3333 becomes 1.33, still within
     * 0.0033 of 4:3 sizes.
     */
    public void setPreviewRatio(int surfaceWidth,int surfaceHeight,float ratio) {

        if (camera != null) {
            releaseCamera();
        }

        // round to two decimals
        previewRatio = Math.round(ratio*100)/100f;

        try {
            setupPreview(cameraId,surfaceWidth,surfaceHeight,previewRatio);
        } catch (Exception ignored) {
        }
    }


}
