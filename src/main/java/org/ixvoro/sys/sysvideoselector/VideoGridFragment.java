package org.ixvoro.sys.sysvideoselector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * A grid of videos. A tap marks the video and hands it to the selection listener. In single
 * choice mode the grid uses the single-selector layout.
 */
public class VideoGridFragment extends Fragment {

    private Context context;
    private VideoSelectionListener selectionListener;
    private boolean singleChoice = false;
    private List<VideoMediaItem> videos = new ArrayList<>();
    /** The last tapped video, shown with a border; null when none. */
    private VideoMediaItem selectedItem;
    private GridView gridView;
    private VideoGridAdapter adapter;

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public void setSelectionListener(VideoSelectionListener listener) {
        this.selectionListener = listener;
    }

    /** The activity the grid inflates its cells and loads its thumbnails with. */
    public void setActivityCallback(Activity activity) {
        this.context = activity;
    }

    /**
     * Replaces the videos shown. refresh redraws a grid that is already on screen; the first list
     * is given before the fragment has a view, so it passes false.
     */
    public void setVideoList(List<VideoMediaItem> videoList, boolean refresh) {
        videos = videoList;
        if (refresh && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        selectedItem = null;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(singleChoice ? R$layout.b_video_single_image_grid_fragment
                : R$layout.b_video_mult_image_grid_fragment, container, false);
        gridView = (GridView) view.findViewById(R$id.video_sel_gridView);
        adapter = new VideoGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedItem = videos.get(position);
                adapter.notifyDataSetChanged();
                if (selectionListener != null) {
                    selectionListener.onVideoItemSelected(selectedItem);
                }
            }
        });
        return view;
    }

    /**
     * Stops the thumbnail loads of the cells on screen and clears the mark. The fragment stays
     * usable: a later setVideoList fills it again. Loads are cleared through the application
     * context, since this also runs from the activity's onDestroy.
     */
    public void release() {
        if (gridView != null && context != null) {
            for (int i = 0; i < gridView.getChildCount(); i++) {
                Object tag = gridView.getChildAt(i).getTag();
                if (tag instanceof CellHolder) {
                    Glide.with(context.getApplicationContext()).clear(((CellHolder) tag).thumbView);
                }
            }
        }
        selectedItem = null;
    }

    public interface VideoSelectionListener {
        void onVideoItemSelected(VideoMediaItem item);
    }

    static class CellHolder {
        ImageView thumbView;
        ImageView markView;
        TextView durationView;
    }

    private class VideoGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public VideoMediaItem getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R$layout.b_video_view_video_item, parent, false);
                holder = new CellHolder();
                holder.thumbView = (ImageView) convertView.findViewById(R$id.video_sel_video_img);
                holder.markView = (ImageView) convertView.findViewById(R$id.video_sel_checkBox1);
                holder.durationView = (TextView) convertView.findViewById(R$id.video_sel_info);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            VideoMediaItem item = videos.get(position);
            Glide.with(context).load(item.getPath()).into(holder.thumbView);
            holder.markView.setVisibility(item == selectedItem ? View.VISIBLE : View.GONE);
            // Length as m:ss, e.g. 75000 ms gives "1:15".
            long seconds = item.getDuration() / 1000;
            holder.durationView.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            return convertView;
        }
    }
}
