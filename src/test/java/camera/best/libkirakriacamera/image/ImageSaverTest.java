/*
 * Checks that the singleton image saver writes exactly the PNG bytes that Bitmap.compress gives at
 * quality 100, and that it reports progress and its outcome through its callback. Each test
 * initializes the singleton with the application, configures it with a bitmap, an output path and
 * PNG, and sets a callback that appends every event to one shared list. It then calls saveAsync
 * and pumps the main looper until the last event is a String for a save or an Exception for a
 * failure. tearDown releases the singleton after every test, and the next test initializes it
 * again.
 */
package camera.best.libkirakriacamera.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds Integer progress values, one "path uri" String on success, or an Exception, in the
     * order they arrive. awaitOutcome stops on the String and Exception types.
     */
    private final List<Object> events = new ArrayList<>();

    @After
    public void tearDown() {
        ImageSaver.release();
    }

    /** Runs main-looper posts until the save reports its outcome. */
    private void awaitOutcome() throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. If the loop runs out without an outcome it does
        // not fail by itself; the assertions that follow fail instead.
        for (int i = 0; i < 500 && !(last() instanceof String || last() instanceof Exception); i++) {
            // The sleep gives the save time to post before idle drains the queue.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Object last() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private ImageSaver saver(Bitmap bitmap, String path) {
        ImageSaver.initialize(RuntimeEnvironment.getApplication());
        ImageSaver saver = ImageSaver.getInstance();
        // No quality is passed here, yet the first test compares the file with compress at 100, so
        // the saver is expected to use that quality.
        saver.configure(RuntimeEnvironment.getApplication(), bitmap, path, Bitmap.CompressFormat.PNG);
        saver.setCallback(new ImageSaver.SaveCallback() {
            @Override
            public void onSaved(String p, Uri uri) {
                events.add(p + " " + uri);
            }

            @Override
            public void onProgress(int percent) {
                events.add(percent);
            }

            @Override
            public void onError(Exception e) {
                events.add(e);
            }
        });
        return saver;
    }

    @Test
    public void writesEveryCompressedByteReportingProgress0To100ThenSaved() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // A single blue pixel keeps the image from being uniform, so the byte comparison covers
        // more than a flat colour.
        bitmap.setPixel(3, 7, Color.BLUE);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, expected);
        File out = new File(tmp.getRoot(), "out.png");

        saver(bitmap, out.getPath()).saveAsync();
        awaitOutcome();

        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
        // 102 events are 101 progress values, 0 through 100, plus one saved message.
        assertEquals(102, events.size());
        for (int i = 0; i <= 100; i++) {
            assertEquals(i, events.get(i));
        }
        assertEquals(out.getPath() + " " + Uri.fromFile(out), events.get(101));
    }

    @Test
    public void unwritablePathReportsTheErrorWithoutProgress() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The parent directories do not exist, so the write fails. Exactly one event is expected,
        // the exception, with no progress at all, not even 0.
        saver(bitmap, new File(tmp.getRoot(), "no/such/dir/out.png").getPath()).saveAsync();
        awaitOutcome();
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof Exception);
    }
}
