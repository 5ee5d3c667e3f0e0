/*
 * A FrameLayout that inflates view_video_theme, fills a horizontal RecyclerView from ThemeCatalog
 * and relays clicks to a ThemeViewListener. Both constructors inflate the layout, and initViews
 * then finds the views, builds the catalog, copies each catalog theme into items and hands that
 * list to ThemeAdapter. A row click goes to applyItem, which moves the adapter's selection and
 * reports onThemeApplied; the selected row's apply button goes to notifyItemSelected, which
 * reports onThemeSelected. Lookups read themeManager by position, so items and the catalog must
 * stay in the same order.
 */
package org.ixvoro.videoeditor.theme.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeditor.R;

/**
 * Horizontal list of themes with a button that opens the materials store.
 */
public class VideoThemeView extends FrameLayout {

    private static final int DEFAULT_THUMB_WIDTH = 100;
    private static final int DEFAULT_THUMB_HEIGHT = 100;

    public interface ThemeViewListener {

        /**
         * Called when the apply button of the selected item is clicked
         * @param index Theme index
         * @param item Theme item
         */
        void onThemeSelected(int index, ThemeItem item);

        /**
         * Called when a theme item is clicked and becomes selected
         * @param index Theme item index
         * @param item Theme
         */
        void onThemeApplied(int index, ThemeItem item);

        /**
         * Called when the materials store button is clicked
         */
        void onMaterialsStoreClick();
    }

    private Context context;
    private RecyclerView recyclerView;
    protected ThemeAdapter adapter;
    private ThemeCatalog themeManager;
    private ThemeViewListener listener;
    private List<ThemeItem> items = new ArrayList<ThemeItem>();
    private int thumbHeight = DEFAULT_THUMB_HEIGHT;
    private int thumbWidth = DEFAULT_THUMB_WIDTH;

    public VideoThemeView(Context context) {
        super(context);
        this.context = context;
        inflateLayout(context);
    }

    private void initViews() {
        // Screen width less 130 dp converted to pixels by ScreenUtils.dip2px.
        thumbWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dip2px(context, 130.0f);
        recyclerView = (RecyclerView) findViewById(R.id.theme_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        themeManager = new ThemeCatalog(context);

        ImageView tabIcon = (ImageView) findViewById(R.id.theme_store_icon);
        View tabLabel = findViewById(R.id.theme_store_label);
        tabLabel.setVisibility(View.VISIBLE);
        tabIcon.setImageBitmap(BitmapLoader2.loadAssetBitmap(this.getResources(), "pip/materials_store.png"));

        // The listener is read at click time, so it can be set after construction.
        findViewById(R.id.theme_store_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMaterialsStoreClick();
                }
            }
        });

        int count = themeManager.getThemeCount();
        for (int i = 0; i < count; i++) {
            items.add(themeManager.getTheme(i));
        }

        // The adapter keeps this same list object, which reloadThemes later refills in place.
        adapter = new ThemeAdapter(getContext(), items);
        // Row clicks select and report onThemeApplied; apply-button clicks only report
        // onThemeSelected.
        adapter.setOnItemClickListener(new ThemeAdapter.ThemeItemListener() {
            @Override
            public void onItemClick(int position) {
                applyItem(position);
            }

            @Override
            public void onItemApply(int position) {
                notifyItemSelected(position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_theme, this, true);
        // Runs after inflation because initViews looks up views inside the inflated layout.
        initViews();
    }

    public void notifyItemSelected(int position) {
        // Positions at or past the item count are ignored; this path reports the item but does not
        // move the selection.
        if (position >= adapter.getItemCount()) {
            return;
        }

        ThemeItem item = themeManager.getTheme(position);
        if (item != null && listener != null) {
            listener.onThemeSelected(position, item);
        }
    }

    public void applyItem(int position) {
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }

        ThemeItem item = themeManager.getTheme(position);
        if (item != null && listener != null) {
            // The selection moves only when the catalog returns an item and a listener is set, and
            // the highlight changes before the listener is told.
            adapter.setSelectedPosition(position);
            listener.onThemeApplied(position, item);
        }
    }

    /**
     * Same checks as applyItem and also moves the highlight, but returns the item instead of
     * calling the listener; it returns null when no listener is set.
     */
    public ThemeItem chooseItem(int position) {
        if (position < 0 || position >= adapter.getItemCount()) {
            return null;
        }

        ThemeItem item = themeManager.getTheme(position);
        if (item != null && listener != null) {
            adapter.setSelectedPosition(position);
            return item;
        }
        return null;
    }

    public int indexOfTheme(String path) {
        // A null or empty path yields 0, the first theme, rather than a not-found value; otherwise
        // the catalog's result is returned as is.
        if (!TextUtils.isEmpty(path)) {
            return themeManager.findIndexByPath(path);
        }

        return 0;
    }

    public void scrollToTheme(String themeName) {
        if (TextUtils.isEmpty(themeName)) {
            return;
        }

        int pos = themeManager.findIndexByName(themeName);
        // -1 means the name was not found, and nothing changes. When found, applyItem fires
        // onThemeApplied before the list scrolls.
        if (pos == -1) {
            return;
        }

        applyItem(pos);
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(pos);
        }
    }

    public void reloadThemes() {
        themeManager.reload(context);
        // The same list object the adapter holds is cleared and refilled, so notifyDataSetChanged
        // shows the new contents; assigning a new list would leave the adapter on the old one.
        items.clear();

        int count = themeManager.getThemeCount();
        for (int i = 0; i < count; i++) {
            items.add(themeManager.getTheme(i));
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setThemeViewListener(ThemeViewListener listener) {
        this.listener = listener;
    }

    /**
     * Used for XML inflation; the setup is the same as the one-argument constructor.
     */
    public VideoThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout(context);
    }
}
