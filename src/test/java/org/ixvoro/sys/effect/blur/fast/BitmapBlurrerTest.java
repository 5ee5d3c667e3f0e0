/*
 * Checks BitmapBlurrer on a hard black-to-white edge, with native graphics so that pixel values
 * are real. The reuse flag decides where the blur goes. When it is set, the blur writes into the
 * source bitmap and returns it. Otherwise it returns a new bitmap and leaves the source untouched.
 */
package org.ixvoro.sys.effect.blur.fast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapBlurrerTest {

    /** 40x10, black in columns 0-19 and white in 20-39. */
    private static Bitmap edge() {
        Bitmap bitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int y = 0; y < 10; y++) {
            for (int x = 20; x < 40; x++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void sharpEdgeBecomesARampAndTheSizeStays() {
        Bitmap src = edge();
        // Passing true asks for in-place blurring, so the very same object must come back.
        Bitmap out = BitmapBlurrer.blur(src, 4, true);
        assertSame(src, out);
        assertEquals(40, out.getWidth());
        assertEquals(10, out.getHeight());
        // radius 4 weighs 1,2,3,4,5,4,3,2,1 over 25: at x=19 the white side adds 4+3+2+1,
        // at x=20 it adds 5+4+3+2+1
        assertEquals(Color.rgb(102, 102, 102), out.getPixel(19, 5));
        assertEquals(Color.rgb(153, 153, 153), out.getPixel(20, 5));
        assertEquals(Color.BLACK, out.getPixel(0, 0));
        assertEquals(Color.WHITE, out.getPixel(39, 9));
        // more than radius away the edge does not reach
        assertEquals(Color.BLACK, out.getPixel(15, 5));
        assertEquals(Color.WHITE, out.getPixel(24, 5));
    }

    @Test
    public void withoutReuseTheSourceIsLeftAlone() {
        Bitmap src = edge();
        Bitmap out = BitmapBlurrer.blur(src, 4, false);
        // Passing false must allocate a new bitmap.
        assertNotSame(src, out);
        // The source pixel beside the edge is still pure black, so the blur did not write into it.
        assertEquals(Color.BLACK, src.getPixel(19, 5));
        assertEquals(Color.rgb(102, 102, 102), out.getPixel(19, 5));
    }
}
