/*
 * Routes camera access to one of two backends, chosen once by SDK level, and exposes open, count
 * and info reads through it. Info is written into a CameraInfoHolder supplied by the caller, and
 * getDisplayOrientation uses such a holder to combine the sensor orientation with the display
 * rotation.
 */
package camera.best.libfacestickercamera.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class CameraProvider {

    /**
     * A mutable result holder: readInfo fills its facing and orientation in place.
     */
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

    public interface CameraBackend {
        public Camera open(int id);
        public int getCount();
        public void readInfo(int id, CameraInfoHolder result);
    }

    private final CameraBackend backend;

    public CameraProvider(Context context) {
        // SDK 9 added id-based Camera.open and CameraInfo, so older devices get the legacy
        // backend.
        if (Build.VERSION.SDK_INT >= 9) {
            backend = new ModernCameraBackend(context);
        } else {
            backend = new LegacyCameraBackend(context);
        }
    }

    /**
     * Camera has got a concept of "orientation" which consists in number of degree it must be rotated
     * to be in the same orientation as the display. This combines it with the current display rotation.
     */
    public int getDisplayOrientation(Activity act, int cameraId) {
        Display display = act.getWindowManager().getDefaultDisplay();
        int angle;
        switch (display.getRotation()) {
            case Surface.ROTATION_0: angle = 0; break;
            case Surface.ROTATION_90: angle = 90; break;
            case Surface.ROTATION_180: angle = 180; break;
            case Surface.ROTATION_270: angle = 270; break;
            default: angle = 0; break;
        }
        CameraInfoHolder info = new CameraInfoHolder();
        this.readCameraInfo(cameraId, info); // camera id

        // Example: a front camera with orientation 270 at display rotation 90 gives (270+90)%360 =
        // 0. A back camera with orientation 90 at rotation 270 gives (90-270+360)%360 = 180.
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            return (info.orientation + angle) % 360;
        }else{  // back-facing
            return (info.orientation - angle + 360) % 360;
        }
    }

    public void readCameraInfo(int id, CameraInfoHolder result) {
        backend.readInfo(id, result);
    }

    public int getCameraCount() {
        return backend.getCount();
    }

    public Camera openCamera(int id) {
        return backend.open(id);
    }
}
