/*
 * Backend for SDK 9 and later that maps each CameraBackend call directly onto the id-based
 * android.hardware.Camera methods.
 */
package camera.best.libfacestickercamera.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;

@TargetApi(9)
public class ModernCameraBackend implements CameraProvider.CameraBackend {
    private final Context context;
    public ModernCameraBackend(Context ctx){
        this.context = ctx;
    }

    @Override
    public Camera open(int id) {
        return Camera.open(id);
    }

    @Override
    public int getCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public void readInfo(int id, CameraProvider.CameraInfoHolder result) {
        // A fresh CameraInfo is used on each call, and only facing and orientation are copied into
        // the caller's holder.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        result.facing = info.facing;
        result.orientation = info.orientation;
    }
}
