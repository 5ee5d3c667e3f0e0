/*
 * Fills one page of a category in the sticker pager, and what it builds depends on the category's
 * SourceType. ASSERT and SDCARD categories get eight sticker cells whose images load through
 * ImageLoader. An ONLINE category without a thumb URL gets one full-span cell holding a nested
 * four-column StickerGridAdapter for the same page. Any other category gets one full-span card
 * with the name, a Glide-loaded image and a download button. Taps return through
 * OnStickerClickListener, and recycleAllImages frees the bitmaps of every sticker cell created.
 */
package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.sticker.online.ImageLoader;
import org.ixvoro.slideshow.useless.sticker.IStickerScrollViewPager;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.util.ScreenUtils;

public class StickerPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IStickerScrollViewPager {


    private Context context;
    private int page = 0;
    /**
     * Each ItemViewHolder is appended when created and never removed, so recycleAllImages also
     * reaches cells that are off screen or reused.
     */
    private List<ItemViewHolder> holders = new ArrayList<>();
    private StickerCategory category;
    private OnStickerClickListener listener;

    public StickerPagerAdapter(Context applicationContext, StickerCategory category, int page) {
        this.context = applicationContext;
        this.category = category;
        this.page = page;
    }

    /**
     * Clears and recycles the image of every held sticker cell. The cells stay blank until they
     * are rebound, for example through refresh, since a recycled bitmap cannot be drawn again.
     */
    public void recycleAllImages() {
        if (holders.size() > 0) {
            for (int i = 0; i < holders.size(); i++) {
                ItemViewHolder holder = holders.get(i);
                if (holder != null) {
                    recycleImage(holder.image);
                }
            }
        }
    }

