/*
 * Checks that BitmapLoader decodes a list of image Uris into bitmaps no wider or taller than 100
 * px, in list order, and reports through its callback either start then loaded, or start then
 * failed. Each case writes its PNGs into the app's cache directory and calls load. load then waits
 * until the callback has recorded two events, or until 5 s have passed.
 */
package org.ixvoro.slideshow.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    /**
     * Events are recorded in callback order. load stops waiting once this holds two entries, so it
     * must be cleared between loads or the second load returns at once.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Bitmap> loaded = new ArrayList<>();

    /**
     * Writes an all-transparent w by h PNG into the cache directory and returns its file Uri.
     * Reusing a name overwrites the earlier file.
     */
    private Uri png(Context context, String name, int w, int h) throws Exception {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private void load(Context context, List<Uri> uris) throws Exception {
        BitmapLoader.load(context, uris, 100, new BitmapLoader.BitmapLoadCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }

            @Override
            public void onLoaded(List<Bitmap> bitmaps) {
                events.add("loaded");
                loaded.addAll(bitmaps);
            }
        });
        // Each pass sleeps to give the loader's work time to run, then runs whatever was posted to
        // the main looper. If no result arrives within 5 s the loop just ends, and the assertions
        // that follow fail.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void loadsInOrderFittedToMaxSizeOrFailsOnAMissingImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        load(context, Arrays.asList(png(context, "a.png", 400, 200), png(context, "b.png", 30, 60)));
        assertEquals(Arrays.asList("start", "loaded"), events);
        // 400x200 scaled to fit 100: the factor is 100/400 = 0.25, giving 100x50. The 30x60 image
        // is already within 100, so it keeps width 30.
        assertEquals(100, loaded.get(0).getWidth());
        assertEquals(50, loaded.get(0).getHeight());
        assertEquals(30, loaded.get(1).getWidth());

        events.clear();
        // The second Uri names a file that was never written, so the whole load reports failed
        // even though c.png is a valid image.
        load(context, Arrays.asList(png(context, "c.png", 10, 10), Uri.fromFile(new File(context.getCacheDir(), "none.png"))));
        assertEquals(Arrays.asList("start", "failed"), events);
    }
}
