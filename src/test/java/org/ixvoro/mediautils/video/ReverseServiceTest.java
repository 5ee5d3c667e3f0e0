/*
 * Starts ReverseService through Robolectric with a ReverseParam, as ReverseManager does, and
 * records the state extra of each broadcast on SERVICE_ACTION in the order received. finalState
 * alternates idling the main looper, which delivers those broadcasts, with short sleeps, until
 * some state other than progress appears. The tests cover a 20-frame clip reversed in segments, a
 * file that holds no video, a range past the clip's end, a cancel right after start and a restart
 * with no intent. The receiver is registered on the application, so it outlives each service
 * instance.
 */
package org.ixvoro.mediautils.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.mediautils.video.jninative.ReverseParam;
import org.ixvoro.mediautils.video.jninative.TestClips;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReverseServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The "state" extra of each broadcast, in order. */
    private final List<Integer> states = new ArrayList<Integer>();
    /**
     * Set again for each test in listen, under that test's temporary folder.
     */
    private File out;
    /** 20 frames, 5 s at 4 a second, brightness 20, 30, ... 210. */
    private final int[] levels = new int[20];

    @Before
    public void listen() {
        out = new File(tmp.getRoot(), "out.mp4");
        for (int i = 0; i < levels.length; i++) {
            // Frame i has level 20 + 10i, so the last of the 20 frames is 210.
            levels[i] = 20 + 10 * i;
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a state extra is recorded as -1.
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter(ReverseService.SERVICE_ACTION));
    }

    /** Starts the service as ReverseManager does, on the range [startMs, endMs] of the clip. */
    private ServiceController<ReverseService> start(File in, int startMs, int endMs) {
        ReverseParam param = new ReverseParam();
        param.inputFileName = in.getPath();
        param.outputFileName = out.getPath();
        param.muteAudio = true;
        param.startMiSec = startMs;
        param.endMiSec = endMs;
        param.bitRate = endMs - startMs;
        // create() and then startCommand with no flags and start id 1, as the system would run
        // them.
        return Robolectric.buildService(ReverseService.class, new Intent().putExtra("param", param))
                .create().startCommand(0, 1);
    }

    /** Runs the main looper until a state other than progress arrives. */
    private int finalState() throws InterruptedException {
        // At most 1500 rounds of 20 ms, so a job that never ends fails after about 30 s.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The whole list is scanned each round, and the first non-progress state found is the
            // result.
            for (int state : states) {
                if (state != ReverseService.STATE_PROGRESS) {
                    return state;
                }
            }
            Thread.sleep(20);
        }
        // fail throws; the return only satisfies the compiler.
        fail("no final state");
        return -1;
    }

    @Test
    public void reversesARangeInSegmentsAndJoinsThem() throws Exception {
        // segments of 3 s and 2 s
        start(TestClips.write(tmp.newFile("in.mp4"), 4, false, levels), 0, 5000);

        assertEquals(ReverseService.STATE_FINISHED, finalState());
        assertTrue(states.contains(ReverseService.STATE_PROGRESS));
        List<Integer> played = TestClips.levels(out);
        assertEquals(levels.length, played.size());
        for (int i = 0; i < levels.length; i++) {
            // Output frame i must carry the level of input frame 19 - i.
            assertEquals(levels[levels.length - 1 - i], (int) played.get(i));
        }
        // Segment files are named after the output path plus an index; both must be deleted once
        // they are joined.
        assertFalse(new File(out.getPath() + "0.mp4").exists());
        assertFalse(new File(out.getPath() + "1.mp4").exists());
    }

    @Test
    public void reportsAFileThatIsNoVideoAsUnsupported() throws Exception {
        File in = tmp.newFile("in.mp4");
        // 4096 zero bytes, which hold no video track.
        Files.write(in.toPath(), new byte[4096]);
        start(in, 0, 1000);

        assertEquals(ReverseService.STATE_UNSUPPORTED_FORMAT, finalState());
    }

    @Test
    public void reportsARangeOutsideTheClipAsError() throws Exception {
        // Two frames at 4 a second make a 0.5 s clip, so a range from 4000 to 8000 ms lies outside
        // it.
        start(TestClips.write(tmp.newFile("in.mp4"), 4, false, 40, 80), 4000, 8000);

        assertEquals(ReverseService.STATE_ERROR, finalState());
        assertFalse(out.exists());
    }

    @Test
    public void cancelSendsNoResultAndLeavesNoOutput() throws Exception {
        ServiceController<ReverseService> service = start(TestClips.write(tmp.newFile("in.mp4"), 4, false, levels), 0, 5000);

        ((ReverseService.LocalBinder) service.get().onBind(null)).cancelReverse();
        // longer than the whole job takes
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Destroying the service after the wait must not turn the cancelled job into a result.
        service.destroy();

        // Already recorded during the loops above, finalState finds the killed state on its first
        // scan.
        assertEquals(ReverseService.STATE_KILLED, finalState());
        assertFalse(out.exists());
    }

    @Test
    public void aRestartWithoutAnIntentAsksForNoStickyRestart() {
        ReverseService service = Robolectric.buildService(ReverseService.class).create().get();

        // the system's restart of a sticky service brings no intent; there is nothing to redeliver
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(null, 0, 1));
    }
}
