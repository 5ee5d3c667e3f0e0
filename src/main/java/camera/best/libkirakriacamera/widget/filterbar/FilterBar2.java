package camera.best.libkirakriacamera.widget.filterbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.filterlist.FilterAdapter;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;

/**
 * The camera's filter strip: the looks in the order the camera screens count them, each with an
 * icon rendered from the sample picture, in a horizontal list. A tap selects a look.
 */
public class FilterBar2 extends FrameLayout {

    /** The looks, in the order of the camera screens' filter index. */
    static final GPUFilterType[] TYPES = {GPUFilterType.NOFILTER, GPUFilterType.SURI,
            GPUFilterType.TAYLOR, GPUFilterType.MONROE, GPUFilterType.SHIRLEY,
            GPUFilterType.HEPBURN, GPUFilterType.LILIANE, GPUFilterType.ALSA,
            GPUFilterType.GARBO, GPUFilterType.INGRID, GPUFilterType.MIHO,
            GPUFilterType.BETTY, GPUFilterType.SOPHIA, GPUFilterType.CLARENDON,
            GPUFilterType.DOGPATCH};
    static final String[] NAMES = {"Original", "Grace", "Taylor", "Monroe", "Shirley", "Hepburn",
            "Marlene", "Judy", "Garbo", "Ingrid", "Joan", "Betty", "Sophia", "Clarendon", "Dogpatch"};

    protected final InstaFilter[] filters;
    protected final FilterAdapter adapter;
    protected final WBHorizontalListView listView;
    private Bitmap sampleBitmap;

    public FilterBar2(Context context, int itemSize) {
        super(context);
        sampleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_filter_sample);
        filters = new InstaFilter[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) {
            InstaFilter filter = new InstaFilter();
            filter.setContext(context.getApplicationContext());
            filter.setName(NAMES[i]);
            filter.setFilterType(TYPES[i]);
            filter.setIconType(DownloadSourceUtil.DownloadSource.FILTERED);
            filter.setSrcBitmap(sampleBitmap);
            filters[i] = filter;
        }
        adapter = new FilterAdapter(context, filters, itemSize, null, 0);
        adapter.setSelected(0);
        listView = new WBHorizontalListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
                onFilterClick(view, position, filters[position]);
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, itemSize, Gravity.BOTTOM));
    }

    /** A look was tapped; subclasses tell their listener. */
    protected void onFilterClick(View view, int position, InstaFilter filter) {
    }

    /** Frees the icons and the sample picture; the bar is not used afterwards. */
    public void release() {
        adapter.recycleHolders();
        if (sampleBitmap != null && !sampleBitmap.isRecycled()) {
            sampleBitmap.recycle();
        }
        sampleBitmap = null;
    }
}
