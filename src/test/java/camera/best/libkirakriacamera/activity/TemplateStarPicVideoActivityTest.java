/*
 * Drives the star screen in three tests on a generated 200 x 300 still with three white dots,
 * reading and checking its private state by reflection. The first test polls the star renderer as
 * the slider moves, picks a filter, then saves a photo and follows the intent through to the share
 * screen and its send intent. The other two install the host codec and muxer shadows and pump GL
 * frames and the main looper from the test thread, one until a video share screen opens, the other
 * until a held shutter finishes recording. Each test ends through tearDown, which destroys the
 * activity and clears the static capture flag.
 */
package camera.best.libkirakriacamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.config.CameraSettings;
import camera.best.libkirakriacamera.filter.highlight.HighlightRenderer;
import camera.best.libkirakriacamera.gpu.GpuCameraView;
import camera.best.libkirakriacamera.image.ImageState;
import camera.best.libkirakriacamera.view.StarSwitchView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

import org.dobest.sysutillib.cache.IconCache;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.kirakriarecord.activity.StarLighPicVideoActivity;
import org.ixvoro.kirakriarecord.activity.StarLightShareActivity;
import launcher.HostCodec;
import launcher.HostMuxer;
import mediastore.MediaStoreProvider;

import org.ixvoro.slideshow.activity.ShareActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A generated still through the star screen: the stars come from its bright points and follow the
 * slider, the chosen filter follows the stars in the chain that draws the saved frame, and the
 * share screen opens with the frame once it is saved, or with the 4 s clip recorded of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateStarPicVideoActivityTest {

    /**
     * The still's size; the GL surface is given the same size, so the saved photo, kept bitmap and
     * shown bitmap are all checked against W and H.
     */
    private static final int W = 200;
    private static final int H = 300;
    /** Three white dots on grey, on the sampling grid (steps of 200/35 = 5 and 300/35 = 8). */
    private static final int[][] DOTS = {{50, 80}, {100, 160}, {150, 240}};

    /**
     * Kept in a field so tearDown can end the activity's lifecycle whichever test built it.
     */
    private ActivityController<StarLighPicVideoActivity> controller;

    @After
    public void tearDown() {
        // Null when a test failed before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The flag is static, so without this reset a value set by the photo test would carry into
        // the next test.
        TemplateStarPicVideoActivity.captureRequested = false;
    }

    private static Bitmap still() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // A dark grey ground, so only the white squares count as bright points.
        bitmap.eraseColor(Color.rgb(40, 40, 40));
        for (int[] dot : DOTS) {
            // Each dot is a 9 x 9 white square, from 4 pixels before the centre to 4 after,
            // inclusive; all lie well inside the 200 x 300 bitmap.
            for (int y = dot[1] - 4; y <= dot[1] + 4; y++) {
                for (int x = dot[0] - 4; x <= dot[0] + 4; x++) {
                    bitmap.setPixel(x, y, Color.WHITE);
                }
            }
        }
        return bitmap;
    }

    /** The screen on a still picture, its GL view told its surface, with the host's codecs. */
    private StarLighPicVideoActivity openOnStill() throws Exception {
        // Installed before the activity is built, so the screen is set up with the host's codecs
        // already in place.
        HostCodec.install();
        // Set before setup, since the screen reads the picture when it is created.
        ImageState.resultBitmap = still();
        controller = Robolectric.buildActivity(StarLighPicVideoActivity.class).setup();
        StarLighPicVideoActivity screen = controller.get();
        GpuCameraView view = (GpuCameraView) field(screen, TemplateStarPicVideoActivity.class, "cameraRenderer");
        // Stands in for the GL thread: the surface is created and sized to the image before any
        // frame is drawn.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, W, H);
        return screen;
    }

    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by that exact class, so the owner is given
        // explicitly when the field lives on the activity's superclass rather than on the class of
        // the instance.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static int stars(HighlightRenderer renderer) throws Exception {
        int total = 0;
        // The renderer keeps its stars as counts in an int array; their sum is the number of stars
        // laid out.
        for (int count : (int[]) field(renderer, HighlightRenderer.class, "counts")) {
            total += count;
        }
        return total;
    }

    /** Waits for the screen's render loop to lay out the given number of stars. */
    private static HighlightRenderer awaitStars(StarLighPicVideoActivity screen, int expected) throws Exception {
        // The render loop lays out stars on its own thread, so the count is polled every 20 ms for
        // up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Read again on each pass, as the field is null until the renderer exists.
            HighlightRenderer renderer = (HighlightRenderer) field(screen, TemplateStarPicVideoActivity.class, "highlightRenderer");
            if (renderer != null && stars(renderer) == expected) {
                return renderer;
            }
            // Once the deadline passes this fails, with the last count seen as the message.
            assertTrue("stars: " + (renderer == null ? "none" : stars(renderer)), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void starsAndTheChosenFilterDrawTheSavedFrameAndTheResultScreenOpens() throws Exception {
        ImageState.resultBitmap = still();
        controller = Robolectric.buildActivity(StarLighPicVideoActivity.class).setup();
        StarLighPicVideoActivity screen = controller.get();
        // Setup reads the image's width from the still.
        assertEquals(W, ImageState.width);

        // one star per white dot at the default amount; none once the slider is at its end
        HighlightRenderer renderer = awaitStars(screen, DOTS.length);
        StarSwitchView slider = screen.findViewById(R.id.starswitchview_id);
        slider.setDefaultProgress(1.0F);
        awaitStars(screen, 0);
        slider.setDefaultProgress(0.5F);
        awaitStars(screen, DOTS.length);

        // a filter from the filter bar follows the stars in the chain
        screen.findViewById(R.id.img_filter).performClick();
        // The filter bar is the toolbar's first child, and the list is the bar's first child.
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbar)).getChildAt(0);
        AdapterView<?> list = (AdapterView<?>) bar.getChildAt(0);
        // Position 2 in the list is expected to select the Taylor filter.
        list.performItemClick(null, 2, 0);
        assertEquals(GPUFilterType.TAYLOR, CameraSettings.getFilterType());
        assertEquals("Taylor", screen.filterName);

        // the GL thread's part, which the host leaves to the test: a surface the image's size
        GpuCameraView view = (GpuCameraView) field(screen, TemplateStarPicVideoActivity.class, "cameraRenderer");
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, W, H);
        // One frame drawn before saving, with no capture requested yet.
        view.onDrawFrame(null);

        screen.findViewById(R.id.img_save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.preview_photo_bt).performClick();
        // The photo button of the save dialog sets the static flag; the frame drawn next is the
        // one read back.
        assertTrue(TemplateStarPicVideoActivity.captureRequested);
        view.onDrawFrame(null);

        // Walks from the view's filter to its FilterGroup chain and then to that group's list of
        // filters.
        List<?> chain = (List<?>) field(field(field(view, GpuCameraView.class, "filter"), FilterGroup.class, "chain"),
                GPUImageFilterGroup.class, "filters");
        // Two entries: the star renderer first, then the chosen filter's group.
        assertEquals(2, chain.size());
        assertSame(renderer, chain.get(0));
        List<?> look = (List<?>) field(field(chain.get(1), FilterGroup.class, "chain"), GPUImageFilterGroup.class, "filters");
        // The Taylor look's own chain begins with a saturation of 1.15 and then an RGB filter
        // whose blue is 0.94.
        assertEquals(1.15f, (Float) field(look.get(0), GPUImageSaturationFilter.class, "saturation"), 0f);
        assertEquals(0.94f, (Float) field(look.get(1), GPUImageRGBFilter.class, "blue"), 0f);

        Intent next = null;
        long end = System.currentTimeMillis() + 5000;
        // Each pass runs the main looper's posted tasks, then checks for a started activity, for
        // up to 5 s.
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull("no result screen", next);
        assertEquals(StarLightShareActivity.class.getName(), next.getComponent().getClassName());
        // 1.7777778 is 16 / 9 as a float, not the still's own 200 / 300 shape.
        assertEquals(1.7777778f, next.getFloatExtra("pic_ratio", 0f), 0f);

        // the frame read back is the picture saved to DCIM and kept for the share screen
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        // Exactly one file in DCIM: the save wrote a single picture.
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(W, photo.getWidth());
        assertEquals(H, photo.getHeight());
        // The frame kept under this cache key is what the share screen is expected to show.
        Bitmap kept = IconCache.getBitmap(screen, "camera_ori_img");
        assertEquals(W, kept.getWidth());
        assertEquals(W, ImageState.sourceBitmap.getWidth());

        // the share screen shows the kept frame
        StarLightShareActivity share = Robolectric.buildActivity(StarLightShareActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(W, shown.getWidth());
        assertEquals(H, shown.getHeight());

        // the plain Share button hands the picture to any app
        share.findViewById(R.id.mImgShareNormal).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // No package on the send intent, so it is not tied to one app.
        assertNull(sent.getPackage());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(shadows = {HostCodec.class, HostCodec.Egl.class, HostCodec.Presentation.class, HostMuxer.class})
    public void theStarsSavedAsAVideoGiveAFourSecondClipToTheShareScreen() throws Exception {
        StarLighPicVideoActivity screen = openOnStill();
        GpuCameraView view = (GpuCameraView) field(screen, TemplateStarPicVideoActivity.class, "cameraRenderer");

        screen.findViewById(R.id.img_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.preview_video_bt).performClick();
        // the GL thread's part: a frame each 40 ms until the result screen opens
        Intent next = null;
        // Every 40 ms for up to 8 s, a frame is drawn, the main looper is run, and the test checks
        // whether an activity has started.
        for (long end = System.currentTimeMillis() + 8000; next == null && System.currentTimeMillis() < end; Thread.sleep(40)) {
            view.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
        }
        // A video save opens the slideshow share screen, not the star share screen opened for
        // photos.
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        // the clip, as the scanner reads it, lasts the four seconds recorded (from its first frame)
        assertEquals(4000, MediaStoreProvider.describe(new File(next.getStringExtra("uri"))).getAsLong("duration"), 500);
    }

    @Test
    @Config(shadows = {HostCodec.class, HostCodec.Egl.class, HostCodec.Presentation.class, HostMuxer.class})
    public void holdingTheShutterRecordsAClipThatIsNotDiscardedAsTooShort() throws Exception {
        StarLighPicVideoActivity screen = openOnStill();
        GpuCameraView view = (GpuCameraView) field(screen, TemplateStarPicVideoActivity.class, "cameraRenderer");

        // the finger stays down: after 800 ms recording starts, and the 4 s timer ends the press
        screen.findViewById(R.id.mCapture).dispatchTouchEvent(
                MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        String tooShort = "Recording time is too short!";
        boolean done = false;
        for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; Thread.sleep(40)) {
            view.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
            // Finished either when the too-short toast appears or when the clip counts as long
            // enough and recording has stopped.
            done = tooShort.equals(ShadowToast.getTextOfLatestToast())
                    || ((Boolean) field(screen, TemplateStarPicVideoActivity.class, "recordLongEnough")
                    && !(Boolean) field(screen, TemplateStarPicVideoActivity.class, "isRecording"));
        }
        // Fails if the 10 s deadline passed first.
        assertTrue(done);
        // The loop may have ended on the toast, so this rules that case out.
        assertNotEquals(tooShort, ShadowToast.getTextOfLatestToast());
        assertTrue((Boolean) field(screen, TemplateStarPicVideoActivity.class, "recordLongEnough"));
    }
}
