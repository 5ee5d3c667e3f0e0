/*
 * Robolectric tests of a video picker built on VideoSelctBaseActivity. Each test writes clips into
 * a temporary tree with MediaFolder.clip, registers the tree, and builds and sets up the activity.
 * awaitGrid then polls the main looper until the grid has filled in, since the load happens off
 * the main looper. The first test checks the order of the grid's items and that a tap hands the
 * hooks a file Uri and then the item, marking only the tapped cell. The second records every
 * thread that calls getSupportFragmentManager and requires each one to be the main looper's
 * thread.
 */
package org.ixvoro.videoeffect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediastore.MediaFolder;

import org.ixvoro.sys.sysvideoselector.R$id;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoSelctBaseActivityTest {

    /**
     * One day in milliseconds, used to space the clips' timestamps from T0 so their order is
     * known: Party's clip at T0 + 3 days is newer than Holiday's b at T0 + 2 days, which is newer
     * than a at T0.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Base timestamp in epoch milliseconds, passed as each clip's time.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A picker of the effects screens, recording what its hooks get. */
    public static class SingleVideoActivity extends VideoSelctBaseActivity {
        /**
         * Both hooks write to this one list, so the assertion checks the order of the calls as
         * well as their arguments.
         */
        final List<Object> hooks = new ArrayList<>();

        @Override
        public void onVideoSelectedHook(Uri videoUri) {
            hooks.add(videoUri);
        }

        @Override
        public void onItemSelectedHook(VideoMediaItem item) {
            hooks.add(item);
        }

        /**
         * Left empty: the tests only observe the two hooks above.
         */
        @Override
        public void showErrorMessage(String message) {
        }

        @Override
        public void handleCapturedVideo(Uri videoFileUri) {
        }

        @Override
        public void showPickError(String exception) {
        }

        @Override
        public void handlePickedVideo(Uri videoFileUri) {
        }
    }

    /** The picker's grid once it shows at least that many cells, the main looper run meanwhile. */
    static AdapterView<?> awaitGrid(Activity activity, int cells) throws InterruptedException {
        // Real-time deadline of five seconds; once it passes, assertTrue fails the test rather
        // than letting it loop forever.
        long end = System.currentTimeMillis() + 5_000;
        AdapterView<?> grid;
        // The grid can be null until the view holding it is attached, and its child count lags
        // behind its data until layout runs, so both are checked on each round.
        while ((grid = activity.findViewById(R$id.video_sel_gridView)) == null || grid.getChildCount() < cells) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the loading thread time to work; idling the looper then runs
            // whatever it posted back, including layout.
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        }
        return grid;
    }

    @Test
    public void tappingAClipOfTheAllFoldersGridHandsItToTheHooks() throws Exception {
        File holiday = new File(temp.getRoot(), "Holiday");
        MediaFolder.clip(holiday, "a.mp4", 3_000, 640, 360, T0);
        File b = MediaFolder.clip(holiday, "b.mp4", 75_000, 640, 360, T0 + 2 * DAY);
        MediaFolder.clip(new File(temp.getRoot(), "Party"), "c.mp4", 5_000, 1280, 720, T0 + 3 * DAY);
        MediaFolder.register(temp.getRoot());
        // setup() takes the activity through create, start and resume, but the grid fills later,
        // hence awaitGrid.
        SingleVideoActivity activity = Robolectric.buildActivity(SingleVideoActivity.class).setup().get();

        // Three clips were written, so the test waits for three cells.
        AdapterView<?> grid = awaitGrid(activity, 3);
        // one grid of all folders, folder by folder, newest folder first
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Reads the adapter's items rather than the child views, so the order is checked on
            // the data itself.
            paths.add(((VideoMediaItem) grid.getItemAtPosition(i)).getPath());
        }
        // Expected order: Party's c (T0 + 3 days) first, then Holiday's clips, b (T0 + 2 days)
        // before a (T0), so clips within a folder also come newest first.
        assertEquals(Arrays.asList(new File(temp.getRoot(), "Party/c.mp4").getAbsolutePath(),
                b.getAbsolutePath(), new File(holiday, "a.mp4").getAbsolutePath()), paths);

        // Position 1 holds b; the id argument 1 is passed through unchanged.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Idles 20 ms so that work posted by the click runs before the hooks are read.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);

        // the file uri first, then the item itself
        assertEquals(Arrays.asList(Uri.fromFile(b), grid.getItemAtPosition(1)), activity.hooks);
        // the tapped cell alone is marked
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R$id.video_sel_checkBox1).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R$id.video_sel_checkBox1).getVisibility());
    }

    /** The same picker, recording the threads that reach its fragment manager. */
    public static class ThreadRecordingActivity extends SingleVideoActivity {
        /**
         * Synchronized because getSupportFragmentManager may be called from any thread while the
         * test thread reads the list.
         */
        final List<Thread> fragmentThreads = Collections.synchronizedList(new ArrayList<Thread>());

        @Override
        public FragmentManager getSupportFragmentManager() {
            // Records the caller on every call, then returns the real manager.
            fragmentThreads.add(Thread.currentThread());
            return super.getSupportFragmentManager();
        }
    }

    @Test
    public void theFoldersLoadedInTheBackgroundReachTheGridOnTheMainThread() throws Exception {
        MediaFolder.clip(new File(temp.getRoot(), "Holiday"), "a.mp4", 3_000, 640, 360, T0);
        MediaFolder.register(temp.getRoot());
        ThreadRecordingActivity activity = Robolectric.buildActivity(ThreadRecordingActivity.class).setup().get();

        AdapterView<?> grid = awaitGrid(activity, 1);
        // One clip gives exactly one item.
        assertEquals(1, grid.getCount());
        // the grid's fragment is added on the main thread, not on the loader's
        for (Thread thread : new ArrayList<>(activity.fragmentThreads)) {
            // The list is copied before the loop so later additions cannot disturb it. An empty
            // list also passes.
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
    }
}
