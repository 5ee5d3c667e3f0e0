package org.ixvoro.mutiplevideoselector.pick;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.sql.Date;
import java.util.List;

import org.aurona.mutiplevideoselector.R;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.norratec.photoselectorforvideo.library.SectionedListAdapter;

/**
 * The videos of one folder, one section per date. Each section has a single row holding a grid of
 * that date's videos; clicks on a video go to the SelectionCallback.
 */
public class ImageGridAdapter extends SectionedListAdapter {
    private static final int COLUMNS = 4;

    private Context context;
    private List<List<VideoMediaItem>> sections;
    private SelectionCallback callback;

    public ImageGridAdapter(Context context, List<List<VideoMediaItem>> sections) {
        this.context = context;
        this.sections = sections;
    }

    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public int computeSectionCount() {
        return sections.size();
    }

    @Override
    public int getItemCountInSection(int section) {
        // Each section has exactly one row, the grid.
        return 1;
    }

    @Override
    public Object getItemForSection(int section, int position) {
        return sections.get(section);
    }

    @Override
    public long getItemIdForSection(int section, int position) {
        return section;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.header_item, null);
        }
        convertView.setClickable(false);
        // The header date comes from the first video, so sections must not be empty. A section of
        // the current calendar day shows the "today" text instead (java.sql.Date#toString gives
        // the day only).
        Date date = new Date(sections.get(section).get(0).getDateTaken());
        Date today = new Date(System.currentTimeMillis());
        String header = date.toString().equals(today.toString())
                ? context.getResources().getString(R.string.muti_video_today) : date.toString();
        ((TextView) convertView.findViewById(R.id.textItem)).setText(header);
        return convertView;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        RecyclerView grid;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_multi_bucket_by_date, null);
            grid = convertView.findViewById(R.id.item_recycler_view);
            grid.setLayoutManager(new GridLayoutManager(context, COLUMNS, RecyclerView.VERTICAL, false));
            convertView.setTag(grid);
        } else {
            grid = (RecyclerView) convertView.getTag();
        }

        // The grid is as tall as its rows: the ceiling of size / COLUMNS, each a square cell of
        // screen width / COLUMNS.
        int cell = ScreenUtils.getScreenWidth(context) / COLUMNS;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid.getLayoutParams();
        params.height = (sections.get(section).size() + COLUMNS - 1) / COLUMNS * cell;
        grid.setLayoutParams(params);
        grid.setAdapter(new GridAdapter(sections.get(section), cell));
        return convertView;
    }

    /**
     * The thumbnails of one date. Click handlers find the video through the holder in the tag.
     */
    private class GridAdapter extends RecyclerView.Adapter<GridHolder> implements View.OnClickListener, View.OnLongClickListener {
        private final List<VideoMediaItem> items;
        private final int cell;

        GridAdapter(List<VideoMediaItem> items, int cell) {
            this.items = items;
            this.cell = cell;
        }

        @Override
        public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.item_multi_gallery, null);
            // Square cells, so the grid height set in getItemView fits its rows.
            view.setLayoutParams(new RecyclerView.LayoutParams(cell, cell));
            GridHolder holder = new GridHolder(view);
            view.setTag(holder);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(GridHolder holder, int position) {
            Glide.with(context)
                    .load(items.get(position).getPath())
                    .apply(new RequestOptions().centerCrop().override(cell))
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private VideoMediaItem itemOf(View view) {
            int position = ((GridHolder) view.getTag()).getAdapterPosition();
            return position == RecyclerView.NO_POSITION ? null : items.get(position);
        }

        @Override
        public void onClick(View view) {
            if (callback != null) {
                callback.onImageClick(itemOf(view), view);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return callback != null && callback.onItemLongClick(itemOf(view), view);
        }
    }

    private static class GridHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        GridHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_item);
        }
    }
}
