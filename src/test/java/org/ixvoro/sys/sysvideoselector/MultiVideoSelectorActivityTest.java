/*
 * Runs the video picker activity against a media store indexed from a temporary folder, with loads
 * on other threads. openPicker creates the clips with MediaFolder, registers the root, deletes one
 * file, then waits until the folder list shows its two rows. openFolder taps a folder row and
 * waits for the grid, and tap clicks a cell and idles the main looper. The result comes back
 * through PickingActivity.onItemsChosen, which keeps the uris and items for assertions. Every wait
 * goes through waitFor, which pumps the main looper until a condition holds or five seconds pass.
 */
package org.ixvoro.sys.sysvideoselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mediastore.MediaFolder;

import org.ixvoro.sys.video.service.VideoMediaItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiVideoSelectorActivityTest {

    /**
     * Milliseconds in a day, used to space the clips' times so their order is fixed.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Base time in milliseconds that the clip times count from.
     */
    private static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The picker as a subclass sees it: what the confirm button hands on. */
    public static class PickingActivity extends MultiVideoSelectorActivity {
        /**
         * Both lists are null until the confirm button is clicked.
         */
        List<Uri> uris;
        List<VideoMediaItem> videos;

        @Override
        public void onItemsChosen(List<Uri> uris, List<VideoMediaItem> videos) {
            this.uris = uris;
            this.videos = videos;
        }
    }

    /** Holiday: a (oldest) and b two days later; Party: c, the newest; Holiday/gone is indexed, then deleted. */
    private PickingActivity openPicker() throws Exception {
        File root = temp.getRoot();
        File holiday = new File(root, "Holiday");
        // 3_000 ms is shown as "0:03" in the grid, and 75_000 ms below as "1:15".
        MediaFolder.clip(holiday, "a.mp4", 3_000, 640, 360, T0);
        MediaFolder.clip(holiday, "b.mp4", 75_000, 640, 360, T0 + 2 * DAY);
        File gone = MediaFolder.clip(holiday, "gone.mp4", 1_000, 640, 360, T0 + 4 * DAY);
        MediaFolder.clip(new File(root, "Party"), "c.mp4", 5_000, 1280, 720, T0 + 3 * DAY);
        MediaFolder.register(root);
        // The file is deleted after registering, so the store still holds a row for it. It must be
        // gone before the activity loads, or Holiday would count 3.
        assertTrue(gone.delete());
        PickingActivity activity = Robolectric.buildActivity(PickingActivity.class).setup().get();
        ListView folders = activity.findViewById(R$id.video_sel_listView1);
        // Two rows, Party and Holiday; the load is asynchronous, hence the wait.
        waitFor(() -> folders.getAdapter() != null && folders.getChildCount() == 2);
        return activity;
    }

    @Test
    public void picksTwoClipsOfAFolderAndHandsThemOn() throws Exception {
        PickingActivity activity = openPicker();
        ListView folders = activity.findViewById(R$id.video_sel_listView1);
        // folders newest first (Party's clip is the newest); a clip whose file is gone is left out
        assertEquals("Party", text(folders.getChildAt(0), R$id.video_sel_title));
        assertEquals("1", text(folders.getChildAt(0), R$id.video_sel_info));
        assertEquals("Holiday", text(folders.getChildAt(1), R$id.video_sel_title));
        assertEquals("2", text(folders.getChildAt(1), R$id.video_sel_info));
        // No "process" fragment is left once loading is done.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("process"));

        AdapterView<?> grid = openFolder(activity, 1);
        assertEquals("Holiday", ((TextView) activity.findViewById(R$id.video_sel_tx_title)).getText().toString());
        // The folder list is hidden, not gone, while the grid is shown.
        assertEquals(View.INVISIBLE, folders.getVisibility());
        // the folder's clips newest first, each with its length
        assertEquals(2, grid.getChildCount());
        // b (newest, 75 s) comes first and a (3 s) second.
        assertEquals("1:15", text(grid.getChildAt(0), R$id.video_sel_info));
        assertEquals("0:03", text(grid.getChildAt(1), R$id.video_sel_info));

        // Picking b then a sets the expected order of the names below.
        tap(grid, 0);
        tap(grid, 1);
        assertEquals("2 selected", text(activity.getWindow().getDecorView(), R$id.video_sel_tx_middle));
        activity.findViewById(R$id.video_sel_btOK).performClick();

        // the uris of the picked clips, in pick order, each naming its clip in the media store
        assertEquals(2, activity.uris.size());
        String[] names = {"b.mp4", "a.mp4"};
        for (int i = 0; i < 2; i++) {
            assertEquals(activity.videos.get(i).getUri(), activity.uris.get(i));
            // Each uri, looked up in the content resolver, gives the clip's absolute path in its
            // _data column.
            assertEquals(new File(temp.getRoot(), "Holiday/" + names[i]).getAbsolutePath(),
                    dataOf(activity, activity.uris.get(i)));
        }
    }

    @Test
    public void aGridCellHasItsLayoutsHeight() throws Exception {
        PickingActivity activity = openPicker();
        AdapterView<?> grid = openFolder(activity, 1);
        // b_video_view_video_item is 120dp high
        int height = Math.round(120 * activity.getResources().getDisplayMetrics().density);
        assertEquals(height, grid.getChildAt(0).getHeight());
        // The thumbnail fills the cell's whole height.
        assertEquals(height, grid.getChildAt(0).findViewById(R$id.video_sel_video_img).getHeight());
    }

    @Test
    public void deletingAPickFromTheChooseBarDropsItFromCountAndResult() throws Exception {
        PickingActivity activity = openPicker();
        AdapterView<?> grid = openFolder(activity, 1);
        tap(grid, 0);
        tap(grid, 1);

        // the first delete icon is the first pick's
        activity.findViewById(R$id.video_sel_delete_icon).performClick();

        assertEquals("1 selected", text(activity.getWindow().getDecorView(), R$id.video_sel_tx_middle));
        activity.findViewById(R$id.video_sel_btOK).performClick();
        assertEquals(1, activity.videos.size());
        assertTrue(activity.videos.get(0).getPath().endsWith("Holiday/a.mp4"));
    }

    @Test
    public void backReturnsToTheFoldersAndAnotherFolderRefillsTheGrid() throws Exception {
        PickingActivity activity = openPicker();
        ListView folders = activity.findViewById(R$id.video_sel_listView1);
        View back = activity.findViewById(R$id.video_sel_btBack);
        openFolder(activity, 1);

        // Back from the grid returns to the folders and does not finish the activity.
        back.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals("Album", ((TextView) activity.findViewById(R$id.video_sel_tx_title)).getText().toString());
        assertFalse(activity.isFinishing());

        // Row 0 is Party, the newest folder.
        AdapterView<?> grid = openFolder(activity, 0);
        assertEquals("Party", ((TextView) activity.findViewById(R$id.video_sel_tx_title)).getText().toString());
        // The grid now holds Party's single clip, not Holiday's two.
        assertEquals(1, grid.getCount());
        assertTrue(((VideoMediaItem) grid.getItemAtPosition(0)).getPath().endsWith("Party/c.mp4"));

        back.performClick();
        // The first back leaves the grid; the second, from the folder list, finishes the activity.
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyStoreShowsAToastAndNoFolders() throws Exception {
        // The root is empty, so the store has no clips.
        MediaFolder.register(temp.getRoot());
        PickingActivity activity = Robolectric.buildActivity(PickingActivity.class).setup().get();

        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("No picture!", ShadowToast.getTextOfLatestToast());
        // No adapter is set when nothing was found.
        assertNull(((ListView) activity.findViewById(R$id.video_sel_listView1)).getAdapter());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("process"));
    }

    /** Taps the folder row; returns the grid once its cells are laid out. */
    private static AdapterView<?> openFolder(MultiVideoSelectorActivity activity, int row) throws Exception {
        ListView folders = activity.findViewById(R$id.video_sel_listView1);
        tap(folders, row);
        // Ready once the grid is shown and every item has a laid-out cell, so getChildAt works for
        // every position.
        waitFor(() -> {
            View grid = activity.findViewById(R$id.video_sel_gridView);
            return grid != null && grid.isShown() && ((AdapterView<?>) grid).getChildCount()
                    == ((AdapterView<?>) grid).getCount();
        });
        return activity.findViewById(R$id.video_sel_gridView);
    }

    private static void tap(AdapterView<?> list, int position) {
        // The cell view, position and id go to the click listener as a real tap would. Idling runs
        // whatever the click posted.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String dataOf(MultiVideoSelectorActivity activity, Uri uri) {
        // try-with-resources closes the cursor. The query asks only for _data, so column 0 is the
        // path.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** Runs the main looper until done holds (5 s at most): the loads run on their own threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Five-second deadline, checked before each round.
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean()) {
            // Fails with "timed out" rather than looping for ever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Sleeping lets the loader threads progress. Idling then runs up to 5 ms of
            // main-looper work, including posted results.
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        }
    }
}
