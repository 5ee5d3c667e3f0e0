/*
 * Feeds the sticker library grid. Adapter position 0 is a full-width banner row holding a
 * ViewPager backed by BannerPagerAdapter, and positions 1..n show items[0..n-1] as grid cells.
 * Cells load a thumbnail with Glide, show the capitalised name, and pick a price label and lock
 * overlay from the category's state, enabled flag and coin purchase check. Banner pages and cells
 * both log an analytics event and then pass an index into items to the one OnStickerClickListener.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.R;

import org.ixvoro.slideshow.sticker.StickerPurchaseChecker;
import org.ixvoro.slideshow.sticker.scrollviewPager.CircleIndicator;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import org.ixvoro.sys.util.ScreenUtils;

public class StickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IStickerOnline {

    private Context context = null;
    private List<StickerCategory> items = null;
    /**
     * Used only to size the banner container's height.
     */
    private int screenWidth = 0;

    public StickerListAdapter(Context context, List<StickerCategory> items) {
        this.context = context;
        this.items = items;

        screenWidth = ScreenUtils.getScreenWidth(context);
    }

    /**
     * The parameter map uses the event name as its single key, with the category name as its
     * value, before the event is sent through FlurryAgent.
     */
    public void logEvent(String eventName, String category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(eventName, category);

        com.flurry.android.FlurryAgent.logEvent(eventName, params);
    }

    /**
     * For both the banner and the cells, the index passed is a position in items, not an adapter
     * position.
     */
    public interface OnStickerClickListener {
        void onClick(int index);
    }
    private OnStickerClickListener clickListener = null;
    public void setOnStickerClickListener(final OnStickerClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // The extra row is the banner. For example, 6 categories give 7 rows, while a null or
        // empty list gives 0 rows, so no banner is shown either.
        if (items != null && items.size() > 0) {
            return items.size() + 1;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof StickerItemHolder) {
            StickerItemHolder item = (StickerItemHolder) holder;
            // Shifts past the banner row, so adapter position 3 binds items[2].
            item.bind(position - 1);
        } else if (holder instanceof BannerHolder) {
            BannerHolder banner = (BannerHolder) holder;
            banner.bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_sticker_banner_row, parent, false);

            // The cast assumes the parent RecyclerView uses a StaggeredGridLayoutManager. Full
            // span lets the banner cross both columns.
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
            if(params != null) {
                params.setFullSpan(true);
                view.setLayoutParams(params);
            }

            return new BannerHolder(view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_sticker_category, parent, false);

            return new StickerItemHolder(view);
        }
    }

    class BannerHolder extends RecyclerView.ViewHolder {
        CircleIndicator indicator;
        BannerPagerAdapter pagerAdapter;

        private ViewPager viewPager = null;
        private FrameLayout bannerContainer = null;

        public BannerHolder(View itemView) {
            super(itemView);

            bannerContainer = itemView.findViewById(R.id.sticker_banner_container);
            viewPager = itemView.findViewById(R.id.sticker_banner_pager);
            int width = screenWidth - ScreenUtils.dip2px(context, 32.0f);
            // Uses the same 32dp inset and 328:184 ratio as the banner pages, so the container
            // fits them exactly.
            bannerContainer.getLayoutParams().height = width * 184 / 328;
            indicator = itemView.findViewById(R.id.sticker_banner_indicator);
        }

        public void bind() {
            // Every bind creates a fresh pager adapter and fresh banner views, and the pager
            // returns to the first page.
            pagerAdapter = new BannerPagerAdapter(context, items);
            pagerAdapter.setOnItemClickListener(new OnStickerClickListener() {
                @Override
                public void onClick(int index) {
                    if (clickListener != null) {
                        // The index is already a position in items, translated by
                        // BannerPagerAdapter, so the name lookup and the click match the tapped
                        // category.
                        logEvent("stickers_banner_click", items.get(index).getName());

                        clickListener.onClick(index);
                    }
                }
            });

            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            // Keeps up to three pages on either side attached, so swiping among nearby pages does
            // not re-instantiate them or reissue their image loads.
            viewPager.setOffscreenPageLimit(3);

            // The indicator receives a one-element array holding the page count.
            int[] colors = {pagerAdapter.getCount()};
            indicator.setGroup_pagerscount(colors);
            indicator.setViewPager(viewPager);

            viewPager.setPageTransformer(true, new ViewPager.PageTransformer()
            {

                @Override
                public void transformPage(View page, float position) {

                    int pageWidth = page.getWidth();
                    int pageHeight = page.getHeight();

                    if (position < -1) { // [-Infinity,-1)
                        // This page is way off-screen to the left.
                        page.setAlpha(0);

                    } else if (position <= 1) { // [-1,1]

                        // Modify the default slide transition to shrink the page as well
                        float scaleFactor = Math.max(0.85f, 1 - Math.abs(position));

                        // Pages within one page width of the centre shrink linearly, down to 0.85.
                        // For example, at position 0.1 on a 984x552 page the scale is 0.9, vMargin
                        // is 27.6 and hMargin is 49.2. The page then shifts by -49.2 + 13.8 =
                        // -35.4 px toward the centre.
                        float vMargin = pageHeight * (1 - scaleFactor) / 2;
                        float hMargin = pageWidth * (1 - scaleFactor) / 2;

                        if (position < 0) {
                            page.setTranslationX(hMargin - (vMargin / 2));

                        } else {
                            page.setTranslationX(-hMargin + (vMargin / 2));
                        }

                        // Scale the page down (between 0.85 and 1)
                        page.setScaleX(scaleFactor);
                        page.setScaleY(scaleFactor);

                        // The page stays fully opaque
                        page.setAlpha((((scaleFactor - 0.85f) / (1 - 0.85f)) * 0.0f) + 1.0f);

                    } else { // (1,+Infinity]
                        // This page is way off-screen to the right.
                        page.setAlpha(0);
                    }
                }
            });
        }
    }

    class StickerItemHolder extends RecyclerView.ViewHolder {
        private ImageView image = null;
        private TextView titleView = null;
        private TextView priceView = null;
        private View overlayView;

        public StickerItemHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.sticker_category_title);
            priceView = itemView.findViewById(R.id.sticker_category_price);
            overlayView = itemView.findViewById(R.id.sticker_category_lock);
        }

        public void bind(final int position) {

            // Ignores any position beyond the list.
            if (position >= items.size()) {
                return;
            }

            final StickerCategory category = items.get(position);

            com.bumptech.glide.RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();

            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
            options.dontAnimate();
            options.placeholder(R.drawable.sticker_placeholder);

            requestBuilder.load(category.getSourceTag()).apply(options).into(image);

            String name = category.getName();
            // Upper-cases only the first character, so "animals" becomes "Animals". The code
            // assumes the name is not empty.
            titleView.setText(name.substring(0, 1).toUpperCase() + name.substring(1));

            // Holders are reused, so the lock overlay from an earlier binding is cleared before
            // the state decides again.
            overlayView.setVisibility(View.GONE);
            // State 0 with enabled set shows the level as the price and the lock overlay unless
            // the category was bought with coins. Once bought, the label reads "Down". State 0
            // without enabled reads "Free", and state 2 reads "Apply".
            if (category.getState() == 0) {
                if (category.isEnabled() == true) {
                    boolean has = StickerPurchaseChecker.isPurchasedWithCoin(context, category);
                    if(has == false) {
                        overlayView.setVisibility(View.VISIBLE);
                        priceView.setText(""+category.getLevel());
                    }
                    else {
                        priceView.setText("Down");
                    }

                } else {
                    priceView.setText("Free");
                }
            } else if (category.getState() == 2) {
                priceView.setText("Apply");
            }

            this.itemView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        logEvent("stickers_lib_click", category.getName());

                        // position is already shifted past the banner, so it indexes items
                        // directly.
                        clickListener.onClick(position);
                    }
                }
            });
        }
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

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }
}
