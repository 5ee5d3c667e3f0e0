package org.ixvoro.sys.filter.gpu.father;

import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * A chain of filters drawn in the order they were added, each into the next, the last one to the
 * output. GPUImage's filter group does the drawing; this class makes the group a maker's filter,
 * so a chain can go wherever one filter can. A FilterGroup added to another is drawn as its
 * filters in place, as GPUImage does with its own groups.
 */
public class FilterGroup extends GPUImageFilter {

    private final Chain chain;

    /**
     * The list is kept, not copied: addFilter appends to it. Null starts an empty chain.
     */
    @SuppressWarnings("unchecked")
    public FilterGroup(List<? extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> filters) {
        chain = new Chain((List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter>) filters);
    }

    public void addFilter(jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter) {
        chain.addFilter(filter);
    }

    @Override
    public void onInit() {
        super.onInit();
        chain.ifNeedInit();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        chain.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // the filters first: a bitmap they upload on this draw may be freed by the group's tasks
        chain.onDraw(textureId, cubeBuffer, textureBuffer);
        runPendingOnDrawTasks();
    }

    /** Gives the two-input filters, in nested groups too, the external texture as their second input. */
    public void setFilterSourceTexture2(int texture) {
        for (jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter : chain.getFilters()) {
            if (filter instanceof TwoInputFilter) {
                ((TwoInputFilter) filter).setFilterSourceTexture2(texture);
            } else if (filter instanceof FilterGroup) {
                ((FilterGroup) filter).setFilterSourceTexture2(texture);
            }
        }
    }

    @Override
    public void onDestroy() {
        chain.destroy();
        super.onDestroy();
    }

    /**
     * Recycles the bitmaps the filters hold as second inputs, in nested groups too. Call it after
     * destroy(), once the chain is no longer drawn.
     */
    public void recycle() {
        for (jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter : chain.getFilters()) {
            if (filter instanceof GPUImageTwoInputFilter) {
                ((GPUImageTwoInputFilter) filter).recycleBitmap();
            } else if (filter instanceof FilterGroup) {
                ((FilterGroup) filter).recycle();
            }
        }
    }

    /** GPUImage's group, which also opens nested FilterGroups into their filters. */
    private static class Chain extends GPUImageFilterGroup {

        Chain(List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> filters) {
            super(filters);
        }

        @Override
        public void updateMergedFilters() {
            super.updateMergedFilters();
            List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> merged = getMergedFilters();
            for (int i = merged.size() - 1; i >= 0; i--) {
                if (merged.get(i) instanceof FilterGroup) {
                    Chain inner = ((FilterGroup) merged.remove(i)).chain;
                    inner.updateMergedFilters();
                    merged.addAll(i, inner.getMergedFilters());
                }
            }
        }
    }
}
