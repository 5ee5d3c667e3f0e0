/*
 * Inflates view_filter_bar2 and wires the list and four buttons to callbacks. Each callback does
 * nothing while its listener is unset. dismiss clears both listeners before taking the bar off its
 * parent, so taps that arrive afterwards reach nobody. Choosing a list item marks it selected in
 * the adapter before the listener is told.
 */
package camera.best.libfacestickercamera.widget.filterbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import camera.best.libfacestickercamera.R;

import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;

/**
 * The record camera's filter bar: the looks in a horizontal list (icons rendered from the sample
 * picture), a shutter, a like button for the chosen look, a button that slides the bar away and
 * one that closes it (closeListener).
 */
public class FilterBar2 extends FrameLayout {

    public interface FilterBarListener {
        void onHideClick();

        void onShutterClick();

        /**
         * This bar passes 0 as maska on every call.
         */
        void onFilterSelected(DownloadSourceUtil filter, String name, int index, int maska);

        void onLikeClick();
    }

    /** Told when the bar's close button is tapped. */
    public View.OnClickListener closeListener;

    private final FilterBarAdapter adapter;
    private FilterBarListener listener;

    public FilterBar2(Context context, Bitmap sample, int selectedIndex, int height) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_filter_bar2, this, true);
        adapter = new FilterBarAdapter(context);
        // The adapter gets the sample bitmap with half the bar's height; for a 200 px bar that is
        // 100.
        adapter.setSample(sample, height / 2);
        adapter.setSelected(selectedIndex);
        WBHorizontalListView list = findViewById(R.id.filter_bar_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection changes even when no listener is set.
                adapter.setSelected(position);
                if (listener != null) {
                    DownloadSourceUtil filter = adapter.getFilterItem(position);
                    // The name comes from the chosen item itself.
                    listener.onFilterSelected(filter, filter.getName(), position, 0);
                }
            }
        });
        findViewById(R.id.filter_bar_hide).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHideClick();
                }
            }
        });
        findViewById(R.id.filter_bar_shutter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShutterClick();
                }
            }
        });
        findViewById(R.id.filter_bar_like).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLikeClick();
                }
            }
        });
        // The close button goes through the public closeListener field, not through
        // FilterBarListener.
        findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
            }
        });
    }

    public void setOnFilterBarViewListener(FilterBarListener listener) {
        this.listener = listener;
    }

    /** Takes the bar off the screen; it is not used afterwards. */
    public void dismiss() {
        // Listeners are cleared first, so no callback fires once the bar is dismissed.
        listener = null;
        closeListener = null;
        ViewGroup parent = (ViewGroup) getParent();
        // The parent is null when the bar was never attached or was already removed; a second call
        // then only clears the listeners again.
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
