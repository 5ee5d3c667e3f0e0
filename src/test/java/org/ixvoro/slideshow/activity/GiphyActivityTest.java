/*
 * Drives the GIF search screen under Robolectric against a local material server that serves three
 * generated GIFs. setUp resets the database singletons and writes the files. It then starts the
 * server and points the materials.host property at it; tearDown clears the property before
 * stopping the server. Each test goes through open(), which waits for the trending list, then taps
 * items. download() hands the started download service its intent by hand and waits for the item's
 * download state to leave 1.
 */
package org.ixvoro.slideshow.activity;

import static org.ixvoro.slideshow.activity.GifTestSupport.tap;
import static org.ixvoro.slideshow.activity.GifTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelix.musiclibrary.DownloadService;

import common.app.storage.AppStorage;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import materials.MaterialServer;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.HistoryCursorLoader;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiphyActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;
    private File catDance;

    /** The stand-in answers Giphy from gifs/: Animals/cat_dance, Animals/dog_run and happy_cat. */
    @Before
    public void setUp() throws Exception {
        AppStorage.init(app);
        GifTestSupport.resetGifDatabase();
        File gifs = tmp.newFolder("gifs");
        catDance = GifTestSupport.writeGif(new File(gifs, "Animals"), "cat_dance.gif", Color.RED, Color.BLUE);
        GifTestSupport.writeGif(new File(gifs, "Animals"), "dog_run.gif", Color.GREEN, Color.YELLOW);
        GifTestSupport.writeGif(gifs, "happy_cat.gif", Color.ORANGE, Color.PINK);
        server = MaterialServer.start(tmp.getRoot());
        // The property is set before any activity is built and cleared in tearDown, so a later
        // test never sees a stopped server's address.
        System.setProperty("materials.host", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("materials.host");
        server.stop();
    }

    /** Opens the search screen, which lists the trending GIFs: all three. */
    private GiphyActivity open() throws Exception {
        GiphyActivity activity = Robolectric.buildActivity(GiphyActivity.class).setup().get();
        // 3 is the number of GIFs written in setUp, so this waits until the trending list holds
        // them all.
        waitFor(() -> adapter(activity).getAdapterItemCount() == 3);
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static GiphyAdapter adapter(Activity activity) {
        return (GiphyAdapter) grid(activity).getAdapter();
    }

    /** Taps the GIF at position and runs the download it hands to the download service. */
    private void download(Activity activity, int position) throws Exception {
        tap(grid(activity), grid(activity).getChildAt(position));
        // The tap on an item that is not yet downloaded must start the download service rather
        // than pick it; with nothing started this returns null and the next line throws
        // NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("norratec.intent.action.DOWNLOAD", started.getAction());
        // State 1 is expected straight after the tap; the tests later expect 0 after a good
        // download and 2 after a failed one.
        assertEquals(1, adapter(activity).getItem(position).getDownloadState());
        // Robolectric does not run started services on its own, so the intent is handled here on
        // the test thread by a service built for it.
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        waitFor(() -> adapter(activity).getItem(position).getDownloadState() != 1);
    }

    @Test
    public void aGifSearchedDownloadedAndPickedGoesIntoTheHistory() throws Exception {
        GiphyActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView();
        search.setQuery("cat", true);
        waitFor(() -> adapter(activity).getAdapterItemCount() == 2);
        assertTrue(adapter(activity).getItem(0).getUrl().endsWith("/gifs/Animals/cat_dance.gif"));
        assertTrue(adapter(activity).getItem(1).getUrl().endsWith("/gifs/happy_cat.gif"));

        download(activity, 0);
        String path = adapter(activity).getItem(0).getFilePath();
        assertEquals(0, adapter(activity).getItem(0).getDownloadState());
        // Byte equality shows the downloaded file is exactly the one the server served from disk.
        assertArrayEquals(Files.readAllBytes(catDance.toPath()), Files.readAllBytes(new File(path).toPath()));
        // The mark is hidden asynchronously when the row rebinds, so the test waits instead of
        // asserting at once.
        waitFor(() -> grid(activity).getChildAt(0).findViewById(R.id.gif_download_mark).getVisibility() == View.GONE);

        // A second tap on the now downloaded item picks it instead of downloading again.
        tap(grid(activity), grid(activity).getChildAt(0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("filePath"));
        // The history is read straight from the two tables, so the pick is checked as stored;
        // _data holds the file path.
        Cursor history = new HistoryCursorLoader(app, null, "Gif_ResourceInfo", "Gif_HistoryInfo",
                null, null, null, null, null).loadInBackground();
        assertTrue(history.moveToFirst());
        assertEquals(path, history.getString(history.getColumnIndex("_data")));
        assertEquals(0, history.getInt(history.getColumnIndex("download_state")));
        history.close();
    }

    @Test
    public void aFailedDownloadLeavesTheGifToDownloadAgain() throws Exception {
        GiphyActivity activity = open();
        // Stopping the server before the tap makes the download fail. The server is restarted
        // afterwards and the field is reassigned, so tearDown stops a running server.
        server.stop();
        download(activity, 0);
        server = MaterialServer.start(tmp.getRoot());

        assertEquals(2, adapter(activity).getItem(0).getDownloadState());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, grid(activity).getChildAt(0).findViewById(R.id.gif_download_mark).getVisibility());
        // Tapping a failed item must start a fresh download, not finish the screen.
        tap(grid(activity), grid(activity).getChildAt(0));
        assertFalse(activity.isFinishing());
        assertEquals("norratec.intent.action.DOWNLOAD", shadowOf(app).getNextStartedService().getAction());
    }
}
