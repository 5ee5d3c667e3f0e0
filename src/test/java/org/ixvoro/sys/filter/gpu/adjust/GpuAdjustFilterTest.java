/*
 * Reads GPUImage's private distanceNormalizationFactor by reflection. This confirms that
 * GpuAdjustFilter, a bilateral blur subclass, turns a strength into the factor 8 / strength.
 * Integer levels map to strength in fifths.
 */
package org.ixvoro.sys.filter.gpu.adjust;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpuAdjustFilterTest {

    private static float factor(GpuAdjustFilter filter) throws Exception {
        Field field = GPUImageBilateralBlurFilter.class.getDeclaredField("distanceNormalizationFactor");
        field.setAccessible(true);
        return field.getFloat(filter);
    }

    @Test
    public void strengthReachesTheBlurAsEightOverStrength() throws Exception {
        // full strength keeps GPUImage's default factor; level 1 is a fifth of it: 8 / 0.2 = 40
        assertEquals(8.0f, factor(new GpuAdjustFilter(1.0f)), 1e-5f);
        // Integer level 5 matches strength 1.0f: 5 / 5 = 1.0, giving 8.
        assertEquals(8.0f, factor(new GpuAdjustFilter(5)), 1e-5f);
        assertEquals(40.0f, factor(new GpuAdjustFilter(1)), 1e-4f);
        // Half strength doubles the factor: 8 / 0.5 = 16.
        assertEquals(16.0f, factor(new GpuAdjustFilter(0.5f)), 1e-5f);
    }
}
