/*
 * Holds a RecyclerView adapter's items in its own ArrayList, on top of the refresh library's
 * BaseRecyclerAdapter, which draws the load-more footer. Index-based add, set, remove and get keep
 * that list and the change notifications in step, and clear, insert and swap go through inherited
 * helpers. ItemViewHolder optionally looks up a thumbnail view and sizes its container as a
 * square.
 */
package org.ixvoro.slideshow.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.useless.ISlideShowWidget;

/**
 * Keeps its own item list. getAdapterItemCount() reports its size, and the index helpers below work on that list.
 */
public abstract class ItemListAdapter<T, VH extends RecyclerView.ViewHolder> extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter<VH> implements ISlideShowWidget {

    private final List<T> items = new ArrayList<>();

    @Override
    public int getAdapterItemCount() {
        // Counts only stored items, not the footer view.
        return items.size();
    }

    /**
     * Empties the list through the base class's clear helper.
     */
    public void refreshAll() {
        clear(items);
    }

    public void removeItem(int index) {
        // ArrayList throws for an index out of range. Only that single removal is notified.
        items.remove(index);
        notifyItemRemoved(index);
    }

    @Nullable
    public T getItem(int index) {
        // Returns null instead of throwing for negative indexes and indexes past the end.
        if (items.size() > index && index >= 0) {
            return items.get(index);
        }
        return null;
    }

    public void addItem(T item, int position) {
        insert(items, item, position);
        // A full refresh happens only when position + getStart() is at most 1. Otherwise this
        // method sends no notification of its own.
        if (position + getStart() <= 1) {
            notifyDataSetChanged();
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        swapPositions(items, fromPosition, toPosition);
    }

    public void setItem(int index, T item) {
        // An index inside the list replaces that item. Any other index goes through addItem,
        // followed by an insert notification.
        if (items.size() > index) {
            items.set(index, item);
            notifyItemChanged(index);
        } else {
            addItem(item, index);
            notifyItemInserted(index);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        public ItemViewHolder(View itemView, boolean hasThumbnail) {
            super(itemView);

            if (hasThumbnail) {
                thumbnail = itemView.findViewById(R.id.thumbnail);
                View thumbnailLayout = itemView.findViewById(R.id.thumbnailLL);
                // Without a thumbnailLL container, the layout's own sizes are kept.
                if (thumbnailLayout == null) {
                    return;
                }
                // Three squares span the screen width minus eight spacings. With a 1080 px screen
                // and 8 px spacing, (1080 - 64) / 3 = 338.67, which truncates to 338 px.
                float columnSize = (ScreenUtils.getScreenWidth(itemView.getContext()) - 4 * 2 * itemView.getResources().getDimension(R.dimen.item_spacing)) / 3; // 3 column in width
                ViewGroup.LayoutParams layoutParams = thumbnailLayout.getLayoutParams();
                layoutParams.height = (int) columnSize;
                layoutParams.width = (int) columnSize;
            }
        }

    }
}
