/*
 * Checks BitmapSaver.saveBitmap, which reports through OnSaveListener after the call returns, via
 * the main looper. The listener appends the path and Uri on success, or the exception on failure,
 * to one list. awaitOutcome polls that list, so the entry count shows which callback ran. Success
 * must leave a decodable JPEG in the app pictures folder that was passed to the media scanner.
 * Failure must leave the folder's file count unchanged.
 */
package org.ixvoro.sys.io.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapSaverTest {

    private final List<Object> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    private final OnSaveListener listener = new OnSaveListener() {
        @Override
        public void onSaved(String path, Uri uri) {
            events.add(path);
            events.add(uri);
        }

        @Override
        public void onSaveFailed(Exception e) {
            events.add(e);
        }
    };

    /** Runs main-looper posts until the save reports. */
    private void awaitOutcome() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, run before the checks proceed with
        // whatever has arrived.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesADecodableJpegInTheAppPicturesFolderAndReportsPathAndUri() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        BitmapSaver.saveBitmap(context, bitmap, SaveDir.PICTURESAPPDIR, Bitmap.CompressFormat.JPEG, listener);
        awaitOutcome();

        // Exactly two entries means onSaved ran once and onSaveFailed never ran.
        assertEquals(2, events.size());
        File file = new File((String) events.get(0));
        assertEquals(SaveDir.PICTURESAPPDIR.getDir(context), file.getParentFile());
        assertTrue(file.getName().startsWith("IMG_") && file.getName().endsWith(".jpg"));
        assertEquals(Uri.fromFile(file), events.get(1));
        Bitmap read = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(read);
        assertEquals(40, read.getWidth());
        assertEquals(30, read.getHeight());
        // Robolectric records each path handed to the media scanner, so this proves the new file
        // was announced.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void aFailedSaveReportsTheErrorAndLeavesNoFile() throws Exception {
        int before = fileCount();
        // A null bitmap must end in a NullPointerException delivered to onSaveFailed, not thrown
        // to the caller.
        BitmapSaver.saveBitmap(context, null, SaveDir.PICTURESAPPDIR, Bitmap.CompressFormat.PNG, listener);
        awaitOutcome();

        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof NullPointerException);
        assertEquals(before, fileCount());
    }

    private int fileCount() {
        String[] names = SaveDir.PICTURESAPPDIR.getDir(context).list();
        // list() gives null when the folder does not exist yet, which is counted as zero files.
        return names == null ? 0 : names.length;
    }
}
