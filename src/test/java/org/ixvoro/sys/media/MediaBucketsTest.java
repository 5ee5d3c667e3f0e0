/*
 * Checks MediaBuckets, which splits a flat list of media items by folder and then by local
 * calendar day, newest first at each level. It also offers a per-folder map keyed by day string
 * and the newest time in each folder. Timestamps are built in local time, so day boundaries follow
 * the default time zone.
 */
package org.ixvoro.sys.media;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.ixvoro.sys.base.ImageMediaItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaBucketsTest {

    /**
     * Clearing first zeroes the seconds and milliseconds, so each timestamp is exact and
     * repeatable.
     */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2021, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * The bucket string also serves as the folder key given to getBucketItemsByDate and
     * getBucketDate.
     */
    private static ImageMediaItem item(String id, String bucket, long time) {
        return new ImageMediaItem(id, "/sd/" + bucket + "/" + id + ".png",
                Uri.parse("content://media/external/images/media/" + id), bucket, "name" + bucket, time);
    }

    private static List<String> ids(List<? extends MediaItemRes> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItemRes item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void groupsByFolderThenLocalDayNewestFirst() {
        // unsorted, two folders; 23:30 and 00:40 are on different local days
        MediaBuckets<ImageMediaItem> buckets = new MediaBuckets<>(Arrays.asList(
                item("s", "2", at(6, 0, 30)),
                item("a", "1", at(5, 8, 0)),
                item("b", "1", at(5, 23, 30)),
                item("c", "1", at(4, 12, 0)),
                item("d", "1", at(6, 0, 40))));

        List<List<List<ImageMediaItem>>> folders = buckets.getBuckets();
        // Folder 1 comes first because its newest item, d at 00:40 on the 6th, is later than s at
        // 00:30.
        assertEquals(2, folders.size());
        // folder 1 holds the newest item, d
        List<List<ImageMediaItem>> first = folders.get(0);
        assertEquals(3, first.size());
        assertEquals(Arrays.asList("d"), ids(first.get(0)));
        // Within one day, newer items come first: b at 23:30 before a at 08:00.
        assertEquals(Arrays.asList("b", "a"), ids(first.get(1)));
        assertEquals(Arrays.asList("c"), ids(first.get(2)));
        assertEquals(Arrays.asList("s"), ids(folders.get(1).get(0)));

        Map<String, List<ImageMediaItem>> days = buckets.getBucketItemsByDate().get("1");
        // Day keys are yyyy-MM-dd strings, iterated newest first.
        assertEquals(Arrays.asList("2021-03-06", "2021-03-05", "2021-03-04"), new ArrayList<>(days.keySet()));
        assertEquals(Arrays.asList("b", "a"), ids(days.get("2021-03-05")));
        // A folder's date is the time of its newest item.
        assertEquals(at(6, 0, 40), buckets.getBucketDate("1"));
        // A folder that is not present gives 0.
        assertEquals(0, buckets.getBucketDate("unknown"));
    }
}
