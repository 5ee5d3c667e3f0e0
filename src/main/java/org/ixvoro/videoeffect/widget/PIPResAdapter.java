/*
 * RecyclerView adapter for picture-in-picture store items that always ends with one extra cell for
 * adding media. getItemCount is the item count plus one, so the last position never maps to a
 * stored item; it is bound with a fixed asset image and label. A single selected index drives the
 * dark background and white text. selectItem changes that index and refreshes only the old and new
 * rows.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import beauty.musicvideo.videoeditor.videoshow.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.onlinestore.model.StoreItem;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeffect.pip.PIPRes;

public class PIPResAdapter extends RecyclerView.Adapter<PIPResAdapter.PIPViewHolder> {
  private List<StoreItem> items;
  /**
   * Starts at 0, so the first item shows as selected before any tap.
   */
  private int selectedIndex = 0;

  class PIPViewHolder extends RecyclerView.ViewHolder {
    private final ImageView thumbnail;
    private final TextView label;
    private final View badge;

    public PIPViewHolder(View itemView) {
      super(itemView);
      thumbnail = (ImageView) itemView.findViewById(R.id.item_thumb);
      label = (TextView) itemView.findViewById(R.id.item_name);
      badge = itemView.findViewById(R.id.item_visible_download_container);
    }

    void bind(int position, String name, String uri, float acceptableThumbSize, boolean downloadVisible) {
      if (position == getAdapterPosition()) {
        // The add slot is never styled as selected. For example, with an empty list getItemCount
        // is 1, so selectedIndex 0 equals the last position and the grey style is used.
        label.setBackgroundColor((position == selectedIndex && selectedIndex != PIPResAdapter.this.getItemCount() - 1) ?
            itemView.getResources().getColor(R.color.color_1a1a1a) : itemView.getResources().getColor(R.color.pip_group_select));
        label.setText(name);
        int color = (position == selectedIndex && selectedIndex != PIPResAdapter.this.getItemCount() - 1) ? 0xFFFFFFFF : 0xFF666666;
        label.setTextColor(color);
        // The badge is hidden for downloaded items and for the add slot, and shown otherwise.
        badge.setVisibility(downloadVisible ? View.GONE : View.VISIBLE);
        Glide.with(itemView.getContext()).asDrawable().load(uri).thumbnail(acceptableThumbSize).into(thumbnail);
      }
    }
  }

  public void clear() {
    items.clear();
    notifyDataSetChanged();
  }

  public void release() {
    clear();
    // Leaves items null, so release must be the last call on this adapter.
    items = null;
  }

  public PIPResAdapter(List<StoreItem> list) {
    this.items = list;
    if (items == null) {
      items = new ArrayList<StoreItem>();
    }
  }

  public void addItems(List<PIPRes> list) {
    for (StoreItem res : list) {
      items.add(res);
    }
    // The range starts where the new items begin. With 3 items and 2 added, size becomes 5, rows 3
    // and 4 are inserted, and the add slot moves from 3 to 5.
    notifyItemRangeInserted(items.size() - list.size(), list.size());
  }

  @Override
  public void onBindViewHolder(PIPViewHolder holder, int position) {
    if (position < 0 || position >= getItemCount()) {
      return;
    }
    Context context = holder.itemView.getContext();
    // The last position is the add-media slot, not an entry of items.
    if (position == getItemCount() - 1) {
      holder.label.setVisibility(View.VISIBLE);
      ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
      if (params != null) {
        params.height = ScreenUtils.dip2px(holder.itemView.getContext(), 62);
      }
      holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
      holder.bind(getItemCount() - 1, context.getResources().getString(R.string.add_media), "file:///android_asset/add.png", 1.0F, true);
    } else {
      holder.label.setVisibility(View.VISIBLE);
      ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
      holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
      if (params != null) {
        params.height = ScreenUtils.dip2px(holder.itemView.getContext(), 62);
      }
      StoreItem item = items.get(position);
      if (item.getContext() == null) {
        // Items lacking a context receive the application context before their fields are read.
        item.setContext(context.getApplicationContext());
      }
      boolean cdnThumb = !TextUtils.isEmpty(item.getThumbUrl());

      String uri = cdnThumb ? item.getThumbUrl() : item.getIconPath();
      // Glide's thumbnail size multiplier is 1 for a remote thumbnail URL and 0.2 for the local
      // icon path.
      float mag = cdnThumb ? 1f : 0.2f;
      holder.bind(position, item.getName(), uri, mag, item.isDownloaded());
    }
  }

  @Override
  public PIPViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    View mainView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.pip_cell, parent, false
    );
    return new PIPViewHolder(mainView);
  }

  public void selectItem(RecyclerView.ViewHolder selectHolder, int position) {
    // Ignores positions at or past the add slot, negative positions and a reselect of the current
    // item, so no row is refreshed needlessly.
    if (position >= getItemCount() - 1 || position < 0) {
      return;
    }
    if (position == selectedIndex) {
      return;
    }
    int beforeIndex = selectedIndex;
    selectedIndex = position;

    // Both the previous and the new rows rebind, so the old highlight clears and the new one
    // appears.
    if (beforeIndex != -1) {
      notifyItemChanged(beforeIndex);
    }
    notifyItemChanged(selectedIndex);
  }

  @Override
  public int getItemCount() {
    return items.size() + 1;
  }
}
