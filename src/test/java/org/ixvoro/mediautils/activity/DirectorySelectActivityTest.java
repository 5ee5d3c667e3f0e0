/*
 * Builds a small tree under AppStorage's root, with a Music folder holding Sub and song.mp3 plus
 * notes.txt and .hidden at the top, then opens DirectorySelectActivity in file mode or folder mode
 * and moves through it by tapping list rows by their text. The path label uses the /sdcard form,
 * while results carry absolute paths. Every row lookup goes through rows, which idles the main
 * looper so the list's children exist before it reads them. Below the root, the TO_ROOT and
 * TO_PARENT rows come first, ahead of the folder's entries.
 */
package org.ixvoro.mediautils.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.app.storage.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DirectorySelectActivityTest {

    /**
     * These two texts are compared literally with the list rows, so they must match the activity's
     * strings exactly.
     */
    private static final String TO_ROOT = "返回根目录";
    private static final String TO_PARENT = "返回上一级";

    /**
     * Kept so the file-mode test can compare the returned SavePath with this file's absolute path.
     */
    private File song;

    /** root: Music/{Sub/, song.mp3}, notes.txt, .hidden */
    @Before
    public void setUp() throws Exception {
        // Must run before getRootDir, which reads the state that init sets up.
        AppStorage.init(RuntimeEnvironment.getApplication());
        File root = AppStorage.getRootDir();
        File music = new File(root, "Music");
        // mkdirs also creates Music; it returns false when the tree is already there, which would
        // fail setup at once.
        assertTrue(new File(music, "Sub").mkdirs());
        song = new File(music, "song.mp3");
        assertTrue(song.createNewFile());
        assertTrue(new File(root, "notes.txt").createNewFile());
        // A dot file, used to check that hidden entries are left off the list.
        assertTrue(new File(root, ".hidden").createNewFile());
    }

    private DirectorySelectActivity open(boolean selectDir) {
        // The url and fileName extras are returned unchanged in the file-mode result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectorySelectActivity.class)
                .putExtra("SelectDir", selectDir)
                .putExtra("url", "http://music.example/song.mp3")
                .putExtra("fileName", "song.mp3");
        return Robolectric.buildActivity(DirectorySelectActivity.class, intent).setup().get();
    }

    @Test
    public void fileModeBrowsesFoldersAndTappingAFileReturnsIt() {
        DirectorySelectActivity activity = open(false);
        // In file mode the tool bar is hidden and the confirm view shown; folder mode shows the
        // tool bar instead.
        assertEquals(View.GONE, activity.findViewById(R.id.tool_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirm_view).getVisibility());
        // the root: no way up, hidden files left out
        assertEquals("/sdcard", label(activity));
        // Compared as sets because the order of the entries isn't asserted.
        assertEquals(new HashSet<>(Arrays.asList("Music", "notes.txt")), new HashSet<>(rows(activity)));

        tap(activity, "Music");
        assertEquals("/sdcard/Music", label(activity));
        List<String> rows = rows(activity);
        // Only the first two rows have a fixed order: TO_ROOT, then TO_PARENT.
        assertEquals(Arrays.asList(TO_ROOT, TO_PARENT), rows.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("Sub", "song.mp3")), new HashSet<>(rows.subList(2, 4)));

        tap(activity, "Sub");
        assertEquals("/sdcard/Music/Sub", label(activity));
        // Sub is empty, so only the two navigation rows remain.
        assertEquals(Arrays.asList(TO_ROOT, TO_PARENT), rows(activity));
        tap(activity, TO_PARENT);
        assertEquals("/sdcard/Music", label(activity));

        tap(activity, "song.mp3");

        // Tapping a file, rather than a folder, ends the activity with a result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(song.getAbsolutePath(), result.getStringExtra("SavePath"));
        assertEquals("http://music.example/song.mp3", result.getStringExtra("url"));
        assertEquals("song.mp3", result.getStringExtra("fileName"));
    }

    @Test
    public void folderModeReturnsTheFolderOnConfirm() {
        DirectorySelectActivity activity = open(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_bar).getVisibility());
        tap(activity, "Music");
        tap(activity, "Sub");
        tap(activity, TO_ROOT);
        assertEquals("/sdcard", label(activity));
        tap(activity, "Music");

        // The confirm button's id is spelled conform_btn in the layout.
        activity.findViewById(R.id.conform_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the folder's real path, not the "/sdcard" form of the label
        assertEquals(new File(AppStorage.getRootDir(), "Music").getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra("SavePath"));
    }

    private static String label(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_currentPath)).getText().toString();
    }

    /** The texts of the rows on screen, after a layout pass. */
    private static List<String> rows(Activity activity) {
        // The short idle lets the list lay out its rows after each change of folder.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        ListView list = activity.findViewById(R.id.dirlist);
        List<String> names = new ArrayList<>();
        // Only rows that have views are counted; the trees here are small enough that every row
        // fits.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(org.aurona.mediautils.R.id.file_name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity activity, String name) {
        // The child index works as the adapter position only because the list is never scrolled,
        // so child 0 is position 0.
        int position = rows(activity).indexOf(name);
        assertTrue(name + " not shown", position >= 0);
        ListView list = activity.findViewById(R.id.dirlist);
        // The position also serves as the row id passed to the click.
        list.performItemClick(list.getChildAt(position), position, position);
    }
}
