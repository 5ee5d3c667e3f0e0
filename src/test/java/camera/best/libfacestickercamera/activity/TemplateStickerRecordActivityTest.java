/*
 * Drives the record camera screens under Robolectric on a 360x640 dp xxhdpi screen with two
 * registered cameras. Most tests use Recorder, a subclass whose home, edit, share, result, preview
 * and gallery screens are all the empty Target activity, and read private state through
 * reflection. The app's MvpRecordActivity is built directly to check the intents it starts. Timers
 * that the activity measures on the wall clock are waited out with Thread.sleep, while posted work
 * runs by idling the paused main looper. CameraSettings is static and survives between tests, so
 * setUp clears the countdown, music and filter before each one.
 */
package camera.best.libfacestickercamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.config.CameraSettings;
import camera.best.libfacestickercamera.render.ImageRenderer;
import camera.best.libfacestickercamera.widget.CustomChronometer;

import com.valvatec.dialog.PreferenceHelper;

import launcher.HostCodec;
import launcher.HostMuxer;
import mediastore.MediaStoreProvider;

import org.ixvoro.slideshow.activity.PreviewActivity;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.videoeffect.encodedetail.MvpRecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

/**
 * The record camera on the host's camera: the shot countdown, the recording timer and its
 * two-second minimum, and the music chosen for the clip; the app's record camera: the screens its
 * clip (as long as recorded), its album and its photo open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TemplateStickerRecordActivityTest {

    /**
     * Points every screen the record activity can open at Target, so started intents resolve to an
     * activity that does nothing; onProgress is emptied as well.
     */
    public static class Recorder extends TemplateStickerRecordActivity {
        @Override
        protected Class<? extends Activity> getHomeClass() {
            return Target.class;
        }

        @Override
        public Class getEditClass() {
            return Target.class;
        }

        @Override
        public Class getShareClass() {
            return Target.class;
        }

        @Override
        public Class getResultClass() {
            return Target.class;
        }

        @Override
        public Class getPreviewClass() {
            return Target.class;
        }

        @Override
        public Class getGalleryClass() {
            return Target.class;
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    /**
     * An empty activity that intents can resolve to without running any screen logic.
     */
    public static class Target extends Activity {
    }

    /**
     * Each is built per test and torn down in tearDown; a test sets whichever one it uses.
     */
    private ActivityController<Recorder> controller;
    private ActivityController<MvpRecordActivity> app;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // Reports OpenGL ES 2.0 to the activity manager, with the major version in the upper 16
        // bits.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // Camera 0 faces back turned 90 degrees and camera 1 faces front at 270; the focus test
        // relies on the back camera's 90.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Reset for each test because these settings persist across activity instances, as the
        // music test shows.
        CameraSettings.setCountdownSeconds(0);
        CameraSettings.setMusicPath(null);
        CameraSettings.setMusicTitle(null);
        CameraSettings.setFilterType(null);
    }

    @After
    public void tearDown() {
        // The activities are destroyed first, then the camera infos are cleared and the static
        // mirrorPreview flag is reset, so the next test starts from false.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (app != null) {
            app.pause().stop().destroy();
        }
        ShadowCamera.clearCameraInfo();
        TemplateStickerRecordActivity.mirrorPreview = false;
    }

    private static Object field(Object target, String name) throws Exception {
        // The field is declared on TemplateStickerRecordActivity, so target must be an instance of
        // it, as Recorder and MvpRecordActivity are here.
        Field field = TemplateStickerRecordActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then; it
        // does not move the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theCountdownButtonStepsThroughItsTimesAndTheCountdownEndsInAShot() throws Exception {
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        View countdown = screen.findViewById(R.id.ly_countdown);
        // Each click steps the stored countdown: 3 after one click, 7 after three, back to 0 after
        // four, and 3 again after five.
        countdown.performClick();
        assertEquals(3, CameraSettings.getCountdownSeconds());
        countdown.performClick();
        countdown.performClick();
        assertEquals(7, CameraSettings.getCountdownSeconds());
        countdown.performClick();
        assertEquals(0, CameraSettings.getCountdownSeconds());
        countdown.performClick();
        // The activity's own countdownSeconds field follows the stored setting.
        assertEquals(3, screen.countdownSeconds);

        assertFalse(TemplateStickerRecordActivity.mirrorPreview);
        screen.startCountdown();
        // Three one-second ticks plus 100 ms of slack.
        idle(3100);
        // the last second was shown
        assertEquals("1", ((TextView) screen.findViewById(R.id.show_message)).getText().toString());
        // the flash has shown and the next drawn frame is taken as the photo
        assertTrue(TemplateStickerRecordActivity.mirrorPreview);
    }

    @Test
    public void aRecordingRunsTheTimerAndCannotStopBeforeTwoSeconds() throws Exception {
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        CustomChronometer chronometer = screen.findViewById(R.id.chronometer);

        // The first toggle starts a recording; pendingStop stays true for as long as it runs.
        screen.toggleRecording(false, false);
        idle(10);
        assertTrue(screen.pendingStop);
        assertNotNull(screen.videoFile);
        assertTrue(screen.videoFile.getPath().endsWith(".mp4"));
        assertEquals(View.VISIBLE, chronometer.getVisibility());
        // Switching cameras is disabled while recording.
        assertFalse(screen.findViewById(R.id.ly_switch).isEnabled());

        // A second toggle inside two seconds shows the warning toast and leaves the recording
        // running.
        screen.toggleRecording(false, false);
        idle(10);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.record_time_warning),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.pendingStop);

        // the two seconds are counted on the wall clock
        Thread.sleep(2000);
        screen.toggleRecording(false, false);
        idle(10);
        // Past two seconds the toggle stops the recording: the timer hides and camera switching is
        // enabled again.
        assertFalse(screen.pendingStop);
        assertEquals(View.INVISIBLE, chronometer.getVisibility());
        assertTrue(screen.findViewById(R.id.ly_switch).isEnabled());
    }

    @Test
    public void aRecordingStopsAtTheMaximumLength() throws Exception {
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        CustomChronometer chronometer = screen.findViewById(R.id.chronometer);

        // Taken just before the start, so length covers the whole recording.
        long start = System.currentTimeMillis();
        screen.toggleRecording(false, false);
        idle(10);
        assertTrue(screen.isRecording);
        assertFalse(screen.findViewById(R.id.ly_switch).isEnabled());

        // the ring counts 10 s on the wall clock; just before them the clip still records
        Thread.sleep(9000);
        idle(10);
        assertTrue(screen.pendingStop);
        // Polls every 50 ms until the recording stops itself, giving up at 15 s so that a missed
        // stop fails an assertion instead of hanging.
        while (screen.pendingStop && System.currentTimeMillis() - start < 15000) {
            Thread.sleep(50);
        }
        long length = System.currentTimeMillis() - start;
        idle(10);
        assertFalse(screen.pendingStop);
        // Allows up to 2 s past the 10 s ring for the stop to land and for the 50 ms polling step.
        assertTrue("stopped after " + length + " ms", length >= 10000 && length < 12000);
        assertEquals(View.INVISIBLE, chronometer.getVisibility());
        assertTrue(screen.findViewById(R.id.ly_switch).isEnabled());
    }

    @Test
    public void musicFromTheLibraryIsKeptForTheNextScreenAndRecordedWith() throws Exception {
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        Intent result = new Intent()
                .putExtra("musicTitle", "Song")
                .putExtra("filePath", "/sdcard/song.mp3")
                .putExtra("startTime", 2000)
                .putExtra("endTime", 9000);
        // Request code 2 carries a title, a path and a 2000 to 9000 ms range, and each of these
        // lands in CameraSettings.
        screen.onActivityResult(2, Activity.RESULT_OK, result);
        assertEquals("Song", CameraSettings.getInstance().musicName);
        assertEquals("/sdcard/song.mp3", CameraSettings.getInstance().musicPath);
        assertEquals(2000, CameraSettings.getInstance().musicStartMs);
        assertEquals(9000, CameraSettings.getInstance().musicEndMs);
        controller.pause().stop().destroy();

        // A new instance must copy the music from CameraSettings into its private audioPath,
        // audioStartMs and audioEndMs fields.
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder again = controller.get();
        assertEquals("/sdcard/song.mp3", field(again, "audioPath"));
        assertEquals(2000, field(again, "audioStartMs"));
        assertEquals(9000, field(again, "audioEndMs"));
    }

    /** The host's AAC encoder, which passes the samples through (the host's muxer writes them as PCM). */
    public static void passThroughEncoders() {
        String aac = MediaFormat.MIMETYPE_AUDIO_AAC;
        // Uses 16384-byte buffers, and the codec copies input to output unchanged.
        ShadowMediaCodec.addEncoder(aac, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // Lists the encoder with a 44100 Hz mono AAC format, so a codec list lookup for AAC
        // encoding finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(aac).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(aac, 44100, 1)).build()).build());
    }

    @Test
    @Config(shadows = {HostCodec.class, HostCodec.Egl.class, HostCodec.Presentation.class, HostMuxer.class})
    public void theAppsFinishedRecordingOpensItsPreviewWithTheClip() throws Exception {
        HostCodec.install();
        app = Robolectric.buildActivity(MvpRecordActivity.class).setup();
        MvpRecordActivity screen = app.get();
        // the GL thread's part, which the host leaves to the test: a frame each 40 ms while recording
        ImageRenderer renderer = (ImageRenderer) field(screen, "imageRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 360, 640);
        screen.toggleRecording(false, false);
        idle(10);
        // Draws frames for two seconds on the wall clock, so the clip's length comes from real
        // elapsed time.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            renderer.onDrawFrame(null);
        }
        screen.toggleRecording(false, false);
        idle(10);
        // Stopping starts PreviewActivity with the clip path as videopath and the share screen's
        // class name as an extra.
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(screen.videoFile.getPath(), preview.getStringExtra("videopath"));
        assertEquals(ShareActivity.class.getName(), preview.getStringExtra("ShareVideoActivity"));
        // The recorder finishes itself once the preview has started.
        assertTrue(screen.isFinishing());
        // the clip, as the scanner reads it, lasts the two seconds recorded
        assertEquals(2000, MediaStoreProvider.describe(screen.videoFile).getAsLong("duration"), 300);
    }

    @Test
    public void theAppsAlbumOpensThePhotoSelectorWithThePreviewAndShareScreens() throws Exception {
        app = Robolectric.buildActivity(MvpRecordActivity.class).setup();
        MvpRecordActivity screen = app.get();
        // The album button starts the photo selector, passing the preview and share activities as
        // class-name extras.
        screen.findViewById(R.id.camera_select_photo).performClick();
        Intent album = shadowOf(screen).getNextStartedActivity();
        assertEquals(TemplateStickerCameraPhotoSelectorActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(PreviewActivity.class.getName(), album.getStringExtra("PreviewActivity"));
        assertEquals(ShareActivity.class.getName(), album.getStringExtra("ShareActivity"));
    }

    @Test
    public void theTimeStampSettingReachesThePhotoPreviewWhichOffersNoEdit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so it must read them at creation and forward them
        // as time_state and time_format.
        PreferenceHelper.setPreference(context, "setting", "time_stamp", "open");
        PreferenceHelper.setPreference(context, "setting", "time_format", "2");
        app = Robolectric.buildActivity(MvpRecordActivity.class).setup();
        MvpRecordActivity screen = app.get();
        // the photo is saved: the step that opens its preview
        ((Handler) field(screen, "messageHandler")).sendEmptyMessage(25186);
        // idle(0) runs the posted message without moving the clock.
        idle(0);
        Intent photo = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("open", photo.getStringExtra("time_state"));
        assertEquals("2", photo.getStringExtra("time_format"));
        // Building the preview from that same intent checks that this path shows save without the
        // editor.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, photo).setup().get();
        assertFalse(preview.findViewById(R.id.ly_editor).isShown());
        assertTrue(preview.findViewById(R.id.ly_save).isShown());
    }

    @Test
    public void theMoreButtonOpensTheSecondBarWhoseGridButtonShowsTheGrid() throws Exception {
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        View secondBar = screen.findViewById(R.id.topbar_second);
        View grid = screen.findViewById(R.id.grid_line_layout);
        assertEquals(View.GONE, secondBar.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // The more button reveals the second bar without touching the grid.
        screen.findViewById(R.id.ly_more).performClick();
        assertEquals(View.VISIBLE, secondBar.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // the grid button sits in the second bar
        screen.findViewById(R.id.ly_gridline).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, secondBar.getVisibility());
    }

    @Test
    public void aLookPickedInTheFilterBarIsShownAndKept() throws Exception {
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        // Opening the filter bar adds one view to the toolbar frame; idle(0) runs anything the
        // click posted.
        screen.findViewById(R.id.camera_filter).performClick();
        idle(0);
        FrameLayout bar = screen.findViewById(R.id.toolbar);
        assertEquals(1, bar.getChildCount());
        AdapterView<?> looks = bar.findViewById(R.id.filter_bar_list);
        // the third look in the bar
        looks.performItemClick(null, 2, 2);
        // Position 2 picks GPUFilterType.TAYLOR, which is stored in CameraSettings and named in
        // show_message.
        assertEquals(GPUFilterType.TAYLOR, CameraSettings.getFilterType());
        assertEquals("Taylor", ((TextView) screen.findViewById(R.id.show_message)).getText().toString());

        // the filter button closes the bar again
        screen.findViewById(R.id.camera_filter).performClick();
        assertEquals(0, bar.getChildCount());
    }

    @Test
    public void aTapOnTheLowerHalfFocusesThereInTheCamerasAreaSpace() throws Exception {
        // Set before setup, so the activity starts with autofocus off.
        CameraSettings.setAutoFocusEnabled(false);
        controller = Robolectric.buildActivity(Recorder.class).setup();
        Recorder screen = controller.get();
        Camera camera = ((camera.best.libfacestickercamera.camera.CameraLoader) field(screen, "cameraController")).camera;
        Camera.Parameters parameters = camera.getParameters();
        // Declares that one focus area is supported, so the activity can set one.
        parameters.set("max-num-focus-areas", 1);
        camera.setParameters(parameters);
        View layer = screen.findViewById(R.id.rectOnCamera);
        float x = layer.getWidth() / 2f, y = layer.getHeight() * 0.75f;
        long now = android.os.SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));

        // the back camera is turned by 90: the screen's lower half is the sensor's right half
        android.graphics.Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        // The rect is centred on (500, 0) and is 600 units wide in the -1000 to 1000 area space:
        // 0.75 of the height maps to 500 on the sensor's x axis, and the middle of the width maps
        // to 0.
        assertEquals(new android.graphics.Rect(200, -300, 800, 300), area);
    }
}
