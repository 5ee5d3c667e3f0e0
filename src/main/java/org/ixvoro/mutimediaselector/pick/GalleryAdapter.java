/*
 * Lays out a RecyclerView of media items grouped by bucket, with one header row before each
 * bucket's items, all in a single flat position space. For buckets of sizes 3 and 2, position 0 is
 * a header, 1 to 3 are the first bucket's items, 4 is a header, and 5 and 6 are the second
 * bucket's items, seven rows in all. getItemViewType, getItemAt and getBucketIndex each walk the
 * buckets in order to map a flat position back. onBindViewHolder uses them to fill item thumbnails
 * with duration badges and headers with the bucket's date.
 */
package org.ixvoro.mutimediaselector.pick;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.sql.Date;
import java.util.List;

import org.aurona.mutimediaselector.R;
import org.ixvoro.mutimediaselector.MultiVideoImageSelectorActivity;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private Context context;
    private List<List<MediaItemRes>> buckets;
    private ItemClickListener itemClickListener;

    public GalleryAdapter(Context context, List<List<MediaItemRes>> buckets) {
        this.context = context;
        this.buckets = buckets;
    }

    /**
     * total is the flat position of the current bucket's first item, and each bucket advances it
     * by its size plus its header. With sizes 3 and 2, position 2 gives 0. Header position 4 fails
     * 4 < 4, moves total to 5 and gives 1, so a header maps to the bucket it precedes. Positions
     * past the end return the bucket count, and negative positions return 0.
     */
    public long getBucketIndex(int position) {
        if (position < 0) {
            return 0;
        }
        int total = 1;
        int index = 0;
        if (buckets != null) {
            for (List<MediaItemRes> bucket : buckets) {
                int count = bucket.size();
                if (position < total + count) {
                    return index;
                }
                total += count + 1;
                index++;
            }
        }
        return index;
    }

    /**
     * Uses the same walk as getBucketIndex and returns the item at position minus total. With
     * sizes 3 and 2, position 5 gives the second bucket's first item. Returns null for negative
     * positions, positions past the end, or null buckets. onBindViewHolder passes only item-row
     * positions here.
     */
    public MediaItemRes getItemAt(int position) {
        if (position < 0) {
            return null;
        }
        int total = 1;
        if (buckets != null) {
            for (List<MediaItemRes> bucket : buckets) {
                int count = bucket.size();
                if (position < total + count) {
                    return bucket.get(position - total);
                }
                total += count + 1;
            }
        }
        return null;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // One row per item plus one header per bucket, even when a bucket is empty.
        int total = 0;
        if (buckets != null) {
            for (List<MediaItemRes> bucket : buckets) {
                total += bucket.size() + 1;
            }
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header when it equals the running start of some bucket's block; every
        // other position is an item. Requires buckets to be non-null.
        int count = buckets.size();
        int total = 0;
        for (int i = 0; i < count; i++) {
            if (position == total) {
                return TYPE_HEADER;
            }
            total += buckets.get(i).size() + 1;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            MediaItemRes item = getItemAt(position);
            if (item != null) {
                if (item instanceof VideoMediaItem) {
                    String strTimer;
                    // The duration is divided by 1000 into whole seconds, then split into minutes
                    // and seconds. 125000 gives 2 minutes 5 seconds, shown as 02:05, while 754
                    // seconds shows 12:34.
                    long duration = ((VideoMediaItem) item).getDuration() / 1000;
                    int sec = (int) duration % 60;
                    int min = (int) ((float) duration / 60);

                    if (min < 10)
                        strTimer = String.format("0%d:%02d", min, sec);
                    else
                        strTimer = String.format("%d:%02d", min, sec);

                    videoHolder.durationText.setText(strTimer);
                    videoHolder.durationText.setVisibility(View.VISIBLE);
                    videoHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.durationText.setVisibility(View.INVISIBLE);
                    videoHolder.videoIcon.setVisibility(View.INVISIBLE);
                }
                // The listener receives the flat position captured at bind time, with header rows
                // counted, and getItemAt maps it back to the item.
                videoHolder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
                try {
                    Context contxt = videoHolder.itemView.getContext().getApplicationContext();
                    // Decodes a square of screen width over defaultMaxCount. An empty path falls
                    // back to a content-resolver thumbnail path, and any load failure is printed
                    // and swallowed.
                    int max = ScreenUtils.getScreenWidth(contxt)
                            / MultiVideoImageSelectorActivity.defaultMaxCount;

                    RequestOptions options = new RequestOptions();
                    RequestOptions requestOption = options.override(max);
                    String path = item.getPath();

                    if (TextUtils.isEmpty(path)){
                        path = item.getThumbnailPath(contxt.getContentResolver(), item.getId());
                    }
                    Glide
                            .with(videoHolder.itemView.getContext())
                            .load(path)
                            .apply(requestOption)
                            .into(videoHolder.thumb);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // The header at a bucket's start maps to that bucket. An index outside the list blanks
            // the text instead of reading the bucket.
            long bucketIndex = getBucketIndex(position);
            if (buckets == null || bucketIndex < 0 || bucketIndex >= buckets.size()) {
                headerHolder.headerText.setText("");
                return;
            }
            // The header shows the date taken of the bucket's first item, so the bucket needs at
            // least one item. java.sql.Date prints dates as yyyy-mm-dd, and the string comparison
            // below relies on that.
            Date date = new Date(buckets.get((int) bucketIndex).get(0).getDateTaken());
            Date dateNow = new Date(System.currentTimeMillis());
            String str;
            // same calendar day, not the same millisecond
            if (date.toString().equals(dateNow.toString())) {
                str = context.getResources().getString(R.string.muti_video_today);
            } else {
                str = date.toString();
            }
            headerHolder.headerText.setText(str);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows and item rows inflate different layouts. Inflating against the parent
        // without attaching gives the row the parent's layout params, and RecyclerView attaches
        // the row itself.
        if (viewType == TYPE_HEADER) {
            // header
            View view = LayoutInflater.from(context).inflate(R.layout.muti_res_header_item, parent, false);
            return new HeaderViewHolder(view);
        }
        // media item
        View view = LayoutInflater.from(context).inflate(R.layout.muti_res_item_gallery, parent, false);

        return new VideoViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever rows shift.
        return position;
    }

    /**
     * Receives the flat adapter position of a tapped thumbnail.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.textItem);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        ImageView videoIcon;
        TextView durationText;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.iv_item);
            durationText = (TextView) itemView.findViewById(R.id.time_textView);
            videoIcon = (ImageView) itemView.findViewById(R.id.video_sel_video_img);
        }
    }
}
