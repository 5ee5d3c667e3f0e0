/*
 * Reaches the private LruCache of BitmapCache by reflection to check its capacity and how bitmaps
 * are counted. It also checks that a stale instance's release leaves the current shared instance
 * in place. tearDown releases after each test, so every test starts with a new instance.
 */
package camera.best.libkirakriacamera.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.util.LruCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @After
    public void tearDown() {
        BitmapCache.getInstance().release();
    }

    @SuppressWarnings("unchecked")
    private static LruCache<String, Bitmap> lru(BitmapCache cache) throws Exception {
        Field f = BitmapCache.class.getDeclaredField("lruCache");
        f.setAccessible(true);
        // The cast is unchecked, which the annotation above silences; the field is expected to map
        // string keys to bitmaps.
        return (LruCache<String, Bitmap>) f.get(cache);
    }

    @Test
    public void cacheHoldsAQuarterOfTheHeapCountedInWholeKilobytes() throws Exception {
        LruCache<String, Bitmap> cache = lru(BitmapCache.getInstance());
        // The limit is in KB: maxMemory / 1024, cast to int, then divided by 4. For example, a
        // 268435456-byte heap gives 262144 KB and a limit of 65536.
        assertEquals((int) (Runtime.getRuntime().maxMemory() / 1024) / 4, cache.maxSize());
        // 64 px * 4 bytes * 32 rows = 8192 bytes = 8 KB
        cache.put("big", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        assertEquals(8, cache.size());
        // 10 * 4 * 10 = 400 bytes rounds down to 0 KB
        cache.put("small", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertEquals(8, cache.size());
    }

    @Test
    public void releaseDropsTheSharedInstanceOnlyOnce() {
        BitmapCache first = BitmapCache.getInstance();
        first.release();
        BitmapCache second = BitmapCache.getInstance();
        // After release, the next getInstance builds a new cache.
        assertNotSame(first, second);
        // a second release of the old instance must not drop the new one
        first.release();
        assertSame(second, BitmapCache.getInstance());
    }
}
