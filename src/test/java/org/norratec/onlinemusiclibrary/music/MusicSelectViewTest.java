/*
 * Robolectric tests of MusicSelectView over an online music list. setUp writes two WAV files,
 * serves them through MaterialServer via "materials.host", runs MusicLoader and waits until the
 * database holds three tracks. open() puts a new panel in an activity and captures its onPlay call
 * into played and times. download() taps row 1's download button and runs DownloadMusicService on
 * the started intent. The tests expect download status 0 after a good download and 1 with the
 * server stopped, the download still found by a panel opened later, and the times handed on after
 * cutting.
 */
package org.norratec.onlinemusiclibrary.music;

import static com.weldelix.musiclibrary.ui.MusicLibraryActivityTest.tapBar;
import static com.weldelix.musiclibrary.ui.MusicLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import common.app.storage.AppStorage;
import materials.MaterialServer;
import mediastore.Wav;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.norratec.onlinemusiclibrary.R;
import org.norratec.onlinemusiclibrary.music.data.MusicDatabase;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;
    private File track;

    /**
     * The stand-in serves Alpha Song.wav (4 s) and Beta.wav; the list is loaded into the database,
     * after the app's own track (assets/music).
     */
    @Before
    public void setUp() throws Exception {
        AppStorage.init(app);
        // A 4-second track makes the cut points at 25 % and 75 % come to 1000 and 3000 ms.
        track = Wav.write(tmp.getRoot(), "Alpha Song.wav", 4);
        Wav.write(tmp.getRoot(), "Beta.wav", 2);
        server = MaterialServer.start(tmp.getRoot());
        System.setProperty("materials.host", server.getBaseUrl());
        MusicLoader.create().start(app);
        // Uses the helper from MusicLibraryActivityTest; three tracks are the two served files
        // plus one more.
        waitFor(() -> storedTracks() == 3);
    }

    @After
    public void tearDown() {
        System.clearProperty("materials.host");
        server.stop();
    }

    private int storedTracks() {
        // A new database object is opened on each call and closed in finally, even if getMusicList
        // throws.
        MusicDatabase database = new MusicDatabase();
        database.open(app, app.getString(R.string.app_name), "MusicInfo.sq3");
        try {
            return database.getMusicList().size();
        } finally {
            database.close();
        }
    }

    /**
     * Single-element arrays held in final fields, so the anonymous listener can write into them.
     */
    private final String[] played = new String[1];
    /**
     * times[0] receives playedTime and times[1] totalTime.
     */
    private final int[] times = new int[2];

    /** The panel in an activity, its played track kept in played/times. */
    private MusicSelectView open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MusicSelectView view = new MusicSelectView(activity);
        view.setOnMusicSelectViewListener(new MusicSelectView.MusicSelectListener() {
            public void onBack() {
            }

            public void onScanRequest() {
            }

            public void onPlay(String musicFile, int playedTime, int totalTime) {
                played[0] = musicFile;
                times[0] = playedTime;
                times[1] = totalTime;
            }
        });
        activity.setContentView(view);
        // Idles 100 ms so the list loads and lays out before rows are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return view;
    }

    /** Taps the download button of row 1 (Alpha Song) and runs the download service it starts. */
    private MusicItem download(ListView list) {
        // Row 1 is Alpha Song; row 0 holds the track that is not served.
        list.getChildAt(1).findViewById(R.id.down_btn_container).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work on the test thread, so the download is over when it
        // returns.
        Robolectric.buildIntentService(DownloadMusicService.class, started).create().handleIntent();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The item is read from the adapter after idling, so its status reflects the download.
        return (MusicItem) list.getAdapter().getItem(1);
    }

    @Test
    public void downloadsCutsAndHandsOnAnOnlineTrack() throws Exception {
        ListView list = open().findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(0, download(list).getDownloadStatus());

        // a panel opened later finds the download in the database
        list = open().findViewById(R.id.listview);
        // A second open builds a new panel, so row 1's status and path must come from the
        // database.
        MusicItem item = (MusicItem) list.getAdapter().getItem(1);
        assertEquals("Alpha Song", item.getTitle());
        assertEquals(0, item.getDownloadStatus());
        // A length equal to the served file's shows the whole file was stored.
        assertEquals(track.length(), new File(item.getPath()).length());

        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        View bar = list.getChildAt(1).findViewById(R.id.music_cut_seekbar);
        // Taps at 0.25 and 0.75 of the bar on a 4000 ms track; the expected times are 0.25 × 4000
        // = 1000 and 0.75 × 4000 = 3000 ms.
        tapBar(bar, 0.25f);
        tapBar(bar, 0.75f);
        list.getChildAt(1).findViewById(R.id.add_btn).performClick();
        assertEquals(item.getPath(), played[0]);
        assertEquals(1000, times[0]);
        assertEquals(3000, times[1]);
    }

    @Test
    public void aDownloadFromAServerThatIsDownLeavesTheTrackDownloadable() throws Exception {
        ListView list = open().findViewById(R.id.listview);
        // The server is stopped before the tap, so the download fails, its status is 1 and the
        // download button shows again.
        server.stop();
        assertEquals(1, download(list).getDownloadStatus());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.down_btn_container).getVisibility());
    }
}
