/*
 * Binds DownloadedSticker thumbnails into grid cells with Glide. Type-1 files load from a file
 * path and all other types load from the app's assets. A cell's action view shows only while
 * expanded mode is on, and never for the first ContentConfig.INBUILT_COUNT positions.
 */
package org.ixvoro.slideshow.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.content.ContentConfig;
import org.ixvoro.slideshow.sticker.DownloadedSticker;

public class GifGridAdapter extends ItemListAdapter<DownloadedSticker, GifGridAdapter.GifViewHolder> {

    @NonNull
    @Override
    public GifViewHolder getViewHolder(@NonNull View parent) {
        // Holders made here skip the thumbnail lookup, so their thumbnail stays null and binding
        // returns at once.
        return new GifViewHolder(parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder vh, int position, boolean isItem) {
        final ImageView imageView = vh.thumbnail;
        // Holders without a thumbnail view, and negative positions, get nothing bound.
        if (imageView == null || position < 0) {
            return;
        }
        String thumbnail;
        // The first INBUILT_COUNT positions never show the action view, even when expanded.
        if (position < ContentConfig.INBUILT_COUNT) {
            vh.actionView.setVisibility(View.GONE);
        } else {
            vh.actionView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        // Positions past the item list, such as the footer, get no image.
        if (getAdapterItemCount() > position) {
            DownloadedSticker info = getItem(position);
            if (info == null) {
                return;
            }
            if (info.getFileType() == 1) {
                thumbnail = "file://" + info.getFilePath();
            } else {
                thumbnail = "file:///android_asset/" + info.getFilePath();
            }
            Glide.with(vh.itemView.getContext()).asBitmap().load(thumbnail).into(imageView);
        }
    }

    @NonNull
    @Override
    public GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType, boolean isItem) {
        View root = View.inflate(parent.getContext(), R.layout.item_listview_gif, null);
        return new GifViewHolder(root, true);
    }


    class GifViewHolder extends ItemListAdapter.ItemViewHolder {
        View actionView;
        GifViewHolder(View itemView, boolean hasThumbnail) {
            super(itemView, hasThumbnail);
            if (hasThumbnail) {
                actionView = itemView.findViewById(R.id.action);
            }
        }
    }

    /**
     * Controls whether action views show on non-inbuilt cells.
     */
    private boolean expanded;

    /**
     * Flips the mode and rebinds every cell so action views appear or disappear, then returns the
     * new state.
     */
    public boolean toggleExpanded() {
        expanded = !expanded;
        notifyDataSetChanged();
        return expanded;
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
}
