/*
 * Binds a list of images into grid cells, loading each bitmap through the shared BitmapCache and
 * forwarding taps and long presses to an ItemClickListener. Both the cell and its ImageView carry
 * the adapter position as a tag. The click handlers read that tag to find the item, and the load
 * callback compares it to drop bitmaps meant for an earlier binding.
 */
package org.norratec.photoselectorforvideo.pick;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.image.BitmapLoadCallback;
import camera.best.libkirakriacamera.image.BitmapCache;
import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.photoselectorforvideo.MultiPhotoSelectorActivity;
import org.norratec.photoselectorforvideo.R;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private List<ImageMediaItem> items;
    private Context context;
    private ItemClickListener listener;

    public ImageGridAdapter(Context context, List<ImageMediaItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        ImageView imageView = holder.imageView;
        if (items != null && items.size() > position) {
            // Positions are stored as tags because a single click handler serves every cell.
            holder.imageView.setTag(position);
            holder.itemView.setTag(position);

            BitmapCache loader = BitmapCache.getInstance();
            loader.setLoadEnabled(true);

            // Cell width is the screen width divided by the column count; height counts how many
            // cells fit down the screen. For example, 1080x1920 with 4 columns gives width 270,
            // height 7, and a fourth argument of (7+1)*(4+1) = 40.
            int width = ScreenUtils.getScreenWidth(context) / MultiPhotoSelectorActivity.imageColumns;
            int height = ScreenUtils.getScreenHeight(context) / width;
            Bitmap bitmap = loader.loadBitmap(context, items.get(position).getUri(), width, (height + 1) * (MultiPhotoSelectorActivity.imageColumns + 1), new BitmapLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, String id) {
                    // Skip results for views that have been recycled to another position.
                    if (bitmap != null && !bitmap.isRecycled() && imageView != null) {
                        if (position == (int) imageView.getTag()) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            });
            // A non-null, unrecycled return value is shown at once; the callback may set a bitmap
            // later.
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_multi_gallery, null);
        ImageViewHolder holder = new ImageViewHolder(view);
        // The adapter itself handles clicks for every cell, resolving the item through the tag set
        // in onBindViewHolder.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        return holder;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(items.get((int) view.getTag()), view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a listener the long press reports false, leaving it unconsumed.
        return listener != null && listener.onItemLongClick(items.get((int) view.getTag()), view);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_item);
        }
    }
}
