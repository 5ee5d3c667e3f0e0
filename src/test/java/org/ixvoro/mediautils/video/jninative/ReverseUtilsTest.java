/*
 * Reverses part or all of short clips written by TestClips with ReverseUtils.startProc, then reads
 * the output file back to check it. One test reverses a time range and checks the brightness order
 * of the output frames and the last progress report. One test checks the size of the output frames
 * after more param fields are set. One test checks that a clip stored turned comes out upright.
 */
package org.ixvoro.mediautils.video.jninative;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReverseUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a ReverseParam that writes out.mp4 in the temporary folder; the range flag is stored
     * in muteAudio as it stands, and startMs and endMs go to startMiSec and endMiSec.
     */
    private ReverseParam param(File in, boolean range, int startMs, int endMs) {
        ReverseParam param = new ReverseParam();
        param.inputFileName = in.getPath();
        param.outputFileName = new File(tmp.getRoot(), "out.mp4").getPath();
        param.muteAudio = range;
        param.startMiSec = startMs;
        param.endMiSec = endMs;
        return param;
    }

    @Test
    public void writesTheFramesOfTheRangeLastFirst() throws Exception {
        // six frames of 100 ms; the range holds the 2nd to the 5th
        File in = TestClips.write(tmp.newFile("in.mp4"), 10, false, 20, 60, 100, 140, 180, 220);
        // At 10 fps each frame spans 100 ms, so frames start at 0, 100, 200, 300, 400 and 500 ms
        // with levels 20, 60, 100, 140, 180 and 220; 100..500 ms takes the 60..180 frames, and
        // reversed they read 180, 140, 100, 60.
        ReverseParam param = param(in, true, 100, 500);
        // The listener appends every progress value here, and only the last one is checked, which
        // must be 100.
        final List<Integer> progress = new ArrayList<Integer>();

        int result = new ReverseUtils(new ReverseUtils.OnProcessListener() {
            @Override
            public void onReverseUtilsProcessing(int proc) {
                progress.add(proc);
            }
        }).startProc(param);

        assertEquals(ReverseUtils.RESULT_OK, result);
        assertEquals(Arrays.asList(180, 140, 100, 60), TestClips.levels(new File(param.outputFileName)));
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void scalesToTheSizeGiven() throws Exception {
        ReverseParam param = param(TestClips.write(tmp.newFile("in.mp4"), 10, false, 40, 200), false, 0, 0);
        param.keepOriginal = true;
        param.frameRate = 40;
        param.volume = 30;

        // A null listener is passed, and the run must still give RESULT_OK.
        assertEquals(ReverseUtils.RESULT_OK, new ReverseUtils(null).startProc(param));
        Picture frame = TestClips.frames(new File(param.outputFileName)).get(0);
        assertEquals(40, frame.getWidth());
        assertEquals(30, frame.getHeight());
    }

    @Test
    public void turnsAClipStoredSidewaysUpright() throws Exception {
        // Written turned, both frames have a dark left half (40) beside level 200, and the track
        // matrix asks players for a 90 degree clockwise turn.
        ReverseParam param = param(TestClips.write(tmp.newFile("in.mp4"), 10, true, 200, 200), false, 0, 0);

        assertEquals(ReverseUtils.RESULT_OK, new ReverseUtils(null).startProc(param));
        Picture frame = TestClips.frames(new File(param.outputFileName)).get(0);
        // Upright output swaps the stored size, so a 64x48 frame becomes 48 wide and 64 high.
        assertEquals(TestClips.HEIGHT, frame.getWidth());
        assertEquals(TestClips.WIDTH, frame.getHeight());
        // the stored left side is the top as played
        assertEquals(40, TestClips.mean(frame, 0, frame.getHeight() / 2), 3);
        // Each mean is allowed to differ by up to 3 from the written level, which leaves room for
        // coding loss.
        assertEquals(200, TestClips.mean(frame, frame.getHeight() / 2, frame.getHeight()), 3);
    }
}
