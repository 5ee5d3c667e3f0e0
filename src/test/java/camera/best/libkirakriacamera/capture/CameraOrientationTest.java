/*
 * Registers a back camera mounted at 90 degrees and a front camera at 270, then turns the shadow
 * display through all four rotations and checks the display orientation for each camera. The
 * expected tables follow (90 - degrees + 360) % 360 for the back camera and (270 + degrees) % 360
 * for the front, with no extra mirroring step.
 */
package camera.best.libkirakriacamera.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraOrientationTest {

    /**
     * The id registered here is the one getDisplayOrientation is called with below.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void backSubtractsDisplayRotationAndFrontAddsItWithoutMirroring() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraOrientation orientation = new CameraOrientation(activity);
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // At rotation 180: the back camera gives 90 - 180 = -90, plus 360 is 270, and the front
        // gives 270 + 180 = 450, mod 360 is 90.
        int[] back = {90, 0, 270, 180};
        int[] front = {270, 0, 90, 180};
        for (int i = 0; i < rotations.length; i++) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals("back, rotation " + i, back[i], orientation.getDisplayOrientation(activity, 0));
            assertEquals("front, rotation " + i, front[i], orientation.getDisplayOrientation(activity, 1));
        }
    }
}
