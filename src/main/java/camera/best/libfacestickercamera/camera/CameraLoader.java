/*
 * Opens an Android camera through a CameraProvider, sets its preview and picture sizes, focus,
 * flash, antibanding, white balance and fps range, and passes the opened camera to a listener.
 * start, restart and switchCamera all run setupCamera; restart and switchCamera release any open
 * camera first, and stop releases it. The camera id, flash mode and last requested size are kept
 * in fields, so setCameraId takes effect at the next setup and a stored flash mode is applied
 * again on each setup. The listener given to the constructor is used first; the listeners list is
 * notified only when that listener is null.
 */
package camera.best.libfacestickercamera.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import camera.best.libfacestickercamera.render.PreviewListener;

import java.util.ArrayList;
import java.util.List;

public class CameraLoader {
    private int cameraId 					= Camera.CameraInfo.CAMERA_FACING_FRONT; //前置摄像头
    private String flashMode 				= Camera.Parameters.FLASH_MODE_OFF;
    private CameraProvider provider;

    private Activity 						activity;
    private PreviewListener 				listener;
    /**
     * Null while no camera is open; releaseCamera sets it back to null.
     */
    public Camera 							camera;
    private int 							requestWidth;
    private int 							requestHeight;
    /**
     * Copied from the chosen preview size in setupCamera.
     */
    public int 								previewWidth;
    public int 								previewHeight;
    /**
     * Computed with getDisplayOrientation at the end of setupCamera, after the listener has been
     * notified.
     */
    public int 								displayOrientation;
    private Camera.Size 					pictureSize;
    private Camera.Size 					previewSize;
    private List<PreviewListener> listeners = new ArrayList<PreviewListener>();

    public CameraLoader(Activity act, CameraProvider provider, PreviewListener listener) {
        this.activity = act;
        this.provider = provider;
        this.listener = listener;
    }


