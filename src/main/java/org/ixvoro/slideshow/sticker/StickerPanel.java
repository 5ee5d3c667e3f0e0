/*
 * A sticker picker made of a ViewPager of sticker pages spanning several categories, a dot
 * indicator, and a horizontal strip of category icons kept in step with the pager. The
 * StickerManager singleton supplies the groups and an array holding the number of pages in each
 * group. A flat pager position and a group index are converted into each other by summing those
 * counts. Sticker and category taps from pages, plus close and outside taps, go to one
 * OnStickerItemClickListener. refresh and selectSticker rebuild the pages after the manager's data
 * changes.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.scrollviewPager.CircleIndicator;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerIconAdapter;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerPagerAdapter;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerPagerAdapter2;
import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.sys.resource.DownloadSourceUtil;

public class StickerPanel extends LinearLayout implements View.OnClickListener, ISticker {
    private View clickableView;
    private ViewPager pager;
    private CircleIndicator pageIndicator;
    private RecyclerView thumbnailList;
    private Context context;
    private List<StickerCategory> groups;
    /**
     * Entry i is the number of pager pages taken by group i. It is copied from the manager and
     * re-read by refresh and selectSticker.
     */
    private int[] groupCounts;
    private StickerPagerAdapter2 pagerAdapter;
    private StickerIconAdapter groupAdapter;
    private StickerPanel.OnStickerItemClickListener itemListener;
    private StickerManager manager;
    private FrameLayout closeView;

    public StickerPanel(Context context) {
        super(context);
        this.context = context;
        // Refreshes the shared manager and loads all stickers only when it holds none, so groups
        // and page counts exist before setupPager reads them.
        this.manager = StickerManager.getInstance(context);
        this.manager.refresh();
        if (this.manager.getAllStickers().size() <= 0) {
            this.manager.loadAllStickers();
        }

        this.inflateViews();
        this.setupPager();
    }

    /**
     * Both adapter references are cleared after release, and refresh and selectSticker use them,
     * so release must be the panel's last call.
     */
    public void release() {
        if (this.pagerAdapter != null) {
            this.pagerAdapter.release();
            this.pagerAdapter = null;
        }

        if (this.groupAdapter != null) {
            this.groupAdapter.checkBitmaps();
            this.groupAdapter = null;
        }

    }

    public void setupPager() {
        this.groups = this.manager.getGroups();
        this.groupCounts = this.manager.getPageCounts();
        this.pagerAdapter = new StickerPagerAdapter2(this.context, this.groups);
        this.pager.setAdapter(this.pagerAdapter);
        // Keeps three pages on each side of the current one alive instead of destroying them.
        this.pager.setOffscreenPageLimit(3);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // A click listener is attached to a page only when it becomes selected, except
                // page 0, which is wired up front below.
                if (StickerPanel.this.pagerAdapter != null && StickerPanel.this.pagerAdapter.getPages() != null) {
                    StickerPanel.this.pagerAdapter.setCurrentPosition(position);
                    StickerPanel.this.pagerAdapter.getPages().get(position).setListener(new StickerPagerAdapter.OnStickerClickListener() {
                        @Override
                        public void onStickerClicked(int index, DownloadSourceUtil sticker) {
                            if (StickerPanel.this.itemListener != null) {
                                StickerPanel.this.itemListener.onStickerSelected(sticker, index);
                            }

                        }

                        @Override
                        public void onCategoryClicked(StickerCategory category, int index) {
                            if (StickerPanel.this.itemListener != null) {
                                // Reports the icon strip's selected group rather than the index
                                // the page passed in.
                                StickerPanel.this.itemListener.onGroupSelected(category, StickerPanel.this.groupAdapter.getSelectedPosition());
                            }

                        }
                    });
                    // Find the group whose pages contain the selected page
                    int group = 0;
                    int pageSum = 0;

                    // Worked example: counts {2,3,1} and position 4 give sum 2 (4-2 is not
                    // negative), then sum 5 (4-5 is negative), so group 1 is selected. A position
                    // beyond all pages ends the loop with group equal to the array length.
                    for (; group < StickerPanel.this.groupCounts.length; ++group) {
                        pageSum += StickerPanel.this.groupCounts[group];
                        if (position - pageSum < 0) {
                            break;
                        }
                    }

                    StickerPanel.this.groupAdapter.setSelectedPosition(group);
                    StickerPanel.this.thumbnailList.scrollToPosition(group);
                }

            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }
        });
        // Page 0 is visible before any page change, so it needs its listener here.
        this.pagerAdapter.getPages().get(0).setListener(new StickerPagerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClicked(int index, DownloadSourceUtil sticker) {
                if (StickerPanel.this.itemListener != null) {
                    StickerPanel.this.itemListener.onStickerSelected(sticker, index);
                }

            }

            @Override
            public void onCategoryClicked(StickerCategory category, int index) {
                if (StickerPanel.this.itemListener != null) {
                    StickerPanel.this.itemListener.onGroupSelected(category, StickerPanel.this.groupAdapter.getSelectedPosition());
                }

            }
        });
        this.groupAdapter = new StickerIconAdapter(this.context, this.groups);
        this.thumbnailList.setAdapter(this.groupAdapter);
        // Orientation 0 is horizontal, with no reversed layout.
        this.thumbnailList.setLayoutManager(new LinearLayoutManager(this.context, 0, false));
        this.groupAdapter.setOnIconSelectListener(new StickerIconAdapter.OnIconSelectListener() {
            @Override
            public void onIconSelected(int group) {
                // Finds the first page of the tapped group by summing earlier groups' counts;
                // counts {2,3,1} and group 2 give page 5. The jump is made without animation.
                if (group < StickerPanel.this.groups.size()) {
                    int firstPage = 0;

                    for (int i = 0; i < group; ++i) {
                        firstPage += StickerPanel.this.manager.getPageCounts()[i];
                    }

                    StickerPanel.this.pager.setCurrentItem(firstPage, false);
                }

            }
        });
        // The indicator receives the per-group counts before it is bound to the pager.
        this.pageIndicator.setGroup_pagerscount(this.groupCounts);
        this.pageIndicator.setViewPager(this.pager);
    }

    public void inflateViews() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        inflater.inflate(R.layout.layout_stickerpickpanel, this, true);
        this.clickableView = this.findViewById(R.id.cliable_view);
        this.clickableView.setOnClickListener(this);
        this.pager = (ViewPager) this.findViewById(R.id.pager_stickers);
        this.pageIndicator = (CircleIndicator) this.findViewById(R.id.pager_indicator);
        this.thumbnailList = (RecyclerView) this.findViewById(R.id.list_thumbnails);
        this.closeView = (FrameLayout) this.findViewById(R.id.btn_close);
        this.closeView.setOnClickListener(this);
    }

    /**
     * Recomputes the manager's pages, reloads the adapter's pages, then re-sets the adapter on the
     * pager and restores the saved position. Page 0's listener is attached again because its pages
     * were rebuilt.
     */
    public void refresh() {
        this.manager.computePages();
        this.groupCounts = this.manager.getPageCounts();
        this.pagerAdapter.reloadPages();
        this.pagerAdapter.refreshPages();
        // After recomputing, the saved position may be beyond the new page list, so that page's
        // refresh is skipped in that case.
        if (this.pagerAdapter.getCurrentPosition() < this.pagerAdapter.getPages().size()) {
            this.pagerAdapter.getPages().get(this.pagerAdapter.getCurrentPosition()).refresh();
        }

        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setCurrentItem(this.pagerAdapter.getCurrentPosition());
        this.pageIndicator.setGroup_pagerscount(this.groupCounts);
        this.pageIndicator.setViewPager(this.pager);
        this.pagerAdapter.getPages().get(0).setListener(new StickerPagerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClicked(int index, DownloadSourceUtil sticker) {
                if (StickerPanel.this.itemListener != null) {
                    StickerPanel.this.itemListener.onStickerSelected(sticker, index);
                }

            }

            @Override
            public void onCategoryClicked(StickerCategory category, int index) {
                if (StickerPanel.this.itemListener != null) {
                    StickerPanel.this.itemListener.onGroupSelected(category, StickerPanel.this.groupAdapter.getSelectedPosition());
                }

            }
        });
    }

    /**
     * Searches groups by name. A null, empty or unknown name selects group 0 and page 0. A name
     * matching group 2 with counts {2,3,1} selects page 2+3=5. Any exception is caught and
     * printed, which can leave the panel only partly updated.
     */
    public void selectSticker(String name) {
        try {
            this.pagerAdapter.reloadPages();
            this.pageIndicator.setGroup_pagerscount(this.manager.getPageCounts());
            this.groupCounts = this.manager.getPageCounts();
            this.pager.setAdapter(this.pagerAdapter);
            int groupIndex = 0;
            if (name != null) {
                if (!name.isEmpty()) {
                    while (groupIndex < this.manager.getGroups().size() && !this.manager.getGroups().get(groupIndex).getName().equals(name)) {
                        ++groupIndex;
                    }

                    if (groupIndex >= this.manager.getGroups().size()) {
                        groupIndex = 0;
                    }
                }
            }

            // First page of the selected group
            int pageIndex = 0;
            if (groupIndex > 0) {
                for (int i = 0; i < groupIndex; ++i) {
                    pageIndex += this.manager.getPageCounts()[i];
                }
            }

            // The icon strip, the adapter's saved position and the pager are all set to the same
            // group and page so they agree.
            this.groupAdapter.setSelectedPosition(groupIndex);
            this.thumbnailList.scrollToPosition(groupIndex);
            this.pagerAdapter.setCurrentPosition(pageIndex);
            this.pager.setCurrentItem(this.pagerAdapter.getCurrentPosition());
            this.pageIndicator.setViewPager(this.pager);
            this.pagerAdapter.getPages().get(0).setListener(new StickerPagerAdapter.OnStickerClickListener() {
                @Override
                public void onStickerClicked(int index, DownloadSourceUtil sticker) {
                    if (StickerPanel.this.itemListener != null) {
                        StickerPanel.this.itemListener.onStickerSelected(sticker, index);
                    }

                }

                @Override
                public void onCategoryClicked(StickerCategory category, int index) {
                    if (StickerPanel.this.itemListener != null) {
                        StickerPanel.this.itemListener.onGroupSelected(category, StickerPanel.this.groupAdapter.getSelectedPosition());
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Close taps call onCloseClicked and taps on the outside area call onOutsideClicked; other
     * view ids do nothing.
     */
    @Override
    public void onClick(View view) {
        StickerPanel.OnStickerItemClickListener listener;
        switch (view.getId()) {
            case R.id.btn_close:
                listener = this.itemListener;
                if (listener != null) {
                    listener.onCloseClicked();
                }
                break;
            case R.id.cliable_view:
                listener = this.itemListener;
                if (listener != null) {
                    listener.onOutsideClicked();
                }
            default:
        }

    }

    public void setOnStickerItemClickListener(StickerPanel.OnStickerItemClickListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    public interface OnStickerItemClickListener {
        void onCloseClicked();

        void onOutsideClicked();

        void onStickerSelected(DownloadSourceUtil sticker, int position);

        void onGroupSelected(StickerCategory category, int position);
    }
}
