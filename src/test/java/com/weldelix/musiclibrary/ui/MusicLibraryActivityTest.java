/*
 * Runs the music library end to end. The local library opened by action
 * "norratec.intent.action.MUSIC_LIBRARY" has pages, a search list and an online library that it
 * starts for a result. A download service fills that online library, and cut bars turn tapped
 * positions into start and end times. setUp serves two online albums from a local MaterialServer,
 * whose URL goes into system property "materials.host". It registers a media folder of three WAV
 * files and makes every MediaPlayer source report 7000 ms. Helpers start activities as the
 * manifest resolves them, pump the main looper and read list rows. The picked track comes back as
 * the extras filePath, musicTitle, startTime and endTime.
 */
package com.weldelix.musiclibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weldelix.musiclibrary.DownloadService;
import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.resource.MusicListAdapter;
import com.weldelix.musiclibrary.resource.MusicTabAdapter;
import com.weldelix.musiclibrary.utils.AudioController;
import com.weldelix.musiclibrary.utils.DatabaseManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import materials.MaterialServer;
import mediastore.MediaFolder;
import mediastore.Wav;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicLibraryActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;
    private File online;
    private File morning;
    /**
     * openOnline keeps this intent so the download test can hand the online library's result back
     * to the local library with receiveResult.
     */
    private Intent onlineIntent;

    /** Online: Calm/Sea Waves.wav (7 s), Party/Drums.wav; media store: Music/{Morning Song 8 s, Evening Tune 6 s, Beep 3 s}. */
    @Before
    public void setUp() throws Exception {
        // the database helpers are kept in statics, which would outlive this test's app
        for (Field field : new Field[]{DatabaseManager.class.getDeclaredField("instance"),
                DatabaseManager.class.getDeclaredField("helper"), MusicLibraryActivity.class.getDeclaredField("dbHelper")}) {
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.set(null, null);
        }
        // The last argument is the track length in seconds, as the setUp comment lists. online is
        // Sea Waves in album Calm.
        online = Wav.write(tmp.newFolder("online", "Calm"), "Sea Waves.wav", 7);
        Wav.write(tmp.newFolder("online", "Party"), "Drums.wav", 2);
        // The server root is the "online" folder. Its subfolders Calm and Party become the two
        // album tabs that openOnline waits for.
        server = MaterialServer.start(online.getParentFile().getParentFile());
        System.setProperty("materials.host", server.getBaseUrl());
        File music = tmp.newFolder("media", "Music");
        morning = Wav.write(music, "Morning Song.wav", 8);
        Wav.write(music, "Evening Tune.wav", 6);
        Wav.write(music, "Beep.wav", 3);
        MediaFolder.register(music.getParentFile());
        // MediaInfo(7000, 0) gives every source a 7000 ms duration with no preparation delay,
        // whatever the WAV length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 0));
    }

    @After
    public void tearDown() {
        // The property is cleared so that no later test reads the stopped server's URL.
        System.clearProperty("materials.host");
        server.stop();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each a 10 ms sleep plus 50 ms of looper time. The final assertTrue
        // turns a timeout into a test failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A tap on a cut bar at the given share of its track. */
    public static void tapBar(View bar, float share) {
        // The tap lands inside the padding. For example, with width 200 and padding 10 on each
        // side, share 0.25 gives x = 10 + 0.25 * 180 = 55.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point and time, so the bar sees a tap and not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Starts the activity that the manifest gives the intent to, as the system would. */
    private Activity start(Intent intent) throws Exception {
        // The class name comes from the manifest. If no activity matches, resolveActivity gives
        // null and this line throws.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Opens the library as its callers do: the action, in this package. */
    private Activity open() throws Exception {
        // setPackage limits resolution to this app's own activities.
        return start(new Intent("norratec.intent.action.MUSIC_LIBRARY").setPackage(app.getPackageName()));
    }

    /** The titles listed on a page of the local library. */
    private List<String> page(Activity library, int tab) throws InterruptedException {
        ViewPager pager = library.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = ((MusicTabAdapter) pager.getAdapter()).getCurrentFragment().getView().findViewById(R.id.list_view);
        // Waits until every adapter item has a row view, so the titles cover the whole list; that
        // holds only while the list fits on screen.
        waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.music_name)).getText().toString());
        }
        return titles;
    }

    /** The online library that the local one opens from its "Online music" tab, on the first album. */
    private ListView openOnline(Activity library) throws Exception {
        ((TabLayout) library.findViewById(R.id.tab)).getTabAt(1).getCustomView().performClick();
        // The tab click starts the online library for a result. The captured intent is then
        // started by hand, because Robolectric does not launch it.
        onlineIntent = shadowOf(library).getNextStartedActivityForResult().intent;
        Activity activity = start(new Intent(onlineIntent));
        TabLayout tabs = activity.findViewById(R.id.tab);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("Calm", tabs.getTabAt(0).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return pager.getChildAt(0).findViewById(R.id.list_view);
    }

    /** Taps row 0's download button and runs the service it starts; a progress dialog shows till the row's end state. */
    private MusicItem download(ListView list) throws InterruptedException {
        list.getChildAt(0).findViewById(R.id.down_btn_container).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The tap only queues the service. The test builds the IntentService itself and handles
        // the intent on this thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("norratec.intent.action.DOWNLOAD", started.getAction());
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        // Waits for row 0's status to leave 2. The tests then expect 0 after a download that
        // completes and 1 after one that fails.
        waitFor(() -> !progress.isShowing() && ((MusicItem) list.getAdapter().getItem(0)).getDownloadStatus() != 2);
        return (MusicItem) list.getAdapter().getItem(0);
    }

    @Test
    public void downloadsCutsAndReturnsAnOnlineTrackToTheCaller() throws Exception {
        Activity library = open();
        ListView list = openOnline(library);
        MusicItem item = download(list);
        // A completed download has status 0 and a file of the same length as the served WAV.
        assertEquals(0, item.getDownloadStatus());
        assertEquals(online.length(), new File(item.getPath()).length());
        // Page 0 lists At_The_Fair and then the downloaded track.
        assertEquals(List.of("At_The_Fair", "Sea Waves"), page(library, 0));

        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View bar = list.getChildAt(0).findViewById(org.norratec.onlinemusiclibrary.R.id.music_cut_seekbar);
        tapBar(bar, 0.25f);
        // Taps at 0.25 and 0.75 of the 7000 ms duration give 1750 and 5250, the startTime and
        // endTime asserted below.
        tapBar(bar, 0.75f);
        list.getChildAt(0).findViewById(R.id.add_btn).performClick();
        Activity onlineLibrary = (Activity) list.getContext();
        assertTrue(onlineLibrary.isFinishing());
        // Robolectric does not deliver results between activities, so the online library's code
        // and intent are passed back by hand.
        shadowOf(library).receiveResult(onlineIntent, shadowOf(onlineLibrary).getResultCode(),
                shadowOf(onlineLibrary).getResultIntent());

        // The local library finishes once it receives the result and passes the pick on to its own
        // caller as RESULT_OK.
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        Intent result = shadowOf(library).getResultIntent();
        assertEquals(item.getPath(), result.getStringExtra("filePath"));
        assertEquals("Sea Waves", result.getStringExtra("musicTitle"));
        assertEquals(1750, result.getIntExtra("startTime", -1));
        assertEquals(5250, result.getIntExtra("endTime", -1));
    }

    @Test
    public void aDownloadFromAServerThatIsDownLeavesTheTrackDownloadable() throws Exception {
        ListView list = openOnline(open());
        // The server is stopped before the tap, so the download cannot complete.
        server.stop();
        assertEquals(1, download(list).getDownloadStatus());
        // After the failure the download button is visible again, so the track can be retried.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.down_btn_container).getVisibility());
    }

    /** Two rows on the album, so two holders hear the end of row 0's download. */
    @Test
    public void aFinishedDownloadIsReportedOnceWhateverTheRowsOnScreen() throws Exception {
        // Rain is added to album Calm, giving it two rows.
        Wav.write(online.getParentFile(), "Rain.wav", 2);
        ListView list = openOnline(open());
        MusicListAdapter adapter = (MusicListAdapter) list.getAdapter();
        // The adapter's own callback is read by reflection and wrapped. The wrapper records
        // finished URLs and still forwards every call.
        Field field = MusicListAdapter.class.getDeclaredField("downloadCallback");
        field.setAccessible(true);
        MusicListAdapter.DownloadCallback screen = (MusicListAdapter.DownloadCallback) field.get(adapter);
        List<String> finished = new ArrayList<>();
        adapter.setDownloadCallback(new MusicListAdapter.DownloadCallback() {
            @Override
            public void onDownloadProgress(String url, int progress) {
                screen.onDownloadProgress(url, progress);
            }

            @Override
            public void onDownloadFinished(String url) {
                finished.add(url);
                screen.onDownloadFinished(url);
            }

            @Override
            public void onDownloadStart(String url) {
                screen.onDownloadStart(url);
            }
        });
        String url = ((MusicItem) adapter.getItem(0)).getUrl();
        assertEquals(0, download(list).getDownloadStatus());
        // Two more seconds of looper time let any repeated finish report arrive before the count
        // is checked.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(List.of(url), finished);
    }

    /** Types the word in the search field; the search list lies over the pager. */
    private static ListView search(Activity library, String word) {
        ((EditText) library.findViewById(R.id.search_view)).setText(word);
        // Child 1 of the pager's parent is the search list.
        return (ListView) ((ViewGroup) library.findViewById(R.id.viewpager).getParent()).getChildAt(1);
    }

    /** Types a word into the search box and uses the first track found. */
    private Intent pick(String word) throws Exception {
        Activity library = open();
        ListView list = search(library, word);
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.getChildAt(0).findViewById(R.id.add_btn).performClick();
        // A local pick sets RESULT_OK on the library directly, with no online step.
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        return shadowOf(library).getResultIntent();
    }

    @Test
    public void listsLocalTracksAndReturnsOneFoundBySearch() throws Exception {
        // tracks of 5 s or less are left out
        assertEquals(List.of("Evening Tune", "Morning Song"), page(open(), 2));

        // endTime 8000 is the file's 8 s, not the 7000 ms the player shadow reports.
        Intent result = pick("Morn");
        assertEquals(morning.getPath(), result.getStringExtra("filePath"));
        assertEquals("Morning Song", result.getStringExtra("musicTitle"));
        assertEquals(0, result.getIntExtra("startTime", -1));
        assertEquals(8000, result.getIntExtra("endTime", -1));
    }

    @Test
    public void aTrackPickedAfterCuttingAnotherIsReturnedWhole() throws Exception {
        Activity library = open();
        // "n" matches Evening Tune and Morning Song but not Beep.
        ListView list = search(library, "n");
        waitFor(() -> list.getChildCount() == 2);
        // Evening Tune (6 s) cut to start at a quarter, then Morning Song (8 s) picked instead
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tapBar(list.getChildAt(0).findViewById(org.norratec.onlinemusiclibrary.R.id.music_cut_seekbar), 0.25f);
        // The second row is picked after the first row's cut. The result below expects 0 to 8000,
        // so the cut does not carry over to it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.getChildAt(1).findViewById(R.id.add_btn).performClick();

        Intent result = shadowOf(library).getResultIntent();
        assertEquals(morning.getPath(), result.getStringExtra("filePath"));
        assertEquals(0, result.getIntExtra("startTime", -1));
        assertEquals(8000, result.getIntExtra("endTime", -1));
    }

    @Test
    public void aTrackThatCannotBeReadLeavesTheNextOnePlaying() throws Exception {
        // the library plays a path as a file: URI without authority
        android.net.Uri evening = new android.net.Uri.Builder().scheme("file")
                .path(new File(morning.getParentFile(), "Evening Tune.wav").getPath()).build();
        org.robolectric.shadows.util.DataSource unreadable = org.robolectric.shadows.util.DataSource.toDataSource(app, evening);
        // A null MediaInfo makes the shadow player fail to prepare Evening Tune, while every other
        // source still gets 7000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(unreadable) ? null : new ShadowMediaPlayer.MediaInfo(7000, 0));
        Activity library = open();
        Field field = MusicLibraryActivity.class.getDeclaredField("musicPlayer");
        field.setAccessible(true);
        AudioController player = (AudioController) field.get(library);
        field = AudioController.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // as a device: a call in a state that does not allow it moves the player to its error state
        shadowOf((android.media.MediaPlayer) field.get(player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ListView list = search(library, "n");
        waitFor(() -> list.getChildCount() == 2);
        // The unreadable Evening Tune is played first, then Morning Song. The player must end up
        // playing the second.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertTrue(player.isPlaying());
    }

    @Test
    public void historyListsThePickedTracks() throws Exception {
        pick("Even");
        // Page 3 is expected to list the track picked by search in the step before.
        assertEquals(List.of("Evening Tune"), page(open(), 3));
    }
}
