/*
 * Robolectric tests of BlendFilterGroup, which appends its passes to the filter list it is given.
 * With blur on, it adds two GaussianBlurFilter passes (the second with direction 1), then a
 * MaskBlendFilter and a fifth filter. The tests check that order and the scale and translate that
 * updateMaskTransform derives from a rotated frame. They also check that, with blur off, the first
 * draw uploads the overlay bitmap into the filter at index 2 and then recycles it. The last test
 * checks that a repeated transform keeps the blur matrix at the frame's aspect.
 */
package org.ixvoro.videoeffect.pip.blend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlendFilterGroupTest {

    @Test
    public void blurPassesComeBeforeTheMaskAndOverlayAndTheRotatedFrameSetsTheMaskTransform() {
        GPUImageFilter source = new GPUImageFilter();
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(source);
        // The constructor changes filters in place, so the list passed in is the one the
        // assertions read.
        BlendFilterGroup group = new BlendFilterGroup(filters, true);

        // One source, two blur passes, the mask and one more filter make five.
        assertEquals(5, filters.size());
        assertSame(source, filters.get(0));
        assertTrue(filters.get(1) instanceof GaussianBlurFilter);
        assertTrue(filters.get(2) instanceof GaussianBlurFilter);
        // Only the second blur pass's direction is asserted.
        assertEquals(1, ((GaussianBlurFilter) filters.get(2)).direction);
        MaskBlendFilter mask = (MaskBlendFilter) filters.get(3);

        VideoInfo landscape = new VideoInfo();
        landscape.setWidth(1280);
        landscape.setHeight(720);
        // A rotation of 90 makes the frame turn the rectangle, as the expected values below show.
        landscape.setRotation(90);
        group.updateMaskTransform(landscape, new RectF(0.1f, 0.2f, 0.5f, 0.6f));

        // Turned by 90 the frame is (0.2, 0.5, 0.6, 0.9); wider than the square mask, it is
        // scaled on the short side and centred across the 16:9 width.
        assertArrayEquals(new float[]{2.5f / (1280f / 720f), 2.5f}, mask.scale, 1e-5f);
        // Worked numbers: the turned rect is 0.4 × 0.4 and 1280/720 ≈ 1.7778, so scale y = 1/0.4 =
        // 2.5 and scale x = 2.5/1.7778 ≈ 1.40625. For the translate, x = 0.2 − (1.7778/2.5 −
        // 0.4)/2 = 0.2 − (0.71111 − 0.4)/2 ≈ 0.04444.
        assertArrayEquals(new float[]{0.2f - ((1280f / 720f) / 2.5f - 0.4f) / 2, 0.5f}, mask.translate, 1e-5f);
    }

    @Test
    public void theFramesOverlayIsUploadedBeforeTheGroupFreesIt() throws Exception {
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(new GPUImageFilter());
        BlendFilterGroup group = new BlendFilterGroup(filters, false);
        // A 4 × 4 ARGB bitmap is enough to exercise the upload.
        android.graphics.Bitmap overlay = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        // The overlay is set before initialisation and drawing, so the first draw is the one that
        // uploads it.
        group.setOverlayBitmap(overlay);
        group.ifNeedInit();
        group.onOutputSizeChanged(4, 4);
        // Empty eight-float buffers give four vertices; their contents do not matter to this
        // check.
        group.onDraw(0, java.nio.FloatBuffer.allocate(8), java.nio.FloatBuffer.allocate(8));

        assertTrue(overlay.isRecycled());
        // The private texture field is read by reflection; a value other than −1 shows that a
        // second texture was assigned.
        java.lang.reflect.Field texture = jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter.class.getDeclaredField("filterSourceTexture2");
        texture.setAccessible(true);
        // With blur off there are no blur passes, so index 2 is the two-input filter that takes
        // the overlay.
        assertTrue((int) texture.get(filters.get(2)) != -1);
    }

    @Test
    public void aSecondMaskTransformKeepsTheBlurAtTheFramesRatio() throws Exception {
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(new GPUImageFilter());
        BlendFilterGroup group = new BlendFilterGroup(filters, true);
        VideoInfo landscape = new VideoInfo();
        landscape.setWidth(1280);
        landscape.setHeight(720);
        group.updateMaskTransform(landscape, new RectF(0.1f, 0.2f, 0.5f, 0.6f));
        // A second call with a shifted rect on the same frame.
        group.updateMaskTransform(landscape, new RectF(0.2f, 0.2f, 0.6f, 0.6f));

        java.lang.reflect.Field matrix = GPUImageFilter.class.getDeclaredField("transformMatrix");
        matrix.setAccessible(true);
        // Element 0 of the first blur pass's transformMatrix must still be 1280/720 ≈ 1.7778 after
        // both calls, so the second call does not stack on the first.
        assertEquals(1280f / 720f, ((float[]) matrix.get(filters.get(1)))[0], 1e-5f);
    }
}