    /**
     * Returns null when the provider throws, for example when the camera is busy, and setupCamera
     * then stops early.
     */
    private Camera openCamera(int id) {
        Camera camera = null;
        try {
            camera = provider.openCamera(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    /**
     * Clears the preview callback and stops the preview before release. The field is nulled even
     * when no camera was open, so a second call does nothing more.
     */
    private void releaseCamera() {
        if(camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
        camera = null;
    }

    /**
     * Builds every setting on one Parameters copy and commits it with a single setParameters call.
     * If the camera fails to open, the sizes, fields and listeners are left untouched.
     */
    @TargetApi(14)
    private void setupCamera(int id, int requestWidth, int reqeustHeight) {
        camera = openCamera(id);
        if(camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The selector gets the supported sizes, the limit 2000, the camera id and the requested
        // size. Its choice is also written to previewWidth and previewHeight below.
        previewSize = CameraSizeSelector.getInstance().getPreviewSize(parameters.getSupportedPreviewSizes(),2000,id,requestWidth,reqeustHeight);
        pictureSize = CameraSizeSelector.getInstance().getPictureSize(parameters.getSupportedPictureSizes(),2000);
        Log.i("jdoe:", "previewSize w:" + previewSize.width + " previewSize h:" + previewSize.height);
        Log.i("jdoe:", "pictureSize w:" + pictureSize.width + " pictureSize h:" + pictureSize.height);

        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        previewHeight = previewSize.height;
        previewWidth = previewSize.width;
        Log.i("jdoe:", "parameters previewSize w:" + parameters.getPreviewSize().width + " previewSize h:" + parameters.getPreviewSize().height);
        Log.i("jdoe:", "parameters pictureSize w:" + parameters.getPictureSize().width + " pictureSize h:" + parameters.getPictureSize().height);

        // Continuous-picture focus is preferred and plain auto focus is the fallback. If neither
        // is supported, the device's default focus mode stays.
        List<String> focusModes = parameters.getSupportedFocusModes();
        // auto-focus mode
        if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // flash mode
        List<String > flashModes = parameters.getSupportedFlashModes();
        // flashMode starts as off and holds the last value that setFlashMode stored, so that value
        // is applied again here when the camera supports it.
        if(flashModes != null && flashModes.contains(this.flashMode)) {
            parameters.setFlashMode(this.flashMode);
        }
        // antiband mode
        List<String> antibandings = parameters.getSupportedAntibanding();
        if(antibandings != null && antibandings.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
        // whitebalance mode
        List<String> wbModes = parameters.getSupportedWhiteBalance();
        if(wbModes != null && wbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)){
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        // set preview fps range
        List<int[]> supportedPreviewFpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
        // Values are in thousandths of a frame per second, so 30 fps is 30000. An empty or null
        // list leaves the device's default range in place.
        if (supportedPreviewFpsRanges != null && supportedPreviewFpsRanges.size() > 0) {
            int[] range = chooseFpsRange(supportedPreviewFpsRanges);
            parameters.setPreviewFpsRange(range[0], range[1]);
        }

        // If the device rejects the combination, the error is logged and setup continues with the
        // camera open.
        try {
            camera.setParameters(parameters);
        }catch (Exception e) {
            Log.e("CameraLoader", e.toString());
        }
        // The listener gets CameraProvider's orientation, whose front-camera formula differs from
        // getDisplayOrientation below, which fills displayOrientation. Both read the cameraId
        // field, not the id argument.
        int orientation = provider.getDisplayOrientation(activity, cameraId);
        CameraProvider.CameraInfoHolder info = new CameraProvider.CameraInfoHolder();
        provider.readCameraInfo(cameraId, info);
        boolean isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The constructor's listener takes precedence and the listeners list is used only when it
        // is null. The last argument is always false here.
        if(listener != null) {
            listener.onCameraOpened(camera, orientation, isFront, false);
        }else {
            for(PreviewListener listener : listeners){
                listener.onCameraOpened(camera, orientation, isFront, false);
            }
        }
        displayOrientation = getDisplayOrientation(activity);
    }

    /**
     * Chooses a preview fps range: among ranges reaching 30 fps the one with the lowest minimum,
     * otherwise the widest range.
     *
     * @param supportedFpsRanges available fps ranges
     * @return fps range in a [min, max] array
     */
    public int[] chooseFpsRange(final List<int[]> supportedFpsRanges) {
        int[] result = null;

        int minCombinedFramerate = -1;
        int maxCombinedFramerate = -1;
        for (final int[] range : supportedFpsRanges) {
            final int fpsMin = range[0];
            final int fpsMax = range[1];

            // Only ranges that reach 30 fps are considered. The lowest minimum wins, and a higher
            // maximum breaks ties. Example: from [15000,30000], [7000,30000] and [30000,30000],
            // the third is skipped and [7000,30000] replaces [15000,30000] because 7000 < 15000.
            if (fpsMax >= 30000) {
                if (minCombinedFramerate == -1 ||
                    fpsMin < minCombinedFramerate ||
                    (fpsMin == minCombinedFramerate && fpsMax > maxCombinedFramerate)
                        ) {
                    minCombinedFramerate = fpsMin;
                    maxCombinedFramerate = fpsMax;
                }
            }
        }

        // This branch runs when no range reaches 30 fps, and the widest span wins. Example: from
        // [15000,24000] (span 9000) and [10000,20000] (span 10000), the result is [10000,20000].
        if (minCombinedFramerate == -1) {
            int minCombinedDelta = -1;
            for (final int[] range : supportedFpsRanges) {
                final int fpsMin = range[0];
                final int fpsMax = range[1];

                final int delta = fpsMax - fpsMin;

                if (minCombinedDelta == -1 ||
                    delta > minCombinedDelta ||
                    (delta == minCombinedDelta && fpsMax > maxCombinedFramerate)
                        ) {
                    minCombinedDelta = delta;
                    minCombinedFramerate = fpsMin;
                    maxCombinedFramerate = fpsMax;
                }
            }
        }

        // An empty list leaves both values at -1 and returns [-1,-1]. setupCamera only calls this
        // method with a non-empty list.
        result = new int[]{minCombinedFramerate, maxCombinedFramerate};

        return result;
    }

    /**
     * Returns the display orientation for the current camera, taking the display rotation into account;
     * for front cameras the result is mirrored.
     */
    public int getDisplayOrientation(Activity act) {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // Reads the camera info straight from Camera instead of going through the provider.
        Camera.getCameraInfo(this.cameraId, camInfo);
        Display display = act.getWindowManager().getDefaultDisplay();
        int angle;
        switch (display.getRotation()) {
            case Surface.ROTATION_0: angle = 0; break;
            case Surface.ROTATION_90: angle = 90; break;
            case Surface.ROTATION_180: angle = 180; break;
            case Surface.ROTATION_270: angle = 270; break;
            default: angle = 0; break;
        }

        // For a front camera the sum is mirrored. Example: orientation 270 at rotation 0 gives
        // (360-270)%360 = 90. For a back camera with orientation 90 at rotation 90, the result is
        // (90-90+360)%360 = 0.
        if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            return (360 - (camInfo.orientation + angle) % 360) % 360;
        }else{  // back-facing
            return (camInfo.orientation - angle + 360) % 360;
        }
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Whether a flash can light a shot: the front camera lights it with the screen, a back camera
     * needs a torch mode.
     */
    public boolean canUseFlash() {
        if (isFrontCamera()) {
            return true;
        }
        // A back camera qualifies only when it is open and lists torch mode.
        if (camera == null) {
            return false;
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public Camera.Size getPreviewSize(){
        return this.previewSize;
    }

    /**
     * @return true if the current camera faces the front
     */
    public boolean isFrontCamera(){
        CameraProvider.CameraInfoHolder info = new CameraProvider.CameraInfoHolder();
        provider.readCameraInfo(cameraId, info); // camera id
        // The legacy backend reports every camera as facing back, so this is false under it.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void stop() {
        releaseCamera();
    }

    /**
     * An already open camera is not released here, unlike in restart.
     */
    public void start(int requestWidth, int reqeustHeight) {
        this.requestHeight = reqeustHeight;
        this.requestWidth = requestWidth;
        setupCamera(cameraId, requestWidth, reqeustHeight);
    }

    /**
     * Reopens the current camera with the requested size.
     */
    public void restart(int requestWidth, int requestHeight){
        this.requestWidth = requestWidth;
        this.requestHeight = requestHeight;
        if (camera != null) {
            releaseCamera();
        }
        setupCamera(cameraId, requestWidth,requestHeight);
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFlashMode(String flashMode) {
        // With no camera open the request is dropped before it is stored, so the next setup does
        // not apply it either.
        if(camera == null) {
            return;
        }
        // The mode is stored even when unsupported, so setupCamera tries it again on every later
        // open.
        this.flashMode = flashMode;
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if(flashModes != null && flashModes.contains(this.flashMode)) {
            parameters.setFlashMode(this.flashMode);
        }
        try {
            camera.setParameters(parameters);
        }catch (Exception e) {
            Log.e("CameraLoader", e.toString());
        }
    }

    public void switchCamera(int requestWidth, int requestHeight) {
        if(this.camera != null) {
            releaseCamera();
        }
        // Ids cycle in order. With two cameras, 0 becomes 1 and 1 becomes 0; with the legacy
        // backend's count of 1, the id stays 0.
        this.cameraId = (cameraId + 1) % provider.getCameraCount();
        this.setupCamera(this.cameraId, requestWidth,requestHeight);
    }
}
