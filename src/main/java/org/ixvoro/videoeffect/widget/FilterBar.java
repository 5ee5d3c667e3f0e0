/*
 * A horizontal strip of image filters that lists every filter from the catalog and reports the
 * chosen filter type to a listener. Construction inflates the layout before building the list, so
 * the list view exists when it is looked up. All filter items preview the same asset bitmap.
 * release detaches the adapter and recycles its contents, while the lifecycle hooks do nothing.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import beauty.musicvideo.videoeditor.videoshow.R;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.videoeditor.edit.view.filter.FilterAdapter;
import org.ixvoro.videoeditor.edit.view.filter.FilterCatalog;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;
import org.ixvoro.videoeffect.useless.IWidget;

public class FilterBar extends LinearLayout implements IWidget {
    public interface OnFilterClickListener {
        void onFilterSelected(GPUFilterType filterType);
    }

    private OnFilterClickListener filterClickListener;
    private WBHorizontalListView filterList;
    protected FilterAdapter filterAdapter;
    private FilterCatalog filterSource;
    /**
     * Shared preview bitmap handed to every filter; it is kept across list builds unless it has
     * been recycled.
     */
    private Bitmap thumbnail = null;

    public FilterBar(Context context) {
        super(context);
        initView(context);
    }

    public FilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initList() {
        filterList = (WBHorizontalListView) findViewById(R.id.hlvBottomBar);
        filterSource = new FilterCatalog(getContext());
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InstaFilter filter = (InstaFilter) filterSource.getRes(position);
                // Without a listener the tap is ignored entirely, so the highlighted item also
                // stays unchanged.
                if (filter != null && filterClickListener != null) {
                    filterClickListener.onFilterSelected(filter.getFilterType());
                    filterAdapter.setSelectedPosition(position);
                }
            }

        });
        final int count = filterSource.getCount();
        InstaFilter[] filters = new InstaFilter[count];
        // The asset is loaded only when there is no usable bitmap, so repeated list builds reuse
        // one decoded image.
        if (thumbnail == null || thumbnail.isRecycled()) {
            thumbnail = BitmapLoader2.loadAssetBitmap(getResources(), "filter/mm.jpg");
        }
        for (int i = 0; i < count; i++) {
            filters[i] = (InstaFilter) filterSource.getRes(i);
            // Every filter is handed the same bitmap reference as its source image.
            filters[i].setSrcBitmap(thumbnail);
        }
        filterAdapter = new FilterAdapter(getContext(), filters);

        filterList.setAdapter(filterAdapter);
    }

    private void initView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.bottom_menu_filter, this, true);
        initList();
    }

    public void setFilterItemClickListener(OnFilterClickListener listener) {
        this.filterClickListener = listener;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onRelease() {
    }

    /**
     * Must be called on its own, because onRelease does nothing. It unhooks the adapter from the
     * list before recycling it and drops both references.
     */
    public void release() {
        if (filterList != null) {
            filterList.setAdapter(null);
            filterList = null;
        }

        if (filterAdapter != null) {
            filterAdapter.recycleAll();
            filterAdapter = null;
        }
    }
}
