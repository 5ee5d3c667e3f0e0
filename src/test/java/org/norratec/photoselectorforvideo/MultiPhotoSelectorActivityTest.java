/*
 * Robolectric tests that drive the multi-photo picker against PNG files written under a temporary
 * folder and registered with MediaFolder. Each test starts a Picker subclass through start(),
 * which waits until the picker's load is over, then clicks real views and checks adapter counts,
 * row texts, toasts and what the picker handed to its callbacks. The first test covers the folder
 * list, grouping by day, the order of picks and back navigation. The second covers the 60-photo
 * cap and deleting from the selected panel. The third covers a folder with no images.
 */
package org.norratec.photoselectorforvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mediastore.MediaFolder;

import org.ixvoro.sys.base.ImageMediaItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiPhotoSelectorActivityTest {

    /** The smallest picker: it records what the selected-image panel hands on. */
    public static class Picker extends MultiPhotoSelectorActivity {
        /**
         * Stays null until a confirm reaches onConfirmWithItems, so reading it before any confirm
         * throws a NullPointerException.
         */
        List<Uri> uris;
        /**
         * Copied rather than kept, so the asserts see the list as it was at confirm time even if
         * the picker later changes the list it passed.
         */
        List<ImageMediaItem> items;
        /**
         * Holds every item passed to onItemDeselected, in call order; the cap test expects exactly
         * one entry after a single delete.
         */
        final List<ImageMediaItem> deselected = new ArrayList<>();

        /**
         * True while the inherited processDialog field is set; start() passes this check to
         * MediaFolder.awaitLoad to wait for the load to finish.
         */
        boolean loading() {
            return processDialog != null;
        }

        /**
         * Left empty, because the tests only check the onConfirmWithItems path.
         */
        @Override
        public void onConfirm(List<Uri> selectedImages) {
        }

        @Override
        public void onConfirmWithItems(List<Uri> selectedImages, List<ImageMediaItem> imageItems) {
            uris = selectedImages;
            items = new ArrayList<>(imageItems);
        }

        @Override
        public void onItemDeselected(ImageMediaItem item) {
            deselected.add(item);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * clear() zeroes every field first, so minutes, seconds and milliseconds are 0 and the default
     * time zone applies; for example, at(5, 18) is 18:00 on 2021-03-05 local time.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2021, Calendar.MARCH, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** Starts the picker on the folder and waits (bounded) until its load has ended. */
    private static ActivityController<Picker> start(File root) {
        // The folder is registered before the activity is built and set up, so the picker's load
        // sees these files.
        MediaFolder.register(root);
        ActivityController<Picker> controller = Robolectric.buildActivity(Picker.class).setup();
        MediaFolder.awaitLoad(controller.get()::loading);
        return controller;
    }

    /** Runs the main looper's layout passes and posted work. */
    private static void settle() {
        // The main looper is paused under Robolectric, so posted layout and adapter work only runs
        // here; idleFor(100 ms) also runs tasks posted with delays up to 100 ms, which getChildAt
        // needs before it returns rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The id must name a TextView inside the row; any other view type fails the cast.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void picksTwoImagesFromAFolderByDate() throws Exception {
        File root = tmp.newFolder("sd");
        File camera = new File(root, "Camera");
        // Camera gets a (day 5, 9:00), b (day 5, 18:00) and c (day 4, 12:00); Screenshots gets
        // only s (day 6, 10:00), so Screenshots has the newest photo.
        MediaFolder.image(camera, "a.png", 40, 30, at(5, 9));
        File b = MediaFolder.image(camera, "b.png", 40, 30, at(5, 18));
        File c = MediaFolder.image(camera, "c.png", 40, 30, at(4, 12));
        MediaFolder.image(new File(root, "Screenshots"), "s.png", 30, 40, at(6, 10));
        Picker picker = start(root).get();

        // folders newest first, with their counts
        ListView folders = picker.findViewById(R.id.lv_folder);
        // Two folders, ordered by newest photo: Screenshots (day 6) first, then Camera (day 5),
        // with counts 1 and 3.
        assertEquals(2, folders.getAdapter().getCount());
        assertEquals("Screenshots", text(folders.getChildAt(0), R.id.title));
        assertEquals("1", text(folders.getChildAt(0), R.id.info));
        assertEquals("Camera", text(folders.getChildAt(1), R.id.title));
        assertEquals("3", text(folders.getChildAt(1), R.id.info));

        // Position 1 is Camera; settle() then lets the image list lay out its rows.
        folders.performItemClick(folders.getChildAt(1), 1, folders.getAdapter().getItemId(1));
        settle();

        // one header and one grid row per day, newest day first
        ListView images = picker.findViewById(R.id.plv_image);
        assertEquals(View.VISIBLE, images.getVisibility());
        // The four rows are: header for day 5, a grid row holding b and a, header for day 4, and a
        // grid row holding c.
        assertEquals(4, images.getAdapter().getCount());
        assertEquals("2021-03-05", text(images.getChildAt(0), R.id.textItem));
        RecyclerView day5 = images.getChildAt(1).findViewById(R.id.item_recycler_view);
        assertEquals(2, day5.getAdapter().getItemCount());
        assertEquals("2021-03-04", text(images.getChildAt(2), R.id.textItem));
        RecyclerView day4 = images.getChildAt(3).findViewById(R.id.item_recycler_view);

        // Within a day the newest photo comes first, so child 0 of day 5 is b (18:00) rather than
        // a (9:00).
        day5.getChildAt(0).performClick(); // b, the newest
        day4.getChildAt(0).performClick(); // c
        picker.findViewById(R.id.btn_confirm).performClick();

        // The items come back in click order (b, then c), and uris lines up with items index by
        // index.
        assertEquals(2, picker.items.size());
        assertEquals(b.getPath(), picker.items.get(0).getPath());
        assertEquals(c.getPath(), picker.items.get(1).getPath());
        assertEquals(picker.items.get(0).getUri(), picker.uris.get(0));
        assertEquals(picker.items.get(1).getUri(), picker.uris.get(1));

        // back leaves the folder for the folder list, then closes the screen
        picker.onBackPressed();
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void selectionStopsAtSixtyAndRemovingFreesASlot() throws Exception {
        File root = tmp.newFolder("sd");
        File file = MediaFolder.image(new File(root, "Camera"), "a.png", 40, 30, at(5, 9));
        Picker picker = start(root).get();
        // 61 clicks with distinct ids 0 to 60 all pointing at the same file; the 61st goes over
        // the cap, which raises the toast while the counter stays at 60 / 60.
        for (int i = 0; i < 61; i++) {
            // A null view is passed, so onItemClick must work from the item alone.
            picker.onItemClick(new ImageMediaItem(String.valueOf(i), file.getPath(),
                    Uri.parse("content://media/external/images/media/" + i), "1", "Camera", i), null);
        }
        settle();
        assertEquals("You can select up to 60 photos.", ShadowToast.getTextOfLatestToast());
        TextView info = picker.findViewById(R.id.tv_selected_info);
        assertEquals("Selected 60 / 60", info.getText().toString());

        RecyclerView selected = picker.findViewById(R.id.rv_selected);
        // The delete button's tag holds its position in the selection as an Integer; since item i
        // was the i-th one picked, that position equals the id of the removed item.
        View delete = selected.getChildAt(0).findViewById(R.id.delete);
        int position = (Integer) delete.getTag();
        delete.performClick();

        assertEquals(1, picker.deselected.size());
        assertEquals(String.valueOf(position), picker.deselected.get(0).getId());
        assertEquals("Selected 59 / 60", info.getText().toString());
        // After the delete, confirm hands on 59 items and the removed one is not among them.
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(59, picker.items.size());
        assertFalse(picker.items.contains(picker.deselected.get(0)));
    }

    @Test
    public void emptyFolderShowsNoPictureAndConfirmWarns() throws Exception {
        // The folder is empty, so the load ends with no images at all.
        ActivityController<Picker> controller = start(tmp.newFolder("sd"));
        Picker picker = controller.get();
        assertEquals("No picture!", ShadowToast.getTextOfLatestToast());
        // With nothing found, the folder list is never given an adapter.
        assertNull(((ListView) picker.findViewById(R.id.lv_folder)).getAdapter());

        // Confirming with nothing selected shows a toast but still calls onConfirmWithItems, with
        // an empty list; otherwise items would be null here.
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals("No image", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.items.isEmpty());
        // The controller is driven through pause, stop and destroy to check that teardown after an
        // empty load does not throw.
        controller.pause().stop().destroy();
    }
}
