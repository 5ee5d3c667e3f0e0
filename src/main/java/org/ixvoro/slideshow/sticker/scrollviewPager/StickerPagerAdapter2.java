package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.sticker.StickerManager;

/**
 * The sticker panel's pager: each group takes as many pages as StickerManager's page counts give
 * it, and each page is a four-column list run by a StickerPagerAdapter for that group and page.
 */
public class StickerPagerAdapter2 extends PagerAdapter {

    private final Context context;
    private final List<StickerCategory> groups;
    private final List<StickerPagerAdapter> pages = new ArrayList<>();
    private int currentPosition = 0;

    public StickerPagerAdapter2(Context context, List<StickerCategory> groups) {
        this.context = context;
        this.groups = groups;
        buildPages();
    }

    private void buildPages() {
        pages.clear();
        int[] counts = StickerManager.getInstance(context).getPageCounts();
        for (int group = 0; group < groups.size() && counts != null && group < counts.length; group++) {
            for (int page = 0; page < counts[group]; page++) {
                pages.add(new StickerPagerAdapter(context, groups.get(group), page));
            }
        }
    }

    public List<StickerPagerAdapter> getPages() {
        return pages;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Builds the pages again from the groups and the manager's current page counts.
     */
    public void reloadPages() {
        buildPages();
        notifyDataSetChanged();
    }

    /**
     * Rebinds the cells of every page.
     */
    public void refreshPages() {
        for (StickerPagerAdapter page : pages) {
            page.refresh();
        }
    }

    /**
     * Frees the bitmaps of every page; the adapter is not used afterwards.
     */
    public void release() {
        for (StickerPagerAdapter page : pages) {
            page.recycleAllImages();
        }
        pages.clear();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        RecyclerView page = new RecyclerView(context);
        page.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        page.setAdapter(pages.get(position));
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View page = (View) object;
        if (page instanceof RecyclerView) {
            ((RecyclerView) page).setAdapter(null);
        }
        container.removeView(page);
    }
}
