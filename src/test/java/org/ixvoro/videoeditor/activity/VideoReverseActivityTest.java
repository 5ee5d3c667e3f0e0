/*
 * Tests the clip-reverse screen under Robolectric. The first test writes an eight-frame clip,
 * registers its metadata and opens the screen on the range 500..1500 ms. It confirms, runs the
 * started ReverseService by hand and pumps the looper until the screen finishes. It then checks
 * the result intent and that the output holds the range's frames in reverse order. The second test
 * checks the three time labels at open and after a touch drag moves the range.
 */
package org.ixvoro.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.ixvoro.mediautils.video.ReverseService;
import org.ixvoro.mediautils.video.jninative.TestClips;
import org.ixvoro.videoeditor.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoReverseActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reversesTheChosenRangeAndHandsBackTheFile() throws Exception {
        // 2 s at 4 frames a second; the range 500..1500 ms holds the 3rd to the 6th frame
        File in = TestClips.write(tmp.newFile("clip.mp4"), 4, false, 20, 40, 60, 80, 100, 120, 140, 160);
        // the host's MediaMetadataRetriever answers what the tests register
        ShadowMediaMetadataRetriever.addMetadata(in.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        // The metadata must match the clip written above: 64 x 48 and 2 s.
        ShadowMediaMetadataRetriever.addMetadata(in.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(in.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        File outDir = new File(tmp.getRoot(), "out");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoReverseActivity.class)
                .putExtra("inputFile", in.getPath()).putExtra("outputPath", outDir.getPath())
                .putExtra("mNowStartTime", 500).putExtra("mNowEndTime", 1500)
                .putExtra("mTotalMaxTime", 2000).putExtra("mInsertPos", 3);
        Activity activity = Robolectric.buildActivity(VideoReverseActivity.class, intent).setup().get();

        activity.findViewById(R.id.videoReverse_start_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_button).performClick();
        // ReverseManager starts the service 100 ms later; the host only records the screen's bind,
        // then that start, and the test runs the service
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The first started service is the screen's bind and is discarded; the second is the start
        // that gets run.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services but does not run them, so the test creates and
        // starts the service itself.
        Robolectric.buildService(ReverseService.class, service).create().startCommand(0, 1);
        // At most 1500 rounds of 20 ms, about 30 s. There is no failure when the loop ends, but
        // the result asserts below fail if the screen has not finished.
        for (int i = 0; i < 1500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The output name is built from the range's start and end and the input's file name.
        File output = new File(outDir, "Reverse_s500e1500_clip.mp4");
        assertTrue(result.getBooleanExtra("reverse_result", false));
        assertEquals(output.getPath(), result.getStringExtra("reverse_output"));
        assertEquals(3, result.getIntExtra("mInsertPos", -1));
        // At 4 frames a second, frame k starts at 250·k ms. The range 500..1500 ms takes levels
        // 60, 80, 100 and 120, and reversed they read 120, 100, 80, 60.
        assertEquals(Arrays.asList(120, 100, 80, 60), TestClips.levels(output));
    }

    /**
     * In the asserted strings, the second text holds the end time and the third holds "Length:".
     */
    private static String labels(Activity activity) {
        return ((TextView) activity.findViewById(R.id.videoReverse_start)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.videoReverse_length)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.videoReverse_end)).getText();
    }

    @Test
    public void theLabelsShowStartEndAndLengthAtOpenAndAfterAChange() throws Exception {
        // the part from 1 s to 3 s of a 4 s clip
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoReverseActivity.class)
                .putExtra("inputFile", tmp.newFile("clip.mp4").getPath()).putExtra("outputPath", tmp.getRoot().getPath())
                .putExtra("mNowStartTime", 1000).putExtra("mNowEndTime", 3000).putExtra("mTotalMaxTime", 4000);
        // `visible()` attaches and lays out the window, so the bar has a real width for the touch
        // coordinates.
        Activity activity = Robolectric.buildActivity(VideoReverseActivity.class, intent).setup().visible().get();
        assertEquals("00:01.0 | 00:03.0 | Length: 00:02.0", labels(activity));

        // a finger on the middle of the range drags it to the end: 2 s to 4 s
        View bar = activity.findViewById(R.id.rang_bar);
        // The finger goes down at the middle and moves to the right edge. The 2 s range keeps its
        // length and stops at the 4 s end, giving 2 s to 4 s.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {bar.getWidth() / 2f, bar.getWidth(), bar.getWidth()};
        for (int i = 0; i < actions.length; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], xs[i], bar.getHeight() / 2f, 0));
        }
        assertEquals("00:02.0 | 00:04.0 | Length: 00:02.0", labels(activity));
    }
}
