/*
 * Backs a drag-sortable list of sticker groups: each row shows the group name with its first
 * letter upper-cased, a thumbnail loaded by Glide, and a delete button that asks for confirmation
 * first. The sticker list and the selected-id list passed to the constructor are kept by
 * reference, so removals and swaps here change those same lists. After each removal or swap, the
 * id order is saved to StickerManager as a sort config string shaped like ";a;b;c;", or an empty
 * string once no ids remain. moveItem also swaps StickerManager's group list at the same positions
 * and saves it.
 */
package org.ixvoro.slideshow.sticker.online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.Collections;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

public class StickerOnlineAdapter extends BaseAdapter implements IStickerOnline {

    private Context context = null;
    /**
     * Rows shown by the list; deletes and moves edit this list in place.
     */
    private List<StickerCategory> stickers = null;
    private StickerManager stickerManager;
    /**
     * Group ids in saved order, removed and swapped at the same indices used for the rows in
     * stickers.
     */
    private List<String> selectedIds = null;

    public StickerOnlineAdapter(Context context, List<StickerCategory> stickers, List<String> selectedIds) {
        this.context = context;
        this.stickers = stickers;
        this.selectedIds = selectedIds;
        this.stickerManager = StickerManager.getInstance(context);
    }

    /**
     * Drops the id at index and saves the remaining ids; a null list, or an index at or past the
     * end, changes nothing. For ids [a, b, c] and index 1, the saved config becomes ";a;c;".
     */
    public void removeSelectedAt(int index) {
        if (selectedIds != null) {
            if (index < selectedIds.size()) {
                selectedIds.remove(index);
                if (selectedIds.size() > 0) {
                    StringBuffer select = new StringBuffer();
                    select.append(";");
                    for (String id : selectedIds) {
                        select.append(id);
                        select.append(";");
                    }
                    stickerManager.saveSortConfig(select.toString());
                } else {
                    // An empty config means no saved order, and the fragment's parser returns
                    // early on it.
                    stickerManager.saveSortConfig("");
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (stickers != null) {
            return stickers.size();
        }
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerViewHolder holder = null;
        // Rows are inflated once and their child views cached in the tag, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_online_sticker_item, null, false);
            holder = new StickerViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_category_name);
            holder.selectionOverlay = (FrameLayout) convertView.findViewById(R.id.selection_overlay);
            holder.deleteButton = (FrameLayout) convertView.findViewById(R.id.bt_delete);
            convertView.setTag(holder);
        } else {
            holder = (StickerViewHolder) convertView.getTag();
        }
        final StickerCategory item = getItem(position);
        if (item != null) {
            String name = item.getName();
            // Only the first character is upper-cased, so "animals" shows as "Animals".
            holder.nameText.setText(name.substring(0, 1).toUpperCase() + name.substring(1));
            // A new listener is set on every bind so that a recycled row deletes the item it
            // currently shows.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(StickerOnlineAdapter.this.context).setTitle("Tips")
                            .setMessage("Are you sure to delete this sticker?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The index is looked up at click time because earlier deletes
                                    // may have shifted the item since the row was bound; the same
                                    // index is then used for selectedIds.
                                    int index = stickers.indexOf(item);
                                    stickers.remove(index);
                                    removeSelectedAt(index);
                                    // Removes the group's cache folder by name and reloads the
                                    // manager, then sets state 0; the fragment lists only groups
                                    // in state 2.
                                    stickerManager.deleteCacheFolder(item.getName());
                                    stickerManager.refresh();
                                    item.setState(0);
                                    StickerOnlineAdapter.this.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            });
            // Loads the thumbnail from the item's source tag without a fade, showing the
            // placeholder drawable until the bitmap arrives.
            RequestBuilder<Bitmap> thumbRequest = Glide.with(context).asBitmap();
            RequestOptions options = new RequestOptions();
            options.dontAnimate();
            options.placeholder(R.drawable.placeholder);
            String url = item.getSourceTag();
            thumbRequest.load(url).apply(options).into(holder.thumbnail);
        }
        return convertView;
    }

    /**
     * Swaps the rows at start and end, the same positions in the manager's groups, and the
     * matching ids, then saves the groups. Returns false without redrawing when either position is
     * at or past the end, because getItem then gives null and indexOf finds nothing. For start 0
     * and end 2 over [a, b, c], the list becomes [c, b, a].
     */
    public boolean moveItem(int start, int end) {
        StickerCategory fromIndex = getItem(start);
        StickerCategory toIndex = getItem(end);
        boolean result = false;
        int indexOf = stickers.indexOf(fromIndex);
        int toIndexOf = stickers.indexOf(toIndex);
        if (indexOf != -1 && toIndexOf != -1) {
            Collections.swap(stickers, indexOf, toIndexOf);
            Collections.swap(stickerManager.getGroups(), indexOf, toIndexOf);
            stickerManager.saveGroups();
            swapSelectedIds(indexOf, toIndexOf);
            result = true;
        }
        if (result) {
            this.notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Swaps two ids and re-saves the ";id;" config. Nothing happens when either index is at or
     * beyond the id list's size.
     */
    public void swapSelectedIds(int fromIndexOf, int toIndexOf) {
        if (selectedIds != null) {
            if (fromIndexOf < selectedIds.size() && toIndexOf < selectedIds.size()) {
                Collections.swap(selectedIds, fromIndexOf, toIndexOf);
                StringBuffer select = new StringBuffer();
                select.append(";");
                for (String id : selectedIds) {
                    select.append(id);
                    select.append(";");
                }
                stickerManager.saveSortConfig(select.toString());
            }
        }
    }

    @Override
    public StickerCategory getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (position < getCount()) {
            return stickers.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isoa() {}

    @Override
    public void isob() {}

    @Override
    public void isoc() {}

    /**
     * Child views of one row, cached in that row's tag.
     */
    class StickerViewHolder {
        ImageView thumbnail;
        TextView nameText;
        FrameLayout selectionOverlay;
        FrameLayout deleteButton;
    }
}