    public void recycleImage(ImageView imageView) {
        if (imageView == null) return;
        Drawable d = imageView.getDrawable();//得到drawable
        // Only BitmapDrawable images are touched; any other drawable is left on the view.
        if (d != null && d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();//得到bitmap
            // The view lets go of the bitmap before it is recycled, so it never draws a recycled
            // bitmap.
            imageView.setImageBitmap(null);
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
    }

    public void setListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds the page's cells.
     */
    public void refresh() {
        notifyDataSetChanged();
    }


    // Local categories show a page of 8 stickers; online ones show a single cell
    @Override
    public int getItemCount() {
        // A category whose source is null also gets one cell.
        return (category.getSource() ==  (StickerCategory.SourceType.ASSERT) || category.getSource() ==  (StickerCategory.SourceType.SDCARD)) ? 8 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // viewType is not used. onCreateViewHolder picks the holder from the category alone, so
        // all holders of one adapter are the same kind.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).bind(category, position);
        } else if (holder instanceof MoreViewHolder) {
            ((MoreViewHolder) holder).bind(category);
        } else if (holder instanceof GridViewHolder) {
            ((GridViewHolder) holder).bind(category);
        }
        return;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        if (category.getSource() == (StickerCategory.SourceType.ASSERT) || category.getSource() ==  (StickerCategory.SourceType.SDCARD)) {
            view = LayoutInflater.from(context).inflate(R.layout.stk_icon_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holders.add(holder);
            return holder;
        } else if (category.getSource() ==  (StickerCategory.SourceType.ONLINE) && (category.getThumbUrl() == null || category.getThumbUrl().isEmpty())) {
            view = LayoutInflater.from(context).inflate(R.layout.stk_icon_grid_view, parent, false);
            // The cast requires the hosting RecyclerView to use a StaggeredGridLayoutManager. Full
            // span stretches the single cell across all columns.
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            if (lp != null) {
                lp.setFullSpan(true);
                view.setLayoutParams(lp);
            }
            return new GridViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.stk_icon_more, parent, false);
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            if (lp != null) {
                lp.setFullSpan(true);
                view.setLayoutParams(lp);
            }
            return new MoreViewHolder(view);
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


    /**
     * stickerIndex is relative to the page, not an index into the item list. This adapter always
     * passes 1 as divIndex.
     */
    public interface OnStickerClickListener {

        void onStickerClicked(int stickerIndex, DownloadSourceUtil sticker);

        void onCategoryClicked(StickerCategory category, int divIndex);
    }

    class MoreViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        ImageView moreButton;

        public MoreViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.more_image);
            title = itemView.findViewById(R.id.more_title);
            moreButton = itemView.findViewById(R.id.more_download_button);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onCategoryClicked(category, 1);
                    }
                }
            });
        }

        public void bind(StickerCategory category) {
            String name = category.getName();
            // Upper-cases the first letter: "animals" becomes "Animals". The name must be non-null
            // and non-empty, or substring throws.
            title.setText(name.substring(0, 1).toUpperCase() + name.substring(1));
            RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
            RequestOptions options = new RequestOptions();
            options.dontAnimate();
            // The placeholder shows until the image URL loads. dontAnimate skips Glide's
            // transition.
            options.placeholder(R.drawable.stk_placeholder);
            builder.load(category.getImageUrl()).apply(options).into(image);
        }

    }

    class GridViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recycler;

        public GridViewHolder(View itemView) {
            super(itemView);
            this.recycler = itemView.findViewById(R.id.stk_grid_view);
            // Four columns give the nested grid's eight cells two rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
            this.recycler.setLayoutManager(gridLayoutManager);
        }

        /**
         * A new StickerGridAdapter is built on each bind for this adapter's page. Its clicks are
         * forwarded as onStickerClicked with the page-relative index.
         */
        public void bind(StickerCategory category) {
            StickerGridAdapter gridAdapter = new StickerGridAdapter(context, category, page);
            gridAdapter.setListener(new StickerGridAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int stickerIndex, DownloadSourceUtil sticker) {
                    if (listener != null) {
                        listener.onStickerClicked(stickerIndex, sticker);
                    }
                }
            });
            recycler.setAdapter(gridAdapter);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        int cellX = 0;
        int cellY = 0;
        ImageView image;
        TextView title;
        private View overlay;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.stk_image);
            title = itemView.findViewById(R.id.stk_title);
            overlay = itemView.findViewById(R.id.stk_lock_layer);

            // Sized like the nested grid's cells: a quarter of the screen wide, 60dp tall, with
            // width/16 image margins.
            int width = ScreenUtils.getScreenWidth(context);

            itemView.getLayoutParams().height = ScreenUtils.dip2px(context, 60);
            itemView.getLayoutParams().width = width / 4;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
            params.setMargins(width / 16, width / 16, width / 16, width / 16);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int nPos = getAdapterPosition();
                        // -1 is RecyclerView.NO_POSITION, which a holder reports while it is being
                        // removed or while its data change is not yet laid out; the tap is ignored
                        // then.
                        if (nPos == -1) {
                            return;
                        }
                        // Blank cells past the end of the list on the last page do nothing.
                        if (page * 8 + nPos < category.getItems().size()) {
                            listener.onStickerClicked(nPos, category.getItems().get(getAdapterPosition() + page * 8));
                        }
                    }
                }
            });

            // Dark grey, unlike the white cells of StickerGridAdapter.
            itemView.setBackgroundColor(Color.parseColor("#ff212121"));
        }

        /**
         * Any BitmapSticker shows the lock layer. Only ASSERT and CACHE image sources load an
         * image, so other sources and positions past the list leave the cell as it was.
         */
        public void bind(StickerCategory category, int position) {
            List<DownloadSourceUtil> stickers = category.getItems();
            if (page * 8 + position < stickers.size()) {
                DownloadSourceUtil sticker = stickers.get(position + page * 8);
                if (sticker instanceof BitmapSticker) {
                    overlay.setVisibility(View.VISIBLE);
                    StickerResource bitmapSticker = (BitmapSticker) sticker;
                    if (bitmapSticker.getImageSource() == (DownloadSourceUtil.DownloadSource.ASSERT)) {
                        ImageLoader.getInstance().loadFromResource(context, bitmapSticker.getImageLocation(), image, 2);
                    } else if (bitmapSticker.getImageSource() == (DownloadSourceUtil.DownloadSource.CACHE)) {
                        ImageLoader.getInstance().loadFromFile(context, bitmapSticker.getImageLocation(), image, 3);
                    }
                }
            }

        }
    }
}
