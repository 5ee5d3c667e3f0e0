/*
 * Drives the GIF sticker store end to end against a local server that serves a temporary folder.
 * Set-up writes two GIFs under gifs/Animals, starts the server and puts its base URL in the
 * materials.host property. It then loads the online resource list and waits until the database
 * holds both Animals rows with download_state 2. The test opens the store and taps a GIF to start
 * DownloadService, which it then runs by hand. It reopens the store and taps the same GIF again to
 * get it back as the activity's result.
 */
package org.ixvoro.slideshow.activity;

import static org.ixvoro.slideshow.activity.GifTestSupport.tap;
import static org.ixvoro.slideshow.activity.GifTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weldelix.musiclibrary.DownloadService;

import common.app.storage.AppStorage;

import java.awt.Color;
import java.io.File;

import materials.MaterialServer;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.GifDatabaseManager;
import org.ixvoro.slideshow.database.GifLibrary;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.widget.GiphyAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfGifStoreActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;

    /** The stand-in's GIF sticker list holds one group, Animals: cat_dance and dog_run. */
    @Before
    public void setUp() throws Exception {
        AppStorage.init(app);
        GifTestSupport.resetGifDatabase();
        // The folder layout gifs/Animals/<name>.gif is the path the download intent's url ends
        // with when the first GIF is tapped.
        File animals = new File(tmp.newFolder("gifs"), "Animals");
        GifTestSupport.writeGif(animals, "cat_dance.gif", Color.RED, Color.BLUE);
        GifTestSupport.writeGif(animals, "dog_run.gif", Color.GREEN, Color.YELLOW);
        server = MaterialServer.start(tmp.getRoot());
        System.setProperty("materials.host", server.getBaseUrl());
        GifLibrary.initOnlineResource(app);
        // waitFor polls until both rows exist; the store must not be opened before that, since
        // openStore expects exactly two items.
        waitFor(() -> notDownloaded() == 2);
    }

    /**
     * Counts Animals rows whose download_state is 2, the state both GIFs have before any tap. Each
     * call re-initializes the manager and pairs openDatabase with closeDatabase in finally, so a
     * failing query does not leave the database open.
     */
    private long notDownloaded() {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(app));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        try {
            return DatabaseUtils.queryNumEntries(database, "Gif_ResourceInfo", "_group='Animals' AND download_state=2");
        } finally {
            GifDatabaseManager.getInstance().closeDatabase();
        }
    }

    @After
    public void tearDown() {
        // Clears the property and stops the server so neither outlives this test.
        System.clearProperty("materials.host");
        server.stop();
    }

    /** Opens the store on its only page, Animals, and returns that page's grid of two GIFs. */
    private RecyclerView openStore(Activity[] opened) throws Exception {
        // Each call builds a new activity and stores it in opened[0], so after the second call the
        // caller's array points at the reopened store, whose result is then checked. The waits
        // cover the asynchronous load: one tab named Animals, one pager page, and a grid with both
        // items bound and at least two child views laid out.
        Activity activity = Robolectric.buildActivity(SelfGifStoreActivity.class).setup().get();
        opened[0] = activity;
        TabLayout tabs = activity.findViewById(R.id.tab);
        waitFor(() -> tabs.getTabCount() == 1);
        assertEquals("Animals", tabs.getTabAt(0).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        waitFor(() -> pager.getChildCount() == 1);
        RecyclerView grid = pager.getChildAt(0).findViewById(R.id.recyclerView);
        waitFor(() -> grid.getChildCount() >= 2 && ((GiphyAdapter) grid.getAdapter()).getAdapterItemCount() == 2);
        return grid;
    }

    /**
     * The child index is used as the position; openStore waited for at least two laid-out
     * children, so indexes 0 and 1 exist. In this test VISIBLE goes with a GIF still to download
     * and GONE with a downloaded one.
     */
    private static int mark(RecyclerView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.gif_download_mark).getVisibility();
    }

    @Test
    public void theStoreListsWhatIsDownloadedAndPicksIt() throws Exception {
        Activity[] activity = new Activity[1];
        RecyclerView grid = openStore(activity);
        assertEquals(View.VISIBLE, mark(grid, 0));
        assertEquals(View.VISIBLE, mark(grid, 1));

        // Tapping a GIF that is not downloaded only starts DownloadService; the shadow records the
        // intent without running it, so the test runs it below.
        tap(grid, grid.getChildAt(0));
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getStringExtra("url").endsWith("/gifs/Animals/cat_dance.gif"));
        assertEquals("cat_dance", started.getStringExtra("fileName"));
        // handleIntent runs the download on this thread; the wait then lets the adapter see item
        // 0's state become 0.
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        waitFor(() -> ((GiphyAdapter) grid.getAdapter()).getItem(0).getDownloadState() == 0);

        // Opened again, the store shows cat_dance from the database as downloaded.
        RecyclerView again = openStore(activity);
        assertEquals(View.GONE, mark(again, 0));
        assertEquals(View.VISIBLE, mark(again, 1));
        String path = ((GiphyAdapter) again.getAdapter()).getItem(0).getFilePath();
        assertTrue(new File(path).isFile());

        // A downloaded GIF is picked instead of downloaded: the store finishes with RESULT_OK and
        // the local file path as its result.
        tap(again, again.getChildAt(0));
        assertTrue(activity[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity[0]).getResultCode());
        assertEquals(path, shadowOf(activity[0]).getResultIntent().getStringExtra("filePath"));
    }
}
