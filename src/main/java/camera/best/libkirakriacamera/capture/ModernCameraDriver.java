/*
 * Maps each driver call straight onto the indexed Camera API calls available from GINGERBREAD:
 * open by index, the system's camera count, and the facing and mounting angle copied out of
 * CameraInfo into the shared holder.
 */
package camera.best.libkirakriacamera.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ModernCameraDriver implements CameraOrientation.CameraDriver
{
    private final Context context;

    public ModernCameraDriver(Context context) {
        this.context = context;
    }

    @Override
    public Camera openCamera(int driver) {
        return Camera.open(driver);
    }

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Only facing and orientation are copied; the holder has no other fields.
     */
    @Override
    public void fillCameraInfo(int index, CameraOrientation.CameraInfoHolder info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }
}
