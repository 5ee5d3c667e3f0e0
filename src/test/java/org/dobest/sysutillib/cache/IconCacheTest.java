/*
 * Checks the icon cache round trip under Robolectric with native graphics, so a real bitmap is
 * encoded and decoded. A key is absent and loads as null before saving; after saving, it exists
 * and loads with the saved size.
 */
package org.dobest.sysutillib.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconCacheTest {

    @Test
    public void savedBitmapLivesAtDirSlashKey() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(IconCache.exists(context, "draft_1_icon"));
        assertNull(IconCache.getBitmap(context, "draft_1_icon"));

        String path = IconCache.save(context, "draft_1_icon", Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888));

        // callers build this path themselves from getDir and the key
        assertEquals(IconCache.getDir(context) + File.separator + "draft_1_icon", path);
        // The cache folder is the icons subfolder of the app cache dir, so the saved path is
        // cacheDir/icons/draft_1_icon.
        assertEquals(new File(context.getCacheDir(), "icons").getPath(), IconCache.getDir(context));
        assertTrue(IconCache.exists(context, "draft_1_icon"));
        Bitmap loaded = IconCache.getBitmap(context, "draft_1_icon");
        // A 5×3 bitmap keeps width and height apart, so a decode that swapped them would fail.
        assertEquals(5, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
    }
}
