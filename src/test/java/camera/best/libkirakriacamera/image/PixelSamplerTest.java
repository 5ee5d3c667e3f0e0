package camera.best.libkirakriacamera.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * 10x10 images scanned with scalex 5 (grid step 2) and passchunk 0 (center = the grid pixel).
 * The only bright pixel is at (6,2); it lies in the smallest ring of its own grid point once.
 */
@RunWith(RobolectricTestRunner.class)
public class PixelSamplerTest {

    @Test
    public void bitmapPointNeedsCenterAboveRingPlusToleranceAndAboveAverage() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(6, 2, Color.rgb(240, 120, 0));
        // luma (240*38 + 120*75) >> 7 = 141; ring average (int)(141 / 12) = 11
        List<float[]> hits = PixelSampler.collectBitmapPoints(bitmap, 0f, 5f, 0f, 129f);
        assertEquals(1, hits.size());
        float[] p = hits.get(0);
        assertEquals(141f, p[0], 0);
        assertEquals(0.6f, p[1], 1e-6f);
        assertEquals(0.2f, p[2], 1e-6f);
        // ring colour averaged over 12 corners, red in bits 16-23
        assertEquals(0xFF140A00, (int) p[3]);

        assertTrue(PixelSampler.collectBitmapPoints(bitmap, 0f, 5f, 0f, 130f).isEmpty());
        assertTrue(PixelSampler.collectBitmapPoints(bitmap, 141f, 5f, 0f, 0f).isEmpty());
    }

    @Test
    public void yuvPointConvertsRingLumaAndChromaAndPlacesByOrientation() {
        byte[] nv = new byte[10 * 10 + 10 * 5];
        Arrays.fill(nv, 0, 100, (byte) 60);
        // NV21: each chroma pair is V, then U
        for (int i = 100; i < nv.length; i += 2) {
            nv[i] = (byte) 160;     // V
            nv[i + 1] = (byte) 100; // U
        }
        nv[6 + 2 * 10] = (byte) 250;
        // ring luma (11*60 + 250) / 12 = 75; from Y 75, U 100, V 160: r 120, g 54, b 12
        List<float[]> hits = PixelSampler.collectYuvPoints(10, 10, nv, 0f, 5f, 0f, 170f, false, false);
        assertEquals(1, hits.size());
        float[] p = hits.get(0);
        assertEquals(250f, p[0], 0);
        assertArrayEquals(new float[]{0.8f, 0.6f}, new float[]{p[1], p[2]}, 1e-6f);
        // red in the low byte, blue in bits 16-23
        assertEquals(0xFF0C3678, (int) p[3]);

        p = PixelSampler.collectYuvPoints(10, 10, nv, 0f, 5f, 0f, 170f, true, true).get(0);
        assertArrayEquals(new float[]{0.2f, 0.6f}, new float[]{p[1], p[2]}, 1e-6f);
        p = PixelSampler.collectYuvPoints(10, 10, nv, 0f, 5f, 0f, 170f, true, false).get(0);
        assertArrayEquals(new float[]{0.8f, 0.4f}, new float[]{p[1], p[2]}, 1e-6f);

        // 250 is not above 75 + 175
        assertTrue(PixelSampler.collectYuvPoints(10, 10, nv, 0f, 5f, 0f, 175f, false, false).isEmpty());
    }
}
