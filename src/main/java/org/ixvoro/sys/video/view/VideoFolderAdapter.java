package org.ixvoro.sys.video.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.sysvideoselector.R$id;
import org.ixvoro.sys.sysvideoselector.R$layout;
import org.ixvoro.sys.video.service.VideoFolderList;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * One row per video folder: the newest video's frame, the folder name and its video count. Each
 * item is the folder's list of videos.
 */
public class VideoFolderAdapter extends BaseAdapter {

    private Context context;
    private ListView listView;
    private List<List<VideoMediaItem>> folders = new ArrayList<>();

    public VideoFolderAdapter(Context context) {
        this.context = context;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setFolderList(VideoFolderList folderList) {
        folders = folderList.getFolderLists();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public List<VideoMediaItem> getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The display name of the folder, taken from its first video. */
    public String getFolderName(int position) {
        return folders.get(position).get(0).getBucketDisplayName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R$layout.b_video_view_list_bucket, null);
            holder = new FolderHolder();
            holder.imageView = (ImageView) convertView.findViewById(R$id.video_sel_img);
            holder.titleView = (TextView) convertView.findViewById(R$id.video_sel_title);
            holder.infoView = (TextView) convertView.findViewById(R$id.video_sel_info);
            convertView.setTag(holder);
        } else {
            holder = (FolderHolder) convertView.getTag();
        }
        List<VideoMediaItem> videos = folders.get(position);
        holder.titleView.setText(getFolderName(position));
        holder.infoView.setText(String.valueOf(videos.size()));
        Glide.with(context).load(videos.get(0).getPath()).into(holder.imageView);
        return convertView;
    }

    /**
     * Stops the thumbnail loads of the rows on screen and drops the folders. Loads are cleared
     * through the application context: this runs from onDestroy, where Glide refuses the
     * destroyed activity.
     */
    public void release() {
        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                Object tag = listView.getChildAt(i).getTag();
                if (tag instanceof FolderHolder) {
                    Glide.with(context.getApplicationContext()).clear(((FolderHolder) tag).imageView);
                }
            }
        }
        folders = new ArrayList<>();
        notifyDataSetChanged();
    }

    static class FolderHolder {
        ImageView imageView;
        TextView titleView;
        TextView infoView;
    }
}
