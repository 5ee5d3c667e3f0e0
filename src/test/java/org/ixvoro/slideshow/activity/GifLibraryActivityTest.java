/*
 * Tests GifLibraryActivity under Robolectric against a local MaterialServer that serves one GIF
 * group, Animals, from a temporary folder. Setup initialises storage, resets the GIF database,
 * writes two GIFs, starts the server, puts its URL in the materials.host property and runs
 * GifLibrary.init. It then waits until two Animals rows in Gif_ResourceInfo have download_state 2.
 * The tests open the screen by intent and move between its All and Sticker tabs through the
 * ViewPager. They check the download request, the result handed back and the history. They also
 * check the editor picker's intent, a reload after a database change, and both lists after the
 * activity is recreated.
 */
package org.ixvoro.slideshow.activity;

import static org.ixvoro.slideshow.activity.GifTestSupport.tap;
import static org.ixvoro.slideshow.activity.GifTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;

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
import org.ixvoro.slideshow.database.HistoryCursorLoader;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.slideshow.widget.ItemListAdapter;
import org.ixvoro.videoeditor.activity.TemplateMultiVideoSelectorActivity;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GifLibraryActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;

    /** The stand-in's GIF sticker list holds one group, Animals: cat_dance and dog_run. */
    @Before
    public void setUp() throws Exception {
        AppStorage.init(app);
        GifTestSupport.resetGifDatabase();
        File animals = new File(tmp.newFolder("gifs"), "Animals");
        GifTestSupport.writeGif(animals, "cat_dance.gif", Color.RED, Color.BLUE);
        GifTestSupport.writeGif(animals, "dog_run.gif", Color.GREEN, Color.YELLOW);
        // The server serves from the temporary root, so a GIF's URL ends in /gifs/Animals/<name>,
        // as the sticker test checks.
        server = MaterialServer.start(tmp.getRoot());
        // The property carries the server's base URL, and tearDown clears it before the server
        // stops.
        System.setProperty("materials.host", server.getBaseUrl());
        // what the application does at start: the built-in GIFs and the stand-in's list
        GifLibrary.init(app);
        // The rows arrive only after GifLibrary.init has run, so the test polls the table until
        // both are there.
        waitFor(() -> rows("_group='Animals' AND download_state=2") == 2);
    }

    /**
     * Counts Gif_ResourceInfo rows that match the where clause; each call initialises the manager
     * and closes the database in finally, so every open is paired with a close.
     */
    private long rows(String where) {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(app));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        try {
            return DatabaseUtils.queryNumEntries(database, "Gif_ResourceInfo", where);
        } finally {
            GifDatabaseManager.getInstance().closeDatabase();
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("materials.host");
        server.stop();
    }

    /**
     * Builds the screen, sets it up and makes it visible; is_fromhome decides what a tapped GIF
     * leads to, and with true the from-home test expects the picker for the editor.
     */
    private static ActivityController<GifLibraryActivity> controller(boolean fromHome) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifLibraryActivity.class)
                .putExtra("is_fromhome", fromHome);
        return Robolectric.buildActivity(GifLibraryActivity.class, intent).setup().visible();
    }

    private static Activity open(boolean fromHome) {
        return controller(fromHome).get();
    }

    /** The All tab, brought to the front, and its grid. */
    private static RecyclerView allTabGrid(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page 0 is the All tab; the screen opens on the Sticker tab, page 1.
        pager.setCurrentItem(0);
        return (RecyclerView) find(pager, R.id.recyclerView);
    }

    /** The first view with that id under root, or null. */
    private static View find(View root, int id) {
        // Searches depth-first in child order and returns the first match it finds.
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A click on the view or the nearest ancestor that takes it, as a finger would give. */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void theStickerTabListsTheStandInDownloadsAndPutsThePickInTheHistory() throws Exception {
        Activity activity = open(false);
        TabLayout tabs = activity.findViewById(R.id.tab);
        // The screen has two tabs, All and Sticker, and opens on Sticker.
        assertEquals(2, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Sticker", tabs.getTabAt(1).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());

        // the sticker tab: the group from the stand-in, its two GIFs not downloaded
        waitFor(() -> find(pager, R.id.slide_show_gif_category_title) != null);
        assertEquals("Animals", ((android.widget.TextView) find(pager, R.id.slide_show_gif_category_title)).getText().toString());
        click(find(pager, R.id.slide_show_gif_item_image_view));
        // The tap starts DownloadService with the GIF's URL, and the test then runs that service
        // itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("norratec.intent.action.DOWNLOAD", started.getAction());
        assertTrue(started.getStringExtra("url").endsWith("/gifs/Animals/cat_dance.gif"));
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();

        // a finished download is handed back as picked, and goes into the history
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("filePath");
        assertTrue(path, new File(path).isFile());
        // The history is read through HistoryCursorLoader with both table names, and its first
        // row's _data must be the picked path.
        Cursor history = new HistoryCursorLoader(app, null, "Gif_ResourceInfo", "Gif_HistoryInfo",
                null, null, null, null, null).loadInBackground();
        assertTrue(history.moveToFirst());
        assertEquals(path, history.getString(history.getColumnIndex("_data")));
        history.close();
    }

    @Test
    public void fromHomeAGifOfTheAllTabOpensThePickerForTheEditor() throws Exception {
        Activity activity = open(true);
        RecyclerView grid = allTabGrid(activity);
        // The test waits until the first grid row has a thumbnail before it taps.
        waitFor(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.thumbnail) != null);

        tap(grid, grid.getChildAt(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TemplateMultiVideoSelectorActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries menu_mode 1, a bottom_type equal to the Gif edit tab's ordinal, and a
        // file path.
        assertEquals(1, next.getIntExtra("menu_mode", 0));
        assertEquals(VideoEditorActivity.EditTab.Gif.ordinal(), next.getIntExtra("bottom_type", -1));
        assertNotNull(next.getStringExtra("filePath"));
    }

    /** A GIF that leaves the downloaded rows (another list deleted it) leaves the All tab's grid at its reload. */
    @Test
    public void theAllTabDropsAGifThatLeavesTheDownloads() throws Exception {
        ItemListAdapter<?, ?> adapter = (ItemListAdapter<?, ?>) allTabGrid(open(false)).getAdapter();
        // The All tab's grid first holds four GIFs.
        waitFor(() -> adapter.getAdapterItemCount() == 4);

        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(app));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        ContentValues deleted = new ContentValues();
        deleted.put("download_state", 2);
        // The row titled yellow is updated directly in the database, with no change made through
        // the screen.
        database.update("Gif_ResourceInfo", deleted, "title=?", new String[]{"yellow"});
        GifDatabaseManager.getInstance().closeDatabase();
        // The change is signalled on SYNC_ONLINE_GIF_SIGNAL_URI, and the All tab is expected to
        // reload and drop yellow, leaving three items.
        app.getContentResolver().notifyChange(GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, null);

        waitFor(() -> adapter.getAdapterItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(!"yellow".equals(((DownloadedSticker) adapter.getItem(i)).getName()));
        }
    }

    /** Turned, the screen's new sticker tab lists the group again from the loader it keeps. */
    @Test
    public void theStickerTabListsItsGroupsAgainAfterARotation() throws Exception {
        ActivityController<GifLibraryActivity> controller = controller(false);
        ViewPager pager = controller.get().findViewById(R.id.viewpager);
        waitFor(() -> find(pager, R.id.slide_show_gif_category_title) != null);

        // recreate destroys and rebuilds the activity, as a rotation does; the new pager must stay
        // on Sticker and list Animals again.
        controller.recreate();
        ViewPager turned = controller.get().findViewById(R.id.viewpager);
        assertEquals(1, turned.getCurrentItem());
        waitFor(() -> find(turned, R.id.slide_show_gif_category_title) != null);
        assertEquals("Animals", ((android.widget.TextView) find(turned, R.id.slide_show_gif_category_title)).getText().toString());
    }

    /** Turned, the screen's new All tab lists the downloaded GIFs again from the loader it keeps. */
    @Test
    public void theAllTabListsItsGifsAgainAfterARotation() throws Exception {
        ActivityController<GifLibraryActivity> controller = controller(false);
        ItemListAdapter<?, ?> adapter = (ItemListAdapter<?, ?>) allTabGrid(controller.get()).getAdapter();
        waitFor(() -> adapter.getAdapterItemCount() == 4);

        controller.recreate();
        ViewPager turned = controller.get().findViewById(R.id.viewpager);
        // After recreation the pager stays on page 0, and the new All tab's adapter must reach
        // four items again.
        assertEquals(0, turned.getCurrentItem());
        ItemListAdapter<?, ?> shown = (ItemListAdapter<?, ?>) ((RecyclerView) find(turned, R.id.recyclerView)).getAdapter();
        waitFor(() -> shown.getAdapterItemCount() == 4);
    }
}
