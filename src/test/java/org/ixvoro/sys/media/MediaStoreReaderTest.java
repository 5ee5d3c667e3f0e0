/*
 * Checks MediaStoreReader against Robolectric's content resolver, filled by the MediaFolder helper
 * with real files in a temporary folder. Rows whose file no longer exists are dropped. An image
 * row with no time taken falls back to date added, then to date modified, with seconds turned into
 * milliseconds.
 */
package org.ixvoro.sys.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import mediastore.MediaFolder;

import org.ixvoro.mutimediaselector.pick.e.MediaQuery;
import org.ixvoro.sys.base.ImageMediaItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rowsWhoseFileIsGoneAreSkipped() throws Exception {
        File dir = tmp.newFolder("Camera");
        File kept = MediaFolder.image(dir, "a.png", 40, 30, 1614942000000L);
        File gone = MediaFolder.image(dir, "b.png", 40, 30, 1614942000000L);
        File clip = MediaFolder.clip(dir, "v.mp4", 3000, 320, 240, 1614942000000L);
        MediaFolder.register(dir);
        // Deleting the files after they are registered leaves rows that point at missing files.
        assertTrue(gone.delete() && clip.delete());

        List<ImageMediaItem> images = MediaStoreReader.readImages(resolver);
        assertEquals(1, images.size());
        // Only the file that still exists survives, and the folder name becomes its bucket display
        // name.
        assertEquals(kept.getPath(), images.get(0).getPath());
        assertEquals("Camera", images.get(0).getBucketDisplayName());
        // The only video's file was deleted, so no videos are returned.
        assertTrue(MediaStoreReader.readVideos(resolver).isEmpty());
        // the loaders hand on null for nothing found
        assertNull(new MediaQuery(0).loadSource(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingTimeTakenFallsBackToAddedThenModified() throws Exception {
        File dir = tmp.newFolder("Camera");
        MediaFolder.image(dir, "a.png", 40, 30, 1614942000000L);
        MediaFolder.register(dir);
        ContentValues values = new ContentValues();
        // A datetaken of 0 counts as missing.
        values.put("datetaken", 0);
        values.put("date_added", 1614900000L);
        values.put("date_modified", 1614800000L);
        // A null selection updates every image row, and here there is only one.
        resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, null, null);
        // date_added is in seconds: 1614900000 × 1000 = 1614900000000 ms.
        assertEquals(1614900000000L, MediaStoreReader.readImages(resolver).get(0).getDateTaken());

        // With date_added also 0, the reader falls back to date_modified.
        values.put("date_added", 0);
        resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, null, null);
        assertEquals(1614800000000L, MediaStoreReader.readImages(resolver).get(0).getDateTaken());
    }
}
