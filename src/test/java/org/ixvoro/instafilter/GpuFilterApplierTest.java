/*
 * Checks which filters GpuFilterApplier builds for each GPUFilterType. NOFILTER gives a plain
 * pass-through GPUImageFilter. Every other type gives a FilterGroup over a non-empty chain that is
 * built fresh on each call. Several chains are pinned down to their filter classes and parameter
 * values, which the assertions read from the library filters' private fields through reflection.
 */
package org.ixvoro.instafilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpuFilterApplierTest {

    /**
     * Looks the field up on owner rather than on the target's runtime class, so a subclass
     * instance can be read through the library class that declares the field. A wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void noFilterIsAPassThroughAndEveryOtherTypeAChainOfNewFilters() {
        GPUImageFilter none = GpuFilterApplier.createFilter(RuntimeEnvironment.getApplication(), GPUFilterType.NOFILTER);
        // Compares exact classes, so returning any subclass of GPUImageFilter for NOFILTER would
        // fail.
        assertEquals(GPUImageFilter.class, none.getClass());
        for (GPUFilterType type : GPUFilterType.values()) {
            if (type == GPUFilterType.NOFILTER) {
                continue;
            }
            // A null context is passed here, so building these groups must work without one.
            assertTrue(type.name(), GpuFilterApplier.createFilter(null, type) instanceof FilterGroup);
            List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> chain = GpuFilterApplier.filtersFor(type);
            assertFalse(type.name(), chain.isEmpty());
            // Two calls give different first filter instances, so each call builds new filters
            // instead of handing out a shared chain.
            assertNotSame(chain.get(0), GpuFilterApplier.filtersFor(type).get(0));
        }
    }

    @Test
    public void lofiIsSaturationThenContrastThenVignetteWithTheirValues() throws Exception {
        List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> chain = GpuFilterApplier.filtersFor(GPUFilterType.LOFI);
        assertEquals(3, chain.size());
        // Floats are compared with a delta of 0, so each stored value must equal its literal
        // exactly.
        assertEquals(1.3f, (Float) field(chain.get(0), GPUImageSaturationFilter.class, "saturation"), 0f);
        assertEquals(1.3f, (Float) field(chain.get(1), GPUImageContrastFilter.class, "contrast"), 0f);
        GPUImageVignetteFilter vignette = (GPUImageVignetteFilter) chain.get(2);
        assertEquals(0.3f, (Float) field(vignette, GPUImageVignetteFilter.class, "vignetteStart"), 0f);
        assertEquals(0.75f, (Float) field(vignette, GPUImageVignetteFilter.class, "vignetteEnd"), 0f);
        // A vignette colour of all zeros is black.
        assertArrayEquals(new float[]{0, 0, 0}, (float[]) field(vignette, GPUImageVignetteFilter.class, "vignetteColor"), 0f);
    }

    @Test
    public void curvesReachTheirChannelsAndBlackAndWhiteLooksStartGrey() throws Exception {
        // The first XPRO2 filter is a tone curve. Its blue curve runs straight from (0, 0.12) to
        // (1, 0.88), so pure black comes out at 0.12 and pure white at 0.88.
        GPUImageToneCurveFilter xpro = (GPUImageToneCurveFilter) GpuFilterApplier.filtersFor(GPUFilterType.XPRO2).get(0);
        PointF[] blue = (PointF[]) field(xpro, GPUImageToneCurveFilter.class, "blueControlPoints");
        assertEquals(2, blue.length);
        assertEquals(0f, blue[0].x, 0f);
        assertEquals(0.12f, blue[0].y, 0f);
        assertEquals(1f, blue[1].x, 0f);
        assertEquals(0.88f, blue[1].y, 0f);
        PointF[] red = (PointF[]) field(xpro, GPUImageToneCurveFilter.class, "redControlPoints");
        // Red has four control points; only the output level of the third is pinned.
        assertEquals(4, red.length);
        assertEquals(0.85f, red[2].y, 0f);

        List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> inkwell = GpuFilterApplier.filtersFor(GPUFilterType.INKWELL);
        assertEquals(1, inkwell.size());
        // INKWELL is grayscale alone. DOGPATCH also starts from grayscale, then raises contrast to
        // 1.6.
        assertEquals(GPUImageGrayscaleFilter.class, inkwell.get(0).getClass());
        List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> dogpatch = GpuFilterApplier.filtersFor(GPUFilterType.DOGPATCH);
        assertEquals(GPUImageGrayscaleFilter.class, dogpatch.get(0).getClass());
        assertEquals(1.6f, (Float) field(dogpatch.get(1), GPUImageContrastFilter.class, "contrast"), 0f);
    }
}
