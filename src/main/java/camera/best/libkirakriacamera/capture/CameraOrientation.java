/*
 * Routes camera opening, counting and info lookups through one driver, chosen by platform level
 * when the object is built, so callers use one API on old and newer devices. It also combines the
 * display rotation with a camera's mounting angle, read from the driver into a small holder, to
 * get the rotation for the preview.
 */
package camera.best.libkirakriacamera.capture;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

public class CameraOrientation
{
    public interface CameraDriver
    {
        Camera openCamera(int id);

        int getCameraCount();

        void fillCameraInfo(int index, CameraInfoHolder info);
    }

    private final CameraDriver driver;

    public CameraOrientation(Context context)
    {
        // Devices at GINGERBREAD or later get the driver that addresses cameras by index; older
        // ones get the single-camera driver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            driver = new ModernCameraDriver(context);
        } else {
            driver = new LegacyCameraDriver(context);
        }
    }

    public int getDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // A rotation outside the four constants leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        CameraInfoHolder info = new CameraInfoHolder();
        fillCameraInfo(cameraId, info);

        // Front: angles add, e.g. mounting 270 at rotation 90 gives (270+90)%360 = 0. Back:
        // rotation is subtracted and +360 keeps it non-negative, e.g. mounting 90 at rotation 270
        // gives (90-270+360)%360 = 180.
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public void fillCameraInfo(int index, CameraInfoHolder info) {
        this.driver.fillCameraInfo(index, info);
    }

    public int getCameraCount() {
        return driver.getCameraCount();
    }

    public Camera openCamera(int pos) {
        return driver.openCamera(pos);
    }

    public static class CameraInfoHolder
    {
        public int facing;
        public int orientation;
    }
}
