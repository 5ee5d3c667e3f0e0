/*
 * Serves platforms without indexed camera access: it reports one camera if the device declares the
 * camera feature and none otherwise, always opens the default camera whatever index is asked for,
 * and fills fixed info.
 */
package camera.best.libkirakriacamera.capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraDriver implements CameraOrientation.CameraDriver
{
    private final Context context;

    public LegacyCameraDriver(Context context) {
        this.context = context;
    }

    private boolean hasCameraFeature() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public Camera openCamera(int id) {
        return Camera.open();
    }

    @Override
    public int getCameraCount() {
        return hasCameraFeature() ? 1 : 0;
    }

    /**
     * Fixed values: facing 0 is CAMERA_FACING_BACK, mounted at 90, so at rotation 0 the
     * back-camera formula yields 90.
     */
    @Override
    public void fillCameraInfo(int index, CameraOrientation.CameraInfoHolder info) {
        info.facing = 0;
        info.orientation = 90;
    }
}
