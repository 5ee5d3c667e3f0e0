/*
 * Saves 300x150 PNGs to a temporary folder and loads them through the shared BitmapCache, with a
 * callback that records bitmap and id. The first load returns null and delivers its result later
 * on the main looper, which idle drives; after that, loadBitmap returns the same Bitmap directly.
 * tearDown releases the shared cache so a disabled or filled instance does not carry into the next
 * test.
 */
package camera.best.libkirakriacamera.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.ixvoro.sys.image.BitmapLoadCallback;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheLoadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    private final BitmapLoadCallback callback = new BitmapLoadCallback() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, String id) {
            // Adds a pair per call, so two entries mean exactly one callback.
            events.add(bitmap);
            events.add(id);
        }
    };

    @After
    public void tearDown() {
        BitmapCache.getInstance().release();
    }

    private Uri image(String name) throws Exception {
        File file = tmp.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Polls up to rounds times, each with 10 ms of real sleep and a main-looper idle, and stops as
     * soon as a callback has arrived.
     */
    private void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstLoadCallsBackWithTheBoundedThumbnailThenItIsServedFromTheCache() throws Exception {
        Uri uri = image("a.png");
        BitmapCache cache = BitmapCache.getInstance();

        assertNull(cache.loadBitmap(context, uri, 100, 10, callback));
        idle(500);

        assertEquals(2, events.size());
        Bitmap loaded = (Bitmap) events.get(0);
        // The 300x150 image is scaled to the 100 bound with its 2:1 ratio kept, which gives
        // 100x50.
        assertEquals(100, loaded.getWidth());
        assertEquals(50, loaded.getHeight());
        // The id passed to the callback is the uri's string form.
        assertEquals(uri.toString(), events.get(1));
        // A second call for the same uri returns the cached object itself rather than a new
        // decode.
        assertSame(loaded, cache.loadBitmap(context, uri, 100, 10, callback));
    }

    @Test
    public void whileDisabledNothingIsQueued() throws Exception {
        BitmapCache cache = BitmapCache.getInstance();
        cache.setLoadEnabled(false);

        // With loading disabled the call still returns null, and about 300 ms of idling brings no
        // callback.
        assertNull(cache.loadBitmap(context, image("b.png"), 100, 10, callback));
        idle(30);
        assertTrue(events.isEmpty());
    }
}
