/*
 * Tests FilterGroup, which keeps the list handed to its constructor as its members. A GPUImage
 * filter group in a private field named chain holds what actually gets drawn. Adding a nested
 * group puts the group itself into the member list but its filters, flattened, into the draw
 * order. Recycling the outer group reaches into nested groups and frees the bitmaps held by blend
 * filters.
 */
package org.ixvoro.sys.filter.gpu.father;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {

    /**
     * GPUImage's getMergedFilters flattens nested groups, so this is the order in which filters
     * would run.
     */
    private static List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> drawOrder(FilterGroup group)
            throws Exception {
        Field field = FilterGroup.class.getDeclaredField("chain");
        field.setAccessible(true);
        return ((GPUImageFilterGroup) field.get(group)).getMergedFilters();
    }

    @Test
    public void addedFiltersJoinTheCallersListInOrderAndNestedGroupsOpenInPlace() throws Exception {
        // Unqualified GPUImageFilter here is the package's own class; the fully qualified name
        // above refers to GPUImage's.
        GPUImageFilter a = new GPUImageFilter();
        GPUImageFilter b = new GPUImageFilter();
        GPUImageFilter c = new GPUImageFilter();
        GPUImageFilter d = new GPUImageFilter();
        List<GPUImageFilter> list = new ArrayList<>();
        FilterGroup outer = new FilterGroup(list);
        outer.addFilter(a);
        FilterGroup inner = new FilterGroup(new ArrayList<>(Arrays.asList(b, c)));
        outer.addFilter(inner);
        outer.addFilter(d);

        // The caller's list sees the inner group as a single entry between a and d.
        assertEquals(Arrays.<Object>asList(a, inner, d), new ArrayList<Object>(list));
        // In the draw order, the inner group is replaced by b and c in their place.
        assertEquals(Arrays.<Object>asList(a, b, c, d), new ArrayList<Object>(drawOrder(outer)));
    }

    @Test
    public void recycleFreesSecondInputBitmapsInNestedGroups() {
        Bitmap overlay = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        GPUImageNormalBlendFilter blend = new GPUImageNormalBlendFilter();
        blend.setBitmap(overlay);
        // A null list is accepted by the constructor.
        FilterGroup inner = new FilterGroup(null);
        inner.addFilter(blend);
        FilterGroup outer = new FilterGroup(null);
        outer.addFilter(new GPUImageFilter());
        outer.addFilter(inner);

        assertFalse(overlay.isRecycled());
        // Recycling the outer group must reach the blend filter two levels down and recycle its
        // overlay bitmap.
        outer.recycle();
        assertTrue(overlay.isRecycled());
    }
}
