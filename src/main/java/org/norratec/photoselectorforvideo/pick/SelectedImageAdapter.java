/*
 * Holds the ordered selection and shows each item as a square thumbnail, loaded by Glide, with a
 * delete button. Each delete button carries its position as a tag. A click first tells the
 * OnItemRemovedListener, then removes the item and notifies RecyclerView so later rows rebind with
 * shifted positions.
 */
package org.norratec.photoselectorforvideo.pick;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.view.PhotoChooseScrollView;
import org.norratec.photoselectorforvideo.R;

public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.SelectedViewHolder> implements View.OnClickListener {
    /**
     * The same list object is handed out by getItems, so callers see and share every change.
     */
    private List<ImageMediaItem> selectedItems = new ArrayList<>();
    private PhotoChooseScrollView.OnItemRemovedListener listener;
    private int itemSize = 0;

    public void addItem(ImageMediaItem item) {
        selectedItems.add(item);
        // Items are appended at the end, so the new position is the last index.
        notifyItemInserted(selectedItems.size() - 1);
    }

    public List<ImageMediaItem> getItems() {
        return selectedItems;
    }

    @Override
    public void onBindViewHolder(SelectedViewHolder holder, int position) {
        ImageMediaItem item = selectedItems.get(position);

        // The tag is refreshed on every bind, which is why removal has to rebind the rows after
        // it.
        holder.deleteButton.setTag(position);
        // Glide center-crops to an itemSize square, so itemSize must be set before binding.
        RequestOptions options = new RequestOptions().centerCrop().override(itemSize);
        Glide.with(holder.itemView.getContext()).asBitmap().load(item.getPath()).apply(options).into(holder.imageView);
    }


    @Override
    public SelectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_multi_selected, null);
        return new SelectedViewHolder(view);
    }

    public void setListener(PhotoChooseScrollView.OnItemRemovedListener listener) {
        this.listener = listener;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    @Override
    public int getItemCount() {
        return selectedItems.size();
    }

    @Override
    public synchronized void onClick(View view) {
        int index = (int) view.getTag();
        // The listener runs while the item is still in the list; MultiImageListView relies on this
        // and subtracts one from the count.
        if (this.listener != null && index >= 0 && selectedItems != null && index < selectedItems.size()) {
            ImageMediaItem deletedItem = selectedItems.get(index);
            if (deletedItem != null) {
                this.listener.onItemRemoved(deletedItem);
            }
        }
        if (selectedItems != null) {
            if (index >= 0 && index < selectedItems.size()) {
                // Removal is by int index rather than by object, so when the same item appears
                // twice only the clicked position goes.
                selectedItems.remove(index);
                notifyItemRemoved(index);
            }
            // Rows after the removed one now sit one position lower, and rebinding them updates
            // their delete tags; e.g. removing index 1 of 5 moves old index 2 to 1.
            if (index != selectedItems.size()) {
                notifyItemRangeChanged(index, selectedItems.size());
            }

            if (selectedItems.size() == 0) {
                notifyDataSetChanged();
            }
        }
    }


    class SelectedViewHolder extends RecyclerView.ViewHolder {
        View deleteButton;
        ImageView imageView;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            View itemLayout = itemView.findViewById(R.id.rl_item);
            // Reads itemSize at creation, so setItemSize must come before the first holder is
            // built.
            itemLayout.getLayoutParams().height = itemSize;
            itemLayout.getLayoutParams().width = itemSize;

            imageView = itemView.findViewById(R.id.iv_item);
            deleteButton = itemView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(SelectedImageAdapter.this);
        }
    }
}
