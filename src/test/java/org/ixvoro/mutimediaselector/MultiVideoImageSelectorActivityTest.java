/*
 * Drives MultiVideoImageSelectorActivity under Robolectric through Picker, a subclass that records
 * what confirm and delete hand on. Media files are placed by MediaFolder under a temporary root.
 * Each test starts the picker over that root and picks a media type. It then waits for the load to
 * end and runs the main looper before it reads the folder list, the grid and the selected panel.
 * The tests cover picking a video and then an image, the toast for an empty type, the cap of fifty
 * items with delete, the short-video warning, and a video load that answers after the switch to
 * images.
 */
package org.ixvoro.mutimediaselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediastore.MediaFolder;
import mediastore.MediaStoreProvider;

import org.aurona.mutimediaselector.R;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiVideoImageSelectorActivityTest {

    /** The smallest picker: it records what the selected panel hands on. */
    public static class Picker extends MultiVideoImageSelectorActivity {
        /**
         * Set by onConfirmWithItems, so it stays null until confirm is pressed.
         */
        List<MediaItemRes> items;
        List<Uri> uris;
        final List<MediaItemRes> deleted = new ArrayList<>();

        /**
         * A load counts as running while processDialog is set; awaitLoad polls this until it turns
         * false.
         */
        boolean loading() {
            return processDialog != null;
        }

        /**
         * Left empty because the tests read the result from onConfirmWithItems instead.
         */
        @Override
        public void onConfirm(List<Uri> resultList) {
        }

        @Override
        public void onConfirmWithItems(List<Uri> resultList, List<MediaItemRes> itemList) {
            uris = resultList;
            // The list is copied, so later changes to the activity's list can't alter what the
            // test checks.
            items = new ArrayList<>(itemList);
        }

        @Override
        public void onItemSelected(MediaItemRes item) {
            // A delete in the selected panel reaches this callback, and the item is kept for the
            // delete test's checks.
            deleted.add(item);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Noon of the given day in one fixed month, with the other fields cleared first, used as the
     * file time behind the grid's date header.
     */
    private static long at(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2021, Calendar.MARCH, day, 12, 0);
        return c.getTimeInMillis();
    }

    private static Picker start(File root) {
        // The root is registered before the activity is built and set up.
        MediaFolder.register(root);
        return Robolectric.buildActivity(Picker.class).setup().get();
    }

    /** Waits (bounded) until the picker's load has ended, then runs layout and posted work. */
    private static void awaitLoad(Picker picker) {
        MediaFolder.awaitLoad(picker::loading);
    }

    private static void settle() {
        // Runs the main-looper work due within the next 100 ms, such as posted layout and adapter
        // updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the only folder and taps the first item under its date header. */
    private static void pickFirst(Picker picker, String folder, String day) {
        ListView folders = picker.findViewById(R.id.lv_folder);
        // Each test root puts one file in each folder, so exactly one folder row showing a count
        // of "1" is expected.
        assertEquals(1, folders.getAdapter().getCount());
        View row = folders.getChildAt(0);
        assertEquals(folder, text(row, R.id.title));
        assertEquals("1", text(row, R.id.info));
        folders.performItemClick(row, 0, 0);
        settle();
        RecyclerView grid = picker.findViewById(R.id.plv_image);
        // The grid holds two rows: the date header at position 0 and the only item at 1, which is
        // why the tap goes to child 1.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(day, text(grid.getChildAt(0), R.id.textItem));
        grid.getChildAt(1).findViewById(R.id.iv_item).performClick();
    }

    @Test
    public void picksAVideoThenAnImageAndHandsOnTheWholeVideo() throws Exception {
        File root = tmp.newFolder("sd");
        File clip = MediaFolder.clip(new File(root, "Movies"), "v.mp4", 5000, 320, 240, at(6));
        File image = MediaFolder.image(new File(root, "Camera"), "a.png", 40, 30, at(5));
        Picker picker = start(root);

        picker.selectMediaType(2); // videos first, with both tabs
        awaitLoad(picker);
        ListView folders = picker.findViewById(R.id.lv_folder);
        // The video folder's row shows the video icon; after the switch to images the same row
        // hides it.
        assertEquals(View.VISIBLE, folders.getChildAt(0).findViewById(R.id.video_icon_imgView).getVisibility());
        pickFirst(picker, "Movies", "2021-03-06");
        RecyclerView grid = picker.findViewById(R.id.plv_image);
        // The 5000 ms duration is shown as 00:05 on the item.
        assertEquals("00:05", text(grid.getChildAt(1), R.id.time_textView));

        // The image tab starts a new load, so awaitLoad is called again before the list is read.
        picker.findViewById(R.id.tv_top_image).performClick();
        awaitLoad(picker);
        assertEquals(View.GONE, folders.getChildAt(0).findViewById(R.id.video_icon_imgView).getVisibility());
        pickFirst(picker, "Camera", "2021-03-05");

        // Confirm hands on the items in the order they were picked, with the video first.
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(2, picker.items.size());
        VideoMediaItem video = (VideoMediaItem) picker.items.get(0);
        assertEquals(clip.getPath(), video.getPath());
        assertEquals(5000, video.getDuration());
        assertEquals(320, video.getWidth());
        // The video was never cut, so it is handed on whole: clip 0..5000 ms, which is its full
        // duration.
        assertFalse(video.isClipped());
        assertEquals(0, video.getClipStart());
        assertEquals(5000, video.getClipEnd());
        assertTrue(picker.items.get(1) instanceof ImageMediaItem);
        assertEquals(image.getPath(), picker.items.get(1).getPath());
        // The first URI handed on is the video's own URI.
        assertEquals(video.getUri(), picker.uris.get(0));
    }

    @Test
    public void emptyTypeShowsItsToastAndTheOtherTabStillLoads() throws Exception {
        File root = tmp.newFolder("sd");
        MediaFolder.clip(new File(root, "Movies"), "v.mp4", 5000, 320, 240, at(6));
        Picker picker = start(root);

        picker.selectMediaType(1); // images only: there are none
        awaitLoad(picker);
        // With no images the toast shows and the folder list is left without an adapter.
        assertEquals("No Image in Sd!", ShadowToast.getTextOfLatestToast());
        ListView folders = picker.findViewById(R.id.lv_folder);
        assertNull(folders.getAdapter());

        // The video tab still loads after the empty result, and the toast count stays at one, so
        // the video load adds no toast.
        picker.onVideoTabClick();
        awaitLoad(picker);
        assertEquals(1, folders.getAdapter().getCount());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void selectionStopsAtFiftyAndDeleteReportsTheItem() throws Exception {
        File root = tmp.newFolder("sd");
        File file = MediaFolder.image(new File(root, "Camera"), "a.png", 40, 30, at(5));
        Picker picker = start(root);
        // 51 selections go in against a cap of 50, so the last one is refused with a toast and the
        // counter stays at 50 / 50.
        for (int i = 0; i < 51; i++) {
            picker.selectMedia(new ImageMediaItem(String.valueOf(i), file.getPath(),
                    Uri.parse("content://media/external/images/media/" + i), "1", "Camera", i), null);
        }
        settle();
        assertEquals("You can select up to 50 items.", ShadowToast.getTextOfLatestToast());
        TextView info = picker.findViewById(R.id.tv_selected_info);
        assertEquals("Selected 50 / 50", info.getText().toString());

        RecyclerView selected = picker.findViewById(R.id.rv_selected);
        View delete = selected.getChildAt(0).findViewById(R.id.delete);
        // The delete button's tag holds the item's position, and the test expects it to equal the
        // deleted item's id, since ids were given as 0..50 in order.
        int position = (Integer) delete.getTag();
        delete.performClick();

        assertEquals(1, picker.deleted.size());
        assertEquals(String.valueOf(position), picker.deleted.get(0).getId());
        // The count drops to 49, and the deleted item is missing from the confirmed list.
        assertEquals("Selected 49 / 50", info.getText().toString());
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(49, picker.items.size());
        assertFalse(picker.items.contains(picker.deleted.get(0)));
    }

    @Test
    public void shortVideoWarnsButIsAddedWhole() throws Exception {
        Picker picker = start(tmp.newFolder("sd"));
        // A 1500 ms video that is cut to 200..900 ms before it is selected.
        VideoMediaItem clip = new VideoMediaItem("1", "/sd/v.mp4", Uri.parse("content://media/external/video/media/1"),
                "1", "Movies", 0, 320, 240, 0, 1500);
        clip.setCutRange(true, 200, 900);
        picker.selectMedia(clip, null);
        // The short length brings up the warning toast, but the video is still selected.
        assertEquals("video is too short and may fail to save!", ShadowToast.getTextOfLatestToast());

        picker.findViewById(R.id.btn_confirm).performClick();
        VideoMediaItem added = (VideoMediaItem) picker.items.get(0);
        // The copy that is handed on is reset to the whole clip, 0..1500 ms, while the item passed
        // in stays cut.
        assertFalse(added.isClipped());
        assertEquals(0, added.getClipStart());
        assertEquals(1500, added.getClipEnd());
        assertTrue(clip.isClipped()); // the grid's item is left as it was
    }

    /** The store, whose video query waits till the test lets it answer. */
    public static class SlowVideoStore extends MediaStoreProvider {
        /**
         * The latch is static and counts down once per class load; once released, later video
         * queries no longer wait.
         */
        static final CountDownLatch answer = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only video URIs are held back, until countDown or for at most 10 seconds, so image
            // queries answer at once.
            if (uri.toString().contains("video")) {
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void aVideoLoadThatEndsAfterTheSwitchToImagesIsDropped() throws Exception {
        File root = tmp.newFolder("sd");
        MediaFolder.clip(new File(root, "Movies"), "v.mp4", 5000, 320, 240, at(6));
        MediaFolder.image(new File(root, "Camera"), "a.png", 40, 30, at(5));
        // Registers SlowVideoStore for the media authority over the root, in place of
        // MediaFolder.register.
        Robolectric.setupContentProvider(SlowVideoStore.class, "media").setFolder(root);
        Picker picker = Robolectric.buildActivity(Picker.class).setup().get();
        // The video load blocks in the store, and the switch to images comes before it can answer.
        picker.selectMediaType(2);
        picker.findViewById(R.id.tv_top_image).performClick();
        awaitLoad(picker);
        // The video query is released only after the image load has ended; the sleep and settle
        // give its late result time to come back.
        SlowVideoStore.answer.countDown();
        Thread.sleep(500);
        settle();
        ListView folders = picker.findViewById(R.id.lv_folder);
        // The list still shows the image folder, so the late video result did not replace it.
        assertEquals("Camera", text(folders.getChildAt(0), R.id.title));

        // the images again, from the cache
        picker.findViewById(R.id.tv_top_image).performClick();
        awaitLoad(picker);
        // A second tap on the image tab loads again, and the list still shows Camera.
        assertEquals("Camera", text(folders.getChildAt(0), R.id.title));
    }
}
