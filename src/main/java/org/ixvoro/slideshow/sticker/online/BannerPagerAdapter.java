/*
 * Shows a swipeable banner of images built from the sticker categories whose kind is above zero.
 * The constructor filters the categories, remembers each kept category's position in the full
 * list, and builds one banner view per kept category ahead of time. Paging adds and removes those
 * same views, loading each category's image URL when its page is instantiated. A click on a page
 * reports the category's index in the full list, not the page number, to the listener set with
 * setOnItemClickListener.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;
import org.ixvoro.sys.util.ScreenUtils;

public class BannerPagerAdapter extends PagerAdapter implements IStickerOnline {

    Context context = null;
    List<StickerCategory> items = null;
    /**
     * Holds one prebuilt view per page, in the same order as validItems. Views are created once
     * and re-added whenever their page is instantiated again.
     */
    private List<BannerItemView> itemViews = new ArrayList<BannerItemView>();
    /**
     * Maps each page to its category's position in items. For example, kinds [0, 2, 0, 1] give two
     * pages, and indexes becomes [1, 3].
     */
    private List<Integer> indexes = new ArrayList<Integer>();
    private List<StickerCategory> validItems = new ArrayList<StickerCategory>();
    private StickerListAdapter.OnStickerClickListener listener = null;

    public BannerPagerAdapter(Context context, List<StickerCategory> items) {
        this.context = context;
        this.items = items;

        for (int i = 0; i < items.size(); i++) {
            StickerCategory item = items.get(i);
            // A kind of zero or below keeps the category out of the banner.
            if (item.getKind() > 0) {
                indexes.add(i);
                validItems.add(item);
            }
        }

        int screenWidth = ScreenUtils.getScreenWidth(context);
        for (int i = 0; i < validItems.size(); i++) {
            BannerItemView itemView = new BannerItemView(context);

            // The banner is the screen width less 32dp, with a 328:184 aspect. For example, a 1080
            // px screen at density 3 gives 1080 - 96 = 984 px wide and 984 * 184 / 328 = 552 px
            // high.
            int bannerWidth = screenWidth - ScreenUtils.dip2px(context, 32.0f);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(bannerWidth, bannerWidth * 184 / 328));

            itemViews.add(itemView);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up by position rather than taken from the object argument. It stays
        // in itemViews so the page can be instantiated again later.
        container.removeView(itemViews.get(position));
    }

    @Override
    public int getCount() {
        return validItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == arg1;
    }

    public void setOnItemClickListener(StickerListAdapter.OnStickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        BannerItemView pv = itemViews.get(position);
        container.addView(pv);
        // The image request and the click listener are renewed every time the page is
        // instantiated.
        pv.setData(validItems.get(position).getImageUrl());
        pv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the position in the full category list, taken through
                    // indexes.
                    listener.onClick(indexes.get(position));
                }
            }
        });

        return itemViews.get(position);
    }

    public class BannerItemView extends FrameLayout {
        private ImageView image = null;

        public BannerItemView(Context context) {
            super(context);
            initView();
        }

        void initView() {
            // The layout is attached to this FrameLayout, so the banner image becomes its child.
            LayoutInflater.from(context).inflate(R.layout.item_sticker_banner, this, true);

            image = findViewById(R.id.sticker_banner_image);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        public void setData(String url) {
            com.bumptech.glide.RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();

            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
            options.dontAnimate();
            options.placeholder(R.drawable.sticker_placeholder);

            options.centerCrop();

            // Glide shows the placeholder until the bitmap arrives, without a fade, and
            // center-crops the result to the view.
            requestBuilder.load(url).apply(options).into(image);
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
