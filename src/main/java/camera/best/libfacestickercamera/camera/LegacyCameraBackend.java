/*
 * Backend for SDK levels below 9. It opens the default camera whatever id is asked for, and
 * reports one camera only when the device declares the camera feature.
 */
package camera.best.libfacestickercamera.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class LegacyCameraBackend implements CameraProvider.CameraBackend {
    private final Context ctx;

    public LegacyCameraBackend(Context ctx){
        this.ctx = ctx;
    }

    private boolean hasCameraFeature() {
        return ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Camera open(int id) {
        return Camera.open();
    }

    @Override
    public int getCount() {
        return hasCameraFeature() ? 1 : 0;
    }

    @Override
    public void readInfo(int id, CameraProvider.CameraInfoHolder result) {
        // Fixed values: this backend reports every camera as back-facing with orientation 90.
        result.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        result.orientation = 90;
    }
}
