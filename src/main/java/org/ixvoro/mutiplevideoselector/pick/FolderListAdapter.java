package org.ixvoro.mutiplevideoselector.pick;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.aurona.mutiplevideoselector.R;
import org.ixvoro.sys.video.service.VideoFolderList;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * One row per video folder. Each folder is a list of day groups; name and thumbnail come from the
 * first video of the first group, so every folder needs a non-empty first group.
 */
public class FolderListAdapter extends ArrayAdapter<List<List<VideoMediaItem>>> {
    private List<List<List<VideoMediaItem>>> folders;
    private ListView listView;
    private final List<FolderViewHolder> holders = new ArrayList<>();

    public FolderListAdapter(Context context) {
        super(context, R.layout.view_list_bucket);
    }

    /**
     * Must be called before the adapter is shown, since getCount and getView read the folders.
     */
    public void setData(VideoFolderList data) {
        folders = data.getBuckets();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Falls back to the second video's folder name when the first has none. The result can still
     * be null.
     */
    public String getFolderName(int position) {
        List<VideoMediaItem> first = folders.get(position).get(0);
        String name = first.get(0).getBucketDisplayName();
        if (name == null && first.size() > 1) {
            name = first.get(1).getBucketDisplayName();
        }
        return name;
    }

    @Override
    public List<List<VideoMediaItem>> getItem(int position) {
        return folders.get(position);
    }

    @Override
    public int getCount() {
        return folders != null ? folders.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_list_bucket, null);
            holder = new FolderViewHolder();
            holder.imageView = convertView.findViewById(R.id.img);
            holder.titleView = convertView.findViewById(R.id.title);
            holder.infoView = convertView.findViewById(R.id.info);
            convertView.setTag(holder);
            // Every inflated holder is kept, so clear can reach rows that are off screen.
            holders.add(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        List<List<VideoMediaItem>> folder = folders.get(position);
        holder.titleView.setText(folder.get(0).get(0).getBucketDisplayName());
        int count = 0;
        for (List<VideoMediaItem> day : folder) {
            count += day.size();
        }
        holder.infoView.setText(String.valueOf(count));
        Glide.with(getContext())
                .load(folder.get(0).get(0).getPath())
                .apply(new RequestOptions().centerCrop())
                .into(holder.imageView);
        return convertView;
    }

    /**
     * Stops the thumbnail loads and frees the thumbnails of every row, and forgets the list. Rows
     * stay blank until they are bound again.
     */
    public void clear() {
        for (FolderViewHolder holder : holders) {
            // The application's request manager, since the activity may be destroyed already.
            Glide.with(getContext().getApplicationContext()).clear(holder.imageView);
        }
        holders.clear();
        listView = null;
    }

    private static final class FolderViewHolder {
        ImageView imageView;
        TextView titleView;
        TextView infoView;
    }
}
