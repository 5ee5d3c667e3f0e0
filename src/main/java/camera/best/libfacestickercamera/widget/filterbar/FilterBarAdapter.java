/*
 * Holds the fixed list of record-camera looks and serves them to a list view. The constructor
 * pairs TYPES and NAMES by index into one filter object per look. setSample then gives every
 * filter the picture its icon is rendered from, and sets the item size. setSelected marks one
 * position, whose name is drawn yellow. getView builds each item as an icon over a name; the icon
 * arrives later through the filter's asynchronous callback.
 */
package camera.best.libfacestickercamera.widget.filterbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.BitmapCallback;
import org.ixvoro.sys.resource.DownloadSourceUtil;

/**
 * The record camera's looks, in the order the screen counts them (its filter index), each shown
 * as an icon rendered from the sample picture with its name under it.
 */
public class FilterBarAdapter extends BaseAdapter {

    /**
     * Parallel to NAMES: index i of both arrays is one look, and that index is the adapter
     * position. Both hold 15 entries, and the constructor reads NAMES[i] for every TYPES index.
     */
    static final GPUFilterType[] TYPES = {GPUFilterType.NOFILTER, GPUFilterType.SURI,
            GPUFilterType.TAYLOR, GPUFilterType.MONROE, GPUFilterType.SHIRLEY,
            GPUFilterType.HEPBURN, GPUFilterType.LILIANE, GPUFilterType.ALSA,
            GPUFilterType.GARBO, GPUFilterType.INGRID, GPUFilterType.MIHO,
            GPUFilterType.BETTY, GPUFilterType.SOPHIA, GPUFilterType.CLARENDON,
            GPUFilterType.DOGPATCH};
    static final String[] NAMES = {"Original", "Grace", "Taylor", "Monroe", "Shirley", "Hepburn",
            "Marlene", "Judy", "Garbo", "Ingrid", "Joan", "Betty", "Sophia", "Clarendon", "Dogpatch"};

    private final Context context;
    private final InstaFilter[] filters = new InstaFilter[TYPES.length];
    private int itemSize = 0;
    /**
     * -1 matches no position, so every name stays white until setSelected is called.
     */
    private int selected = -1;

    public FilterBarAdapter(Context context) {
        this.context = context;
        for (int i = 0; i < TYPES.length; i++) {
            InstaFilter filter = new InstaFilter();
            // Each filter gets the application context rather than the context passed in.
            filter.setContext(context.getApplicationContext());
            filter.setName(NAMES[i]);
            filter.setFilterType(TYPES[i]);
            filter.setIconType(DownloadSourceUtil.DownloadSource.FILTERED);
            filters[i] = filter;
        }
    }

    /** The picture the icons are rendered from, and the items' side in pixels. */
    void setSample(Bitmap sample, int itemSize) {
        for (InstaFilter filter : filters) {
            filter.setSrcBitmap(sample);
        }
        // No refresh is requested here, so the new side only shows the next time getView builds
        // items.
        this.itemSize = itemSize;
    }

    void setSelected(int position) {
        selected = position;
        // Rebuilds the shown items so the old selection turns white and the new one yellow.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.length;
    }

    public DownloadSourceUtil getFilterItem(int position) {
        // Out-of-range positions, -1 included, give null instead of throwing.
        if (position < 0 || position >= filters.length) {
            return null;
        }
        return filters[position];
    }

    @Override
    public Object getItem(int position) {
        return getFilterItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        // Until setSample gives a positive size, items wrap their content; with itemSize 120 the
        // item and its icon are 120 pixels wide.
        int side = itemSize > 0 ? itemSize : ViewGroup.LayoutParams.WRAP_CONTENT;
        item.setLayoutParams(new ViewGroup.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));
        final ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Zero height with weight 1 lets the icon take whatever height the name leaves.
        item.addView(icon, new LinearLayout.LayoutParams(side, 0, 1f));
        TextView name = new TextView(context);
        name.setText(filters[position].getName());
        name.setGravity(Gravity.CENTER);
        name.setTextColor(position == selected ? Color.YELLOW : Color.WHITE);
        item.addView(name);
        // A new item is built on every call, so each callback sets the bitmap on the icon of the
        // view it was made for.
        filters[position].getAsyncIconBitmap(new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                icon.setImageBitmap(bitmap);
            }
        });
        return item;
    }
}
