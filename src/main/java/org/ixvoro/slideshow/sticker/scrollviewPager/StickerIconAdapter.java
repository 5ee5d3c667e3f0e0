/*
 * Drives the row of category icons: one cell per StickerCategory, with the selected cell drawn on
 * a black background. A click reports the cell's layout position to OnIconSelectListener, stores
 * it as selected and rebinds every cell so the highlight moves. setSelectedPosition does the same
 * without calling the listener. Each bind chooses the icon by the category's SourceType and by
 * whether it has items. The icon comes from assets or from a local file. For an ONLINE category
 * with no items, the thumbnail is downloaded once into an icons folder under StickerDirs and
 * reused on later binds.
 */
package org.ixvoro.slideshow.sticker.scrollviewPager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerDirs;
import org.ixvoro.slideshow.useless.sticker.IStickerScrollViewPager;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.onlineImage.OnlineImageLoader;

public class StickerIconAdapter extends RecyclerView.Adapter<StickerIconAdapter.IconViewHolder> implements IStickerScrollViewPager {


    private Context context;
    /**
     * Stored as given, not copied; the adapter sees outside changes to this list only after a
     * notify call.
     */
    private List<StickerCategory> categories;
    private OnIconSelectListener listener;
    /**
     * Starts at 0, so the first category is highlighted before any click.
     */
    private int selected = 0;

    public StickerIconAdapter(Context applicationContext, List<StickerCategory> categories) {
        this.context = applicationContext;
        this.categories = categories;
    }
    /**
     * Collects the icon bitmap each holder currently shows. A holder's previous bitmap is removed
     * when it is rebound.
     */
    private List<Bitmap> bitmaps=new ArrayList<>();
    public void checkBitmaps(){
        if(bitmaps!=null&&bitmaps.size()>0){
            for(int i=0;i<bitmaps.size();i++){
                Bitmap b=bitmaps.get(i);
                if(b!=null&&!b.isRecycled())
                    b= null;
            }
        }
    }
    public int getSelectedPosition() {
        return selected;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        holder.bind(categories, position);
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IconViewHolder(LayoutInflater.from(context).inflate(R.layout.stk_item_icon, parent, false));
    }

    @Override
    public void isa() {
    }

    @Override
    public void isc() {

    }

