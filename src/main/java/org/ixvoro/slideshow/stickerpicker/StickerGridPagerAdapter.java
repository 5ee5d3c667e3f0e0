/*
 * Splits a sticker list into ViewPager pages of up to pageSize cells, inflating each page as a
 * grid with one item view per sticker. Each item's image view is recorded in itemViews so
 * releaseViews can recycle the bitmaps of pages still live, while destroyItem drops the entries of
 * a page it removes. Clicks are mapped through the page's sublist back to the sticker and passed
 * to the click listener. setStickers must run before the pager calls getCount.
 */
package org.ixvoro.slideshow.stickerpicker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.gif.view.MaterialItemImageView;
import org.ixvoro.slideshow.gif.view.MyGridLayout;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.useless.ISlideShowGifAdapter;

public class StickerGridPagerAdapter extends PagerAdapter implements ISlideShowGifAdapter {
    private Context context;
    private List<DownloadedSticker> stickers;
    private int columns;
    private int pageSize;
    private OnItemClickListener clickListener;
    /**
     * Image views of the pages currently instantiated; releaseViews sets it to null.
     */
    private List<MaterialItemImageView> itemViews = new ArrayList<>();

    public interface OnItemClickListener {
        void onItemClick(View view, DownloadedSticker sticker);
    }

    public StickerGridPagerAdapter(Context context, int pageSize, int columns) {
        this.context = context;
        // Non-positive values fall back: columns 0 and pageSize 0 become 4 columns and 8 cells per
        // page.
        this.columns = columns > 0 ? columns : 4;
        this.pageSize = pageSize > 0 ? pageSize : this.columns * 2;
    }

    @Override
    public int getCount() {
        // Ceiling division: 9 stickers with pageSize 8 give 2 pages, and an empty list gives 0.
        if (stickers.size() % pageSize != 0) {
            return stickers.size() / pageSize + 1;
        } else {
            return stickers.size() / pageSize;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.e("tag","instantiateItem");
        //Here's grid
        View layout = LayoutInflater.from(context).inflate(R.layout.stickerpicker_item, container, false);
        MyGridLayout gridLayout = layout.findViewById(R.id.slide_show_gif_list_view);

        container.addView(layout);

        gridLayout.setHorizontalSpacing(ScreenUtils.dip2px(context, 17));
        gridLayout.setVerticalSpacing(ScreenUtils.dip2px(context,16));
        gridLayout.setPadding(ScreenUtils.dip2px(context,24),0,ScreenUtils.dip2px(context,24),0);

        // For the last page the size is cut: 17 stickers with pageSize 8 at position 2 start at 16
        // with size 1.
        int pageIndex = pageSize * position;
        int size = pageSize;

        if (pageIndex + pageSize > stickers.size()) {
            size = stickers.size() - pageIndex;
        }

        // The click position indexes this page's sublist, not the whole sticker list.
        final List<DownloadedSticker> pageItems = stickers.subList(pageIndex, pageIndex + size);
        for (DownloadedSticker data : pageItems) {
            View itemView = createItemView(data);

            gridLayout.addItem(itemView);
        }

        gridLayout.setOnItemClickListener(new MyGridLayout.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clickListener != null) {
                    clickListener.onItemClick(view, pageItems.get(position));
                }
            }
        });

        return layout;
    }

    /**
     * Must follow the adapter's last use, since itemViews and context become null and
     * createItemView needs both.
     */
    public void releaseViews() {
        for (MaterialItemImageView view : itemViews) {
            if (view != null) {
                view.recycleBitmap();
            }
        }
        itemViews.clear();
        itemViews = null;

        context = null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // itemViews is null after releaseViews, so in that case destroyItem only recycles the grid
        // and removes the page.
        if (itemViews != null) {
            Iterator<MaterialItemImageView> it = itemViews.iterator();
            while (it.hasNext()) {
                // Drops image views whose parent chain reaches this page, so releaseViews does not
                // recycle pages already torn down.
                if (isInside(it.next(), view)) {
                    it.remove();
                }
            }
        }
        MyGridLayout gridLayout = view.findViewById(R.id.slide_show_gif_list_view);
        if (gridLayout != null) {
            gridLayout.recycleAll();
        }
        container.removeView(view);
    }

    /**
     * Walks up from the child's parent: true once root is found, false at the top of the
     * hierarchy, and a child equal to root does not count.
     */
    private static boolean isInside(View child, View root) {
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent == root) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * A null list becomes an empty one so getCount returns 0; otherwise the caller's list is kept
     * without copying.
     */
    public void setStickers(List<DownloadedSticker> stickers) {
        if (stickers == null) {
            this.stickers = new ArrayList<>();
        } else {
            this.stickers = stickers;
        }
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private View createItemView(DownloadedSticker sticker) {
        View item = LayoutInflater.from(context).inflate(R.layout.stickerpicker_list_item, null);

        MaterialItemImageView imageView = item.findViewById(R.id.slide_show_gif_item_image_view);
        itemViews.add(imageView);

        ImageView progressBar = item.findViewById(R.id.slide_show_gif_download_progress_bar);
        // 2: not downloaded yet, 0: already downloaded
        if (sticker.getDownloadState() == 2) {
            progressBar.setVisibility(View.VISIBLE);
            imageView.loadImageAsync(sticker.getIconUrl(), true);
        } else if (sticker.getDownloadState() == 0) {
            progressBar.setVisibility(View.GONE);
            imageView.loadImage(context, sticker.getIconUrl());
        } else {
            progressBar.setVisibility(View.GONE);
        }

        return item;
    }

    @Override
    public void issgaa() {}

    @Override
    public void issgab() {}

    @Override
    public void issgac() {}

}
