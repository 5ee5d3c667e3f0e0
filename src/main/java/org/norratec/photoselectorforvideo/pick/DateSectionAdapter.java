/*
 * Shows images grouped by day as a sectioned list: each section gets a date header and a single
 * row holding a grid of that day's images. The header date comes from the first item's date taken
 * and shows the localized "today" string when it falls on the current day. The row embeds a
 * RecyclerView whose height is fixed from the item count. Each bind creates a fresh
 * ImageGridAdapter that forwards clicks to the listener set through setItemClickListener.
 */
package org.norratec.photoselectorforvideo.pick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.sql.Date;
import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.photoselectorforvideo.MultiPhotoSelectorActivity;
import org.norratec.photoselectorforvideo.R;
import org.norratec.photoselectorforvideo.library.SectionedListAdapter;

public class DateSectionAdapter extends SectionedListAdapter {
    private Context context;
    private List<List<ImageMediaItem>> sections;
    private ItemClickListener listener;

    public DateSectionAdapter(Context context, List<List<ImageMediaItem>> sections) {
        this.context = context;
        this.sections = sections;
    }


    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.header_item, null);
        }

        convertView.setClickable(false);
        String headerString = null;
        // Every section must hold at least one item, since its first item supplies the date.
        Date date = new Date(sections.get(section).get(0).getDateTaken());

        Date zero = new Date(System.currentTimeMillis());
        // java.sql.Date#toString yields the calendar day only.
        if (date.toString().equals(zero.toString())) {
            headerString = context.getResources().getString(R.string.today);
        } else {
            headerString = date.toString();
        }
        ((TextView) convertView.findViewById(R.id.textItem)).setText(headerString);
        return convertView;
    }

    @Override
    public Object getItemForSection(int section, int position) {
        return sections.size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ChildHolder holder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_multi_bucket_by_date, null);
            holder = new ChildHolder();
            holder.recyclerView = convertView.findViewById(R.id.item_recycler_view);
            holder.recyclerView.setLayoutManager(new GridLayoutManager(context, MultiPhotoSelectorActivity.imageColumns, RecyclerView.VERTICAL, false));
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) holder.recyclerView.getLayoutParams();
        // Rounds the item count up to whole rows of four and gives each row a quarter of the
        // screen width, e.g. 5 items on a 1080-pixel screen: (5+3)/4 = 2 rows, 2*1080/4 = 540
        // pixels, so the grid's height grows with its rows.
        rlp.height = (sections.get(section).size() + 3) / 4 * ScreenUtils.getScreenWidth(context) / 4;

        // A new adapter is built on every bind, so the listener must be set before rows are bound
        // for them to receive it.
        ImageGridAdapter adapter = new ImageGridAdapter(context, sections.get(section));
        adapter.setItemClickListener(listener);
        holder.recyclerView.setAdapter(adapter);

        return convertView;
    }

    @Override
    public int computeSectionCount() {

        return sections.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCountInSection(int section) {

        // The whole section is one list item, namely the embedded grid.
        return 1;
    }

    @Override
    public long getItemIdForSection(int section, int position) {
        return 0;
    }

    private class ChildHolder {
        RecyclerView recyclerView;
    }
}
