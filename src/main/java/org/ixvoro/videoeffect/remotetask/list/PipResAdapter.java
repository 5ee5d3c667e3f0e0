/*
 * Shows list entries as rows with a title and a Glide-loaded thumbnail, using the hooks that
 * ItemListAdapter calls. onCreateViewHolder inflates a row and wires its child view to click, and
 * onBindViewHolder fills the title and image for a position. A click is passed to the
 * OnItemClickListener given at construction, with the row's adapter position. RemoteTaskFragment
 * supplies that listener and turns the click into a delete request.
 */
package org.ixvoro.videoeffect.remotetask.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.ixvoro.slideshow.widget.ItemListAdapter;
import org.ixvoro.sys.onlinestore.model.StoreItem;
import org.ixvoro.videoeffect.R;

public class PipResAdapter extends ItemListAdapter<StoreItem, PipResAdapter.ViewHolder> {
    private final AdapterView.OnItemClickListener itemClickListener;

    public PipResAdapter(AdapterView.OnItemClickListener itemClickListener) {
        super();
        this.itemClickListener = itemClickListener;
    }

    @Override
    public PipResAdapter.ViewHolder getViewHolder(View itemView) {
        // With withViews false, no child views are looked up and no click listener is set, so
        // title, thumbnail and the other fields of this holder stay null.
        return new PipResAdapter.ViewHolder(itemView, false);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, boolean isItem) {
        // Nothing is bound when isItem is false, when position is negative or above
        // getItemCount(), or when the holder has no view.
        if (!isItem || getItemCount() < position || holder.itemView == null || position < 0) {
            return;
        }
        // The row view's own context ties the Glide request to that view's lifecycle.
        Context context = holder.itemView.getContext();

        StoreItem item = getItem(position);

        holder.title.setText(item.getDisplayName());
        // thumbnail(0.2f) first loads the same image at a fifth of its size to show while the full
        // bitmap loads.
        com.bumptech.glide.Glide.with(context).asBitmap().load(item.getImageUrl()).thumbnail(0.2f).into(holder.thumbnail);
    }

    @Override
    public PipResAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {

        ViewHolder holder;
        // Inflating with a null root drops the layout params from the XML, which is why explicit
        // params are set on the view two lines below.
        View convertView = View.inflate(parent.getContext(), R.layout.item_list_used_res, null);
        holder = new ViewHolder(convertView, true);
        // Rows fill the list's width and take only the height their content needs.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(params);
        return holder;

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

    /**
     * Inner (non-static) so that onClick can reach the adapter's itemClickListener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView thumbnail;
        View deleteButton;
        View selectedMark;

        public ViewHolder(View itemView, boolean withViews) {
            super(itemView);
            if (withViews) {
                thumbnail = (ImageView) itemView.findViewById(R.id.Cloudy_videolist_thumnail);
                title = (TextView) itemView.findViewById(R.id.Cloudy_videolist_title);
                deleteButton = itemView.findViewById(R.id.Cloudy_videolist_child);
                selectedMark = itemView.findViewById(R.id.white_tick);

                // Only the view with id Cloudy_videolist_child reports clicks, so taps elsewhere
                // on the row do nothing here.
                deleteButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // The parent is passed as null and the id is the clicked view's id.
            // getAdapterPosition() can return -1 for a detached holder, and the listener and
            // deleteItem both ignore negative positions.
            itemClickListener.onItemClick(null, v, getAdapterPosition(), v.getId());
        }
    }
}
