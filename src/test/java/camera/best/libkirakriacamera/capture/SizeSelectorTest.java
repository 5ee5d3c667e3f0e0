/*
 * Checks the choices of the shared SizeSelector on hand-made Camera.Size lists. It covers the
 * ratio test, the smallest picture at least a given width, and the largest preview up to a width
 * that fits the surface, with its fallbacks. It also covers the smallest video at least a given
 * height. Each list mixes 16:9 and 4:3 sizes out of order, so the picks do not come from list
 * order alone.
 */
package camera.best.libkirakriacamera.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SizeSelectorTest {

    private static final float WIDE = 16f / 9f;
    /**
     * Camera.Size is an inner class, so every size needs an enclosing Camera. The shadow builds
     * one without opening a device.
     */
    private final Camera camera = Shadow.newInstanceOf(Camera.class);
    private final SizeSelector selector = SizeSelector.getInstance();

    /**
     * Reads the arguments as width, height pairs: sizes(1920, 1080, 640, 480) gives two sizes.
     */
    private List<Camera.Size> sizes(int... wh) {
        List<Camera.Size> list = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2) list.add(camera.new Size(wh[i], wh[i + 1]));
        return list;
    }

    private static String str(Camera.Size s) {
        return s == null ? null : s.width + "x" + s.height;
    }

    @Test
    public void pictureSizeIsSmallestAtLeastWidthWithRatio() {
        // 1280/720 is about 1.7778, so a gap of 0.0022 to 1.78 is accepted and 0.0178 to 1.76 is
        // not. Since 1.007 passes against 1 and 1.009 fails, the accepted gap in these cases lies
        // between 0.007 and 0.009.
        assertTrue(selector.matchesRatio(camera.new Size(1280, 720), 1.78f));
        assertFalse(selector.matchesRatio(camera.new Size(1280, 720), 1.76f));
        assertTrue(selector.matchesRatio(camera.new Size(1007, 1000), 1f));
        assertFalse(selector.matchesRatio(camera.new Size(1009, 1000), 1f));

        List<Camera.Size> list = sizes(1920, 1080, 640, 480, 1280, 720, 960, 540, 1600, 1200);
        // The 16:9 entries are 1920x1080, 1280x720 and 960x540. Both 1000 and 1280 pick 1280x720,
        // so the minimum width is inclusive.
        assertEquals("1280x720", str(selector.getPictureSize(list, 1000, WIDE)));
        assertEquals("1280x720", str(selector.getPictureSize(list, 1280, WIDE)));
        assertEquals("1920x1080", str(selector.getPictureSize(list, 1281, WIDE)));
        // Above the widest 16:9 size the result is null, with no fallback; empty and null lists
        // give null too.
        assertNull(selector.getPictureSize(list, 2000, WIDE));
        assertNull(selector.getPictureSize(new ArrayList<Camera.Size>(), 0, WIDE));
        assertNull(selector.getPictureSize(null, 0, WIDE));
    }

    @Test
    public void previewSizeIsLargestUpToWidthAmongSizesFittingTheSurface() {
        List<Camera.Size> list = sizes(640, 480, 1920, 1080, 960, 540, 1440, 1080, 1280, 720, 2048, 1536);
        // portrait surface 1080x1920: a size's width is checked against the surface height
        assertEquals("1280x720", str(selector.getPreviewSize(list, 1300, 0, 1080, 1920, WIDE)));
        assertEquals("1280x720", str(selector.getPreviewSize(list, 1280, 0, 1080, 1920, WIDE)));
        assertEquals("960x540", str(selector.getPreviewSize(list, 1279, 0, 1080, 1920, WIDE)));
        // a surface only 700 wide rules out 1280x720 (height 720)
        assertEquals("960x540", str(selector.getPreviewSize(list, 1300, 0, 700, 1920, WIDE)));
        assertNull(selector.getPreviewSize(new ArrayList<Camera.Size>(), 1300, 0, 1080, 1920, WIDE));
    }

    @Test
    public void previewSizeFallsBackToLargestWithRatioThenToWidest() {
        List<Camera.Size> list = sizes(640, 480, 1920, 1080, 960, 540, 2048, 1536);
        // nothing with the ratio is 600 wide or less: largest 16:9 of the whole list
        assertEquals("1920x1080", str(selector.getPreviewSize(list, 600, 0, 1080, 1920, WIDE)));
        // no size fits a tiny surface: same fallback, ignoring the surface
        assertEquals("1920x1080", str(selector.getPreviewSize(list, 1300, 0, 100, 100, WIDE)));
        // nothing has the ratio at all: widest size, even though it exceeds the surface
        assertEquals("2048x1536", str(selector.getPreviewSize(list, 1300, 0, 1080, 1920, 2f)));
    }

    @Test
    public void videoSizeIsSmallestAtLeastHeightThenLargestWithRatio() {
        List<Camera.Size> list = sizes(1920, 1080, 640, 480, 1440, 1080, 1280, 720, 640, 360);
        // The 16:9 entries are 1920x1080, 1280x720 and 640x360. Both 700 and 720 give 1280x720, so
        // the minimum height is inclusive.
        assertEquals("1280x720", str(selector.getVideoSize(list, 700, WIDE)));
        assertEquals("1280x720", str(selector.getVideoSize(list, 720, WIDE)));
        // 1440x1080 is tall enough but 4:3
        assertEquals("1920x1080", str(selector.getVideoSize(list, 721, WIDE)));
        // nothing tall enough: largest with the ratio
        assertEquals("1920x1080", str(selector.getVideoSize(list, 2000, WIDE)));
        // Among the 4:3 sizes, 1440x1080 is larger than 640x480.
        assertEquals("1440x1080", str(selector.getVideoSize(list, 2000, 4f / 3f)));
        // With no size of ratio 2 there is no fallback to other ratios, so the result is null even
        // for a minimum height of 0.
        assertNull(selector.getVideoSize(list, 0, 2f));
        assertNull(selector.getVideoSize(Collections.<Camera.Size>emptyList(), 0, WIDE));
    }
}
