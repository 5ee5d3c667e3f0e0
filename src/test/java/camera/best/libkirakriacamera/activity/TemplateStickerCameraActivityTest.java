/*
 * Starts the camera activity under Robolectric on a shadow back camera and checks several things:
 * the sizes its session picks, the orientation a session without a view takes, the buttons of the
 * photo preview, and the path from one preview frame to the started photo target. backCamera has
 * to run before the activity is built, because it registers the camera info and writes the size
 * lists the session then chooses from. session and field reach private members by reflection.
 * Static state that outlives a test (the capture flag, the grid setting and the registered camera
 * info) is put back in tearDown.
 */
package camera.best.libkirakriacamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.capture.CameraOrientation;
import camera.best.libkirakriacamera.capture.CameraSession;
import camera.best.libkirakriacamera.config.CameraSettings;
import camera.best.libkirakriacamera.filter.highlight.HighlightRenderer;
import camera.best.libkirakriacamera.gpu.GpuCameraView;
import camera.best.libkirakriacamera.image.ImageState;

import org.dobest.sysutillib.cache.IconCache;
import org.ixvoro.kirakriarecord.activity.StarLightPreviewActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The StarLight camera on the host's camera: the preview and picture sizes it picks, the stars
 * of a camera frame, and a shutter tap that keeps the drawn frame and opens the photo target.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TemplateStickerCameraActivityTest {

    /**
     * A minimal concrete subclass that names two local activities as photo target and share
     * screen, so the intent started on capture can be matched by class name.
     */
    public static class Camera1 extends TemplateStickerCameraActivity {
        @Override
        public Class getPhotoTargetClass() {
            return PhotoTarget.class;
        }

        @Override
        public Class getPhotoShareClass() {
            return PhotoShare.class;
        }
    }

    public static class PhotoTarget extends Activity {
    }

    public static class PhotoShare extends Activity {
    }

    /**
     * Set only by tests that build the camera activity. JUnit makes a new instance per test, so it
     * stays null in the others, which tearDown checks.
     */
    private ActivityController<Camera1> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the built activity's lifecycle before the shared camera info is cleared below.
            controller.pause().stop().destroy();
        }
        // These statics keep their values across tests in one process, so they return to no
        // registered cameras, no pending capture and a hidden grid.
        ShadowCamera.clearCameraInfo();
        TemplateStarPicVideoActivity.captureRequested = false;
        CameraSettings.setGridVisible(false);
    }

    /** A back camera turned 90 degrees, with focus modes and the given size lists. */
    private static void backCamera(String previewSizes, String pictureSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The camera is opened only to reach its shadow parameters, and is released at the end so
        // the activity under test can open camera 0 itself.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // With null, the shadow's built-in size lists stay as they are. Otherwise each key takes a
        // comma-separated WxH list such as "1920x1080,1280x720".
        if (previewSizes != null) {
            parameters.set("preview-size-values", previewSizes);
            parameters.set("picture-size-values", pictureSizes);
        }
        camera.release();
    }

    private static CameraSession session(Camera1 screen) throws Exception {
        // The session is private to the activity, so it is read from the field declared on
        // TemplateStickerCameraActivity, not on Camera1.
        Field field = TemplateStickerCameraActivity.class.getDeclaredField("cameraSession");
        field.setAccessible(true);
        return (CameraSession) field.get(screen);
    }

    /**
     * owner must be the class that declares the field, since getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void wideSizesAreTakenWhenTheCameraHasThem() throws Exception {
        backCamera("1920x1080,1280x720,640x480", "4000x2250,1920x1080,1600x1200");
        controller = Robolectric.buildActivity(Camera1.class).setup();
        CameraSession session = session(controller.get());
        // the widest preview up to 1280 that fits the 1080x1920 screen, the smallest picture
        // from 300 wide, both 16:9
        assertEquals(1280, session.previewWidth);
        assertEquals(720, session.previewHeight);
        Camera.Size picture = session.camera.getParameters().getPictureSize();
        assertEquals(1920, picture.width);
        assertEquals(1080, picture.height);
        // The grid stays hidden when 16:9 sizes are found, unlike the 4:3 fallback in the next
        // test.
        assertFalse(CameraSettings.isGridVisible());
    }

    @Test
    public void withoutWideSizesTheCameraFallsBackToFourThirdsAndShowsTheGrid() throws Exception {
        // Robolectric's camera: previews 320x240 and 640x480, pictures 320x240, 640x480, 800x600
        backCamera(null, null);
        controller = Robolectric.buildActivity(Camera1.class).setup();
        CameraSession session = session(controller.get());
        // With no 16:9 preview the session takes the 4:3 640x480. It also takes 320x240 as the
        // picture, the smallest 4:3 entry of the default list.
        assertEquals(640, session.previewWidth);
        assertEquals(480, session.previewHeight);
        assertEquals(320, session.camera.getParameters().getPictureSize().width);
        assertTrue(CameraSettings.isGridVisible());
    }

    @Test
    public void aSessionWithoutAViewStillTakesTheCamerasOrientation() {
        backCamera(null, null);
        // Any started activity serves as the context here, and the null third argument leaves the
        // session without a view.
        Activity activity = Robolectric.buildActivity(PhotoTarget.class).setup().get();
        CameraSession session = new CameraSession(activity, new CameraOrientation(activity), null);
        session.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        // 1080x1920 describes an upright surface, so the display orientation comes from the
        // camera's 90 degrees with no display rotation added.
        session.startPreview(1080, 1920);
        assertNotNull(session.camera);
        // the back camera turned 90 degrees, on an upright screen
        assertEquals(90, session.displayOrientation);
        session.release();
    }

    @Test
    public void thePhotoPreviewOffersSaveAndShareButNoEdit() {
        // The preview is given a 90x160 bitmap through the shared ImageState field before the
        // activity starts.
        ImageState.sourceBitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        StarLightPreviewActivity preview = Robolectric.buildActivity(StarLightPreviewActivity.class).setup().get();
        assertFalse(preview.findViewById(R.id.img_editor).isShown());
        assertTrue(preview.findViewById(R.id.img_save).isShown());
        assertTrue(preview.findViewById(R.id.ly_share).isShown());
    }

    @Test
    public void aFrameGetsItsStarsAndTheShutterKeepsTheDrawnFrameForThePhotoTarget() throws Exception {
        backCamera(null, null);
        controller = Robolectric.buildActivity(Camera1.class).setup();
        Camera1 screen = controller.get();
        CameraSession session = session(screen);

        // a dark 640x480 NV21 frame (chroma pairs V, U) with three bright squares on the sampling
        // grid, in a red (V 200, U 100), a blue (V 100, U 200) and a yellow (V 150, U 40) band
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The first 640*480 bytes are the Y plane, all a dark 30. The remaining 153600 bytes are
        // the interleaved chroma rows.
        Arrays.fill(frame, 0, 640 * 480, (byte) 30);
        int[][] bands = {{200, 100}, {100, 200}, {150, 40}};
        for (int i = 640 * 480; i < frame.length; i += 2) {
            // Each chroma row is 640 bytes, holding 320 V,U pairs for 640 pixels, so the offset
            // within the row equals the pixel column. Dividing by 214 gives band 0 for columns
            // 0-213, 1 for 214-427 and 2 for 428-639.
            int[] band = bands[(i - 640 * 480) % 640 / 214];
            frame[i] = (byte) band[0];
            frame[i + 1] = (byte) band[1];
        }
        // Draws three 9x9 squares of luma 250 centred at (180,195), (360,195) and (540,195). The
        // 180*k shift puts each square in the next band, since 180/214 is 0, 360/214 is 1 and
        // 540/214 is 2.
        for (int y = 191; y <= 199; y++) {
            for (int x = 176; x <= 184; x++) {
                for (int k = 0; k < 3; k++) {
                    frame[y * 640 + x + 180 * k] = (byte) 250;
                }
            }
        }
        // Delivers the frame to the activity's preview callback as if the camera had produced it.
        shadowOf(session.camera).invokePreviewCallback(frame);
        HighlightRenderer renderer = (HighlightRenderer) field(screen, TemplateStickerCameraActivity.class, "highlightRenderer");
        long end = System.currentTimeMillis() + 5000;
        int stars = 0;
        // The counts may fill in after the callback returns, so they are polled every 20 ms for up
        // to five seconds until any star is counted.
        while (stars == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            stars = 0;
            for (int count : (int[]) field(renderer, HighlightRenderer.class, "counts")) {
                stars += count;
            }
        }
        assertEquals(3, stars);
        // each light gets the sprite of its colour: red, blue, yellow
        int[] counts = (int[]) field(renderer, HighlightRenderer.class, "counts");
        assertEquals(1, counts[2]);
        assertEquals(1, counts[4]);
        assertEquals(1, counts[1]);

        // the GL thread's part, which the host leaves to the test
        GpuCameraView view = (GpuCameraView) field(screen, TemplateStickerCameraActivity.class, "cameraView");
        // Calls the renderer callbacks by hand with null GL objects. The 1080x1920 surface is the
        // size the captured photo is expected to have below.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 1920);
        view.onDrawFrame(null);
        assertTrue(shadowOf(session.camera).isPreviewing());

        // The tap only raises the capture flag, and the following onDrawFrame is what turns it
        // into the picture in this test.
        screen.findViewById(R.id.mCapture).performClick();
        assertTrue(TemplateStarPicVideoActivity.captureRequested);
        view.onDrawFrame(null);
        // Lets the work posted to the main looper run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PhotoTarget.class.getName(), next.getComponent().getClassName());
        assertEquals(PhotoShare.class.getName(), next.getStringExtra("ShareActivity"));
        // pic_ratio is the surface height over its width: 1920/1080 is about 1.778.
        assertEquals(1920f / 1080f, next.getFloatExtra("pic_ratio", 0f), 0.001f);
        assertEquals(1080, ImageState.sourceBitmap.getWidth());
        // The same 1080x1920 frame is also stored in IconCache under camera_ori_img.
        assertEquals(1920, IconCache.getBitmap(screen, "camera_ori_img").getHeight());
    }
}
