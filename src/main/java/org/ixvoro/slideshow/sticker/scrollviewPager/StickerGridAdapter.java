/*
 * Shows one page of a category's stickers as a grid of eight cells, as the nested grid of an
 * online category inside StickerPagerAdapter. A cell's position plus page * 8 selects its sticker,
 * both when binding and when a click goes to OnItemClickListener. Each sticker image is cached as
 * a file under the app storage root, in <package>/Material/Stickers/<category name>/. A file that
 * is already there is loaded directly, and a missing one is downloaded there first.
 */
package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.useless.sticker.IStickerScrollViewPager;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.onlineImage.OnlineImageLoader;

import common.app.storage.AppStorage;

public class StickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IStickerScrollViewPager {


    private Context context;
    /**
     * Selects which block of eight stickers is shown: page 2 starts at item 16.
     */
    private int page = 0;
    private StickerCategory category;
    private OnItemClickListener listener;

    public StickerGridAdapter(Context applicationContext, StickerCategory category, int page) {
        this.context = applicationContext;
        this.category = category;
        this.page = page;
    }

    /**
     * Each cell's most recently loaded bitmap is kept here; a cell's earlier bitmap is removed when
     * it loads a new one. Nothing in this class clears the list.
     */
    private List<Bitmap>  bitmaps= new ArrayList<>();


    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void isc() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates StickerViewHolder, so every cell reaches bindItem.
        if (holder instanceof StickerViewHolder) {
            ((StickerViewHolder) holder).bindItem(category, position);
        }
        return;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching it gives the view layout params, which
        // the holder constructor then resizes.
        View view = LayoutInflater.from(context).inflate(R.layout.stk_icon_item, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void isa() {

    }

    // One page holds 8 stickers
    @Override
    public int getItemCount() {
        // The count stays at 8 even when fewer stickers remain on the last page. bindItem leaves
        // those extra cells unchanged.
        return (8);


    }

    /**
     * stickerIndex is the cell's position within the page (0 to 7), not its index in the
     * category's item list.
     */
    public interface OnItemClickListener {

        void onItemClick(int stickerIndex, DownloadSourceUtil sticker);
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View container;
        TextView title;
        /**
         * The bitmap this cell last displayed, so it can be taken out of the adapter's list before
         * its replacement is added.
         */
        Bitmap shown;

        public StickerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.stk_image);

            container = itemView.findViewById(R.id.stk_lock_layer);
            title = itemView.findViewById(R.id.stk_title);

            // Each cell is a quarter of the screen wide and 60dp tall, and the image has width/16
            // margins. On a 1080px screen that is a 270px cell with 67px margins (1080 / 16 =
            // 67.5, truncated).
            int width = ScreenUtils.getScreenWidth(context);

            itemView.getLayoutParams().height = ScreenUtils.dip2px(context, 60);
            itemView.getLayoutParams().width = width / 4;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
            params.setMargins(width / 16, width / 16, width / 16, width / 16);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Ignores cells past the end of the list: with 10 stickers on page 1, only
                        // cells 0 and 1 respond.
                        if(getAdapterPosition() + page*8 < category.getItems().size()) {
                            listener.onItemClick(getAdapterPosition(), category.getItems().get(getAdapterPosition() + page*8));
                        }
                    }
                }
            });
            itemView.setBackgroundColor(Color.WHITE);
        }

        /**
         * Returns early on a null or empty URL. Otherwise it makes sure the group folder exists. A
         * cached file is decoded at once; a missing one is downloaded to that path and decoded in
         * the callback. Any exception is printed and swallowed, and the cell keeps its previous
         * image.
         */
        public void loadImage(Context context, String group, String url, int position, ImageView image) {
            try {
                if (url == null || url.isEmpty()) {
                    return;
                }
                File file = new File(getStickerDir() + "/" + group);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // The file name is the number passed as position; bindItem passes the sticker's
                // sample size here.
                File file2 = new File(getStickerDir() + "/" + group + "/" + position);
                if (file2.exists()) {
                    Bitmap bitmap = BitmapLoader2.loadBitmap(StickerGridAdapter.this.context, file2.getAbsolutePath());
                    if (bitmap != null) {
                        bitmaps.remove(shown);
                        shown = bitmap;
                        bitmaps.add(bitmap);
                        image.setImageBitmap(bitmap);
                    }
                } else {
                    OnlineImageLoader onlineImageLoader = new OnlineImageLoader();
                    onlineImageLoader.downloadImage(context, url, file.getAbsolutePath() + "/" + position, new OnlineImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoaded(String s) {

                            Log.d("SSS", "s=" + s);
                            // Decodes the path the downloader reports, not the path it was asked
                            // to use.
                            Bitmap bitmap = BitmapLoader2.loadBitmap(StickerGridAdapter.this.context, s);
                            if (bitmap != null) {
                                bitmaps.remove(shown);
                                shown = bitmap;
                                bitmaps.add(bitmap);
                                image.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });


                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Joins the AppStorage root path, the application package name and a fixed
         * Material/Stickers suffix. For example, root /r and package p give
         * /r/p/Material/Stickers.
         */
        public String getStickerDir() {
            String mPackage = StickerGridAdapter.this.context.getApplicationContext().getPackageName();
            String home = AppStorage.getRootDir().getPath();
            return home + "/" + mPackage + "/Material/Stickers";
        }


        /**
         * Only BitmapSticker entries inside the item list get an image and a visible lock layer.
         * Other sticker types and positions past the list leave the cell untouched.
         */
        public void bindItem(StickerCategory category, int position) {
            List<DownloadSourceUtil> stickers = category.getItems();
            if (page * 8 + position < stickers.size()) {
                DownloadSourceUtil sticker = stickers.get(position + page * 8);
                if (sticker instanceof BitmapSticker) {
                    BitmapSticker bitmapSticker = (BitmapSticker) sticker;
                    String url = bitmapSticker.getImageLocation();
                    container.setVisibility(View.VISIBLE);
                    loadImage(context, category.getName(), url, bitmapSticker.getSampleSize(), image);
                }
            }
        }
    }


}
