/*
 * Binds StoreItem entries to cards that show a poster, title, status label and icon.
 * onCreateViewHolder builds holders that look up their views and size the thumbnail.
 * onBindViewHolder loads the poster with Glide and picks the label and icon from the item's
 * unlocked state. setItem with a null entity only rebinds one row, which the list uses to refresh
 * an item after it changes.
 */
package org.ixvoro.videoeffect.remotetask;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;

import org.ixvoro.slideshow.widget.ItemListAdapter;
import org.ixvoro.sys.onlinestore.model.StoreItem;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeffect.R;

public class PipResAdapter extends ItemListAdapter<StoreItem, PipResAdapter.PipResHolder> {


    @Override
    public PipResHolder getViewHolder(View itemView) {
        // The false flag makes the holder skip all view lookups, so its image and text fields stay
        // null.
        return new PipResHolder(itemView, false);
    }

    @Override
    public void onBindViewHolder(PipResHolder holder, int position, boolean isItem) {
        // Non-item rows, such as the load-more footer, and positions outside the list are left
        // unbound.
        if (!isItem || getItemCount() <= position || holder.itemView == null || position < 0) {
            return;
        }

        Context context = holder.itemView.getContext();

        StoreItem storeItem = getItem(position);
        Glide.with(context).asBitmap().load(storeItem.getUrl()).thumbnail(0.6F).into(holder.posterImage);
        // The transition name is unique per position, for example shareImage_3.
        ViewCompat.setTransitionName(holder.posterImage, "shareImage_" + position);
        // Width is reset on every bind because the unlocked branch narrows it to 40dp and holders
        // are reused.
        holder.thumbnailImage.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.imgview_preview_thumb_small);
        holder.titleText.setText(storeItem.getName());
        // Locked items read FREE, with a selected label and a download icon; unlocked ones read
        // APPLY with a favourite icon.
        if (!storeItem.isUnlocked()) {
            holder.priceText.setText("FREE");
            holder.priceText.setSelected(true);
            holder.thumbnailImage.setImageResource(R.drawable.ic_action_download);
        } else {
            holder.priceText.setText("APPLY");
            holder.priceText.setSelected(false);
            holder.thumbnailImage.getLayoutParams().width = ScreenUtils.dip2px(context, 40.0F);
            holder.thumbnailImage.setImageResource(R.drawable.ic_action_favourite);
        }
    }

    @Override
    public void issga() {

    }

    @Override
    public void issgb() {

    }

    @Override
    public void issgc() {

    }

    @Override
    public PipResHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean selectable) {
        View root = View.inflate(parent.getContext(), R.layout.fragment_pip_res_item, null);
        return new PipResHolder(root, true);
    }

    @Override
    public void setItem(int location, StoreItem entity) {
        // null means refresh only: the row is rebound from the item already stored, which picks up
        // a changed unlocked state.
        if (entity == null) {
            notifyItemChanged(location);
        } else {
            super.setItem(location, entity);
        }
    }

    class PipResHolder extends ItemListAdapter.ItemViewHolder {

        ImageView posterImage;
        ImageView thumbnailImage;
        TextView titleText;
        TextView priceText;

        PipResHolder(View view, boolean recycled) {
            super(view, false);


            // Only holders made by onCreateViewHolder pass true and get their views; the thumbnail
            // starts square at the small preview size.
            if (recycled) {
                posterImage = (ImageView) view.findViewById(R.id.coverImage);
                thumbnailImage = (ImageView) view.findViewById(R.id.imgview_preview_thumb);
                titleText = (TextView) view.findViewById(R.id.textview_col1);
                priceText = (TextView) view.findViewById(R.id.textview_col3);
                int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
                int scale = (int) view.getResources().getDimension(R.dimen.pip_thumb_margin);
                int size = (int) view.getResources().getDimension(R.dimen.imgview_preview_thumb_small);
                thumbnailImage.getLayoutParams().height = size;
                thumbnailImage.getLayoutParams().width = size;
                CardView cardView=(CardView)view.findViewById(R.id.card_view);
                cardView.setContentPadding(-4, -4, -4, -4);
            }
        }
    }

}