    public void setOnIconSelectListener(OnIconSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds all cells but does not call the listener.
     */
    public void setSelectedPosition(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void isb() {

    }

    public interface OnIconSelectListener {
        /**
         * nPos is the clicked icon's layout position.
         */
        void onIconSelected(int nPos);
    }

    class IconViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        FrameLayout background;
        int size;
        Bitmap shown;

        public IconViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.stk_image);
            background = itemView.findViewById(R.id.stk_icon_AD);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener runs before selected changes, so getSelectedPosition still
                        // returns the old index during the callback.
                        listener.onIconSelected(getLayoutPosition());
                    }
                    selected = getLayoutPosition();
                    notifyDataSetChanged();
                }
            });

            // Cells are one sixth of the screen wide and 40dp tall, with horizontal margins of
            // width/24 and vertical margins of width/72. On a 1080px screen that is a 180px cell
            // with 45px and 15px margins.
            size = ScreenUtils.getScreenWidth(context);

            itemView.getLayoutParams().width = size / 6;
            itemView.getLayoutParams().height = ScreenUtils.dip2px(context, 40);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
            params.setMargins(size / 24, size / 72, size / 24, size / 72);

        }

        public void bind(List<StickerCategory> categories, int position) {
            // A reused holder first drops the bitmap from its previous bind. shown is reset so
            // branches that load nothing leave no entry.
            bitmaps.remove(shown);
            shown = null;
            // The guard checks the adapter's list while the lookup uses the parameter.
            // onBindViewHolder passes that same list, so the two agree.
            if (position < StickerIconAdapter.this.categories.size()) {
                StickerCategory category = categories.get(position);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
                params.setMargins(size / 24, size / 72, size / 24, size / 72);
                // A category with items takes its icon from local storage. An ONLINE category with
                // items gets an asset icon only when it has no thumb URL; otherwise its image is
                // cleared.
                if (category != null && category.getItems() != null && category.getItems().size() > 0) {
                    if (category.getSource() == (StickerCategory.SourceType.ASSERT)) {
                        Bitmap bitmap = null;
                        if (category.getIconFileName() != null) {
                            bitmap = BitmapLoader2.loadAssetBitmap(context.getResources(), category.getIconFileName());
                        }
                        // The bitmap is recorded only when it loaded and is not recycled, but it
                        // is set on the view either way. A null result therefore clears the icon.
                        if (bitmap != null&&!bitmap.isRecycled()) {
                            bitmaps.add(shown = bitmap);
                        }
                        image.setImageBitmap(bitmap);
                    } else if (category.getSource() == (StickerCategory.SourceType.SDCARD)) {
                        Bitmap bitmap= null;
                        if (category.getIconFileName() != null) {
                            bitmap = BitmapLoader2.loadBitmap(context, category.getIconFileName());
                        }

                        if (bitmap != null&&!bitmap.isRecycled()) {
                            bitmaps.add(shown = bitmap);
                        }
                        image.setImageBitmap(bitmap);
                    } else if (category.getSource() == (StickerCategory.SourceType.ONLINE)) {
                        if ((category.getThumbUrl() == null || category.getThumbUrl().isEmpty())||"null".equals(category.getThumbUrl())) {
                            Bitmap bitmap = null;
                            if (category.getIconFileName() != null) {
                                bitmap = BitmapLoader2.loadAssetBitmap(context.getResources(), category.getIconFileName());
                            }
                            if (bitmap != null&&!bitmap.isRecycled()) {
                                bitmaps.add(shown = bitmap);
                            }
                            image.setImageBitmap(bitmap);
                        } else {
                            image.setImageBitmap(null);
                        }
                    }
                } else {
                    // Of categories without items, only ONLINE ones get an icon. An empty ASSERT
                    // or SDCARD category keeps whatever image the holder showed before.
                    if (category != null) {
                        if (category.getSource() == (StickerCategory.SourceType.ONLINE)) {
                            Bitmap bitmap =null;
                            File dir = new File(StickerDirs.getStickerDir(context) + "/icons");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            // The cached file is named after the category, and getIconFileName is
                            // passed to the downloader as the download URL.
                            File thumb = new File(dir.getAbsolutePath() + "/" + category.getName());
                            // An existing file is reused; the download runs only while it is
                            // missing. The image stays cleared until the download arrives.
                            if (thumb.exists()) {
                                bitmap = BitmapLoader2.loadBitmap(context, thumb.getAbsolutePath());
                                // A cached file that fails to decode leaves the image as it was.
                                if (bitmap != null) {
                                    bitmaps.add(shown = bitmap);
                                    image.setImageBitmap(bitmap);
                                }
                            } else {
                                image.setImageBitmap(null);
                                OnlineImageLoader.getInstance().downloadImage(context, category.getIconFileName(), thumb.getAbsolutePath(), new OnlineImageLoader.ImageLoadListener() {
                                    @Override
                                    public void onLoaded(String s) {
                                        // The holder may have been rebound to another position
                                        // before the download finished. In that case the view is
                                        // left alone so another category's icon is not
                                        // overwritten. The downloaded file is still used by the
                                        // next bind.
                                        if (getLayoutPosition() != position) {
                                            return;
                                        }
                                        Bitmap bitmap = BitmapLoader2.loadBitmap(context, s);
                                        if (bitmap != null) {
                                            // Swaps this holder's entry so the list keeps one
                                            // bitmap for it.
                                            bitmaps.remove(shown);
                                            bitmaps.add(shown = bitmap);
                                            image.setImageBitmap(bitmap);
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {

                                    }
                                });
                            }
                        }
                    }
                }

                // The highlight is set for every position in range, including categories whose
                // icon branch did nothing.
                if (selected == position) {
                    background.setBackgroundColor(Color.BLACK);
                } else {
                    background.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }


}
