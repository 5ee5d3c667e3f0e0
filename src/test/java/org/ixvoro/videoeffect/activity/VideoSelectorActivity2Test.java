/*
 * Robolectric tests of VideoSelectorActivity2, a picker that passes a chosen clip on to
 * VideoEffectActivity. openOn registers the temporary tree and gives the retriever shadow a
 * duration for the clip. It then starts the picker with an optional "pip" extra, waits for the
 * grid and taps its first cell. The tests then read the next started activity and the latest
 * toast. The camera test instead calls openCamera, answers the capture intent with a result whose
 * data is the clip's Uri, and expects the editor to open on that clip.
 */
package org.ixvoro.videoeffect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.widget.AdapterView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mediastore.MediaFolder;

import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoSelectorActivity2Test {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Registration happens before the activity is built, so the grid's load can see the clip.
     */
    private VideoSelectorActivity2 openOn(File clip, int durationMs, PIPRes pip) throws Exception {
        MediaFolder.register(temp.getRoot());
        // The duration is registered with the retriever shadow under the clip's path as a string,
        // so a MediaMetadataRetriever pointed at that path reports it.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        // pip may be null, as in the short-clip test; the extra is put either way.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSelectorActivity2.class).putExtra("pip", pip);
        VideoSelectorActivity2 picker = Robolectric.buildActivity(VideoSelectorActivity2.class, intent).setup().get();
        // Reuses the other test's polling helper and waits for at least one cell.
        AdapterView<?> grid = VideoSelctBaseActivityTest.awaitGrid(picker, 1);
        // Taps position 0, the only clip in the tree.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return picker;
    }

    /** A tapped clip opens the effects editor on it, with the frame the picker was given. */
    @Test
    public void opensTheEditorOnTheTappedClipWithTheFrame() throws Exception {
        // 3000 ms is above the one-second limit, so this clip is accepted.
        File clip = MediaFolder.clip(new File(temp.getRoot(), "Movies"), "a.mp4", 3_000, 320, 240, 1000);
        PIPRes pip = new PIPRes();
        pip.setName("Heart");
        pip.setLocalDir(temp.getRoot().getPath());
        // The overlay is given as a bare name; the assertion below expects it resolved against the
        // local dir, so the editor receives the temp root's overlay.png.
        pip.setOverlayPath("overlay.png");
        VideoSelectorActivity2 picker = openOn(clip, 3_000, pip);

        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoEffectActivity.class.getName(), editor.getComponent().getClassName());
        // Only the Uri's path is compared, not the whole Uri.
        assertEquals(Uri.fromFile(clip).getPath(), ((Uri) editor.getParcelableExtra("videoUri")).getPath());
        assertEquals(new File(temp.getRoot(), "overlay.png").getPath(), ((PIPRes) editor.getParcelableExtra("pip")).getOverlayPath());
        // Once it has handed the clip off, the picker finishes itself.
        assertTrue(picker.isFinishing());
    }

    /** A clip under a second is refused with a toast; the picker stays. */
    @Test
    public void refusesAClipUnderASecond() throws Exception {
        // 800 ms, both as the clip length and as the registered duration, is below one second, so
        // the tap must be refused.
        File clip = MediaFolder.clip(new File(temp.getRoot(), "Movies"), "b.mp4", 800, 320, 240, 1000);
        VideoSelectorActivity2 picker = openOn(clip, 800, null);

        // Nothing is started, and the toast text must equal the resource string.
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertEquals(picker.getString(R.string.video_file_not_support), ShadowToast.getTextOfLatestToast());
    }

    /** A camera app that hands its recording back in the result, not in the file asked for, opens the editor on it. */
    @Test
    public void opensTheEditorOnTheRecordingTheCameraHandsBack() throws Exception {
        MediaFolder.register(temp.getRoot());
        File clip = MediaFolder.clip(new File(temp.getRoot(), "DCIM"), "c.mp4", 3_000, 320, 240, 1000);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // External storage is reported as mounted before openCamera is called.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VideoSelectorActivity2 picker = Robolectric.buildActivity(VideoSelectorActivity2.class).setup().get();
        // openCamera starts a capture intent; the test reads it back as the next started activity
        // and answers it through receiveResult.
        picker.openCamera();
        Intent capture = shadowOf(picker).getNextStartedActivity();
        // The result's data is the clip's file Uri, not the file the capture intent asked for, and
        // the editor must open on this returned path.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertNotNull("the editor opens", editor);
        assertEquals(VideoEffectActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(clip.getPath(), ((Uri) editor.getParcelableExtra("videoUri")).getPath());
    }
}
