/*
 * Feeds a ListView of media buckets, one row per bucket, from a BucketSource given through
 * setSource. Each bucket is a list of groups of MediaItemRes. A row shows the first item's bucket
 * name, the total item count across all groups, and a cover thumbnail loaded with Glide. The cover
 * comes from the source's per-bucket, per-day item lists, keyed by the bucket's date formatted as
 * yyyy-MM-dd, so setSource must run before any row is drawn.
 */
package org.ixvoro.mutimediaselector.pick;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.aurona.mutimediaselector.R;
import org.ixvoro.mutimediaselector.MultiVideoImageSelectorActivity;
import org.ixvoro.mutimediaselector.pick.e.BucketSource;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;

public class BucketListAdapter extends ArrayAdapter<List<List<MediaItemRes>>> {

    /**
     * Set only by setSource and null until then, which getCount reports as zero rows.
     */
    List<List<List<MediaItemRes>>> buckets;
    BucketSource source;
    private ListView listView;
    /**
     * Every holder created in getView is appended here and kept.
     */
    private List<BucketViewHolder> holders = new ArrayList<>();

    public BucketListAdapter(Context context) {
        super(context, R.layout.muti_res_view_list_bucket);
    }

    public void clearListView() {
        listView = null;
    }

    /**
     * Takes the name from the first item of the first group. If that name is null and the group
     * has a second item, the second item's name is used; otherwise null is returned. Assumes the
     * bucket and its first group are non-empty.
     */
    public String getBucketName(int i) {
        String name = buckets.get(i).get(0).get(0).getBucketDisplayName();
        if (name == null) {
            if (buckets.get(i).get(0).size() > 1) {
                name = buckets.get(i).get(0).get(1).getBucketDisplayName();
            }
        }
        return name;
    }

    @Override
    public List<List<MediaItemRes>> getItem(int i) {
        return buckets.get(i);
    }

    public void setSource(BucketSource source) {
        this.source = source;
        // getView also asks this same source for dates and covers, so the bucket list and those
        // lookups come from one object.
        buckets = source.getBuckets();
    }

    @Override
    public int getCount() {
        return buckets != null ? buckets.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        // A null bucket id gives id 0; otherwise the id string is parsed as a long, so "42" gives
        // 42.
        return buckets.get(i).get(0).get(0).getBucketId() == null ? 0 : Long.parseLong(buckets.get(i).get(0).get(0).getBucketId());
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        BucketViewHolder holder;
        // Holder reuse: a new row caches its views in its tag, and a recycled row reads them back.
        if(view == null){
            holder = new BucketViewHolder();
            view = View.inflate(getContext(), R.layout.muti_res_view_list_bucket, null);
            holder.thumb = (ImageView)view.findViewById(R.id.img);
            holder.titleView = (TextView)view.findViewById(R.id.title);
            holder.infoView = (TextView)view.findViewById(R.id.info);
            holder.videoIcon = (ImageView) view.findViewById(R.id.video_icon_imgView);
            view.setTag(holder);
            holders.add(holder);
        } else{
            holder = (BucketViewHolder) view.getTag();
        }
        holder.position = i;

        String bucketId = buckets.get(i).get(0).get(0).getBucketId();
        // The title uses only the first item's name, without the second-item fallback that
        // getBucketName has.
        String name = buckets.get(i).get(0).get(0).getBucketDisplayName();
        holder.titleView.setText(name);

        // Counts items across every group, so groups of 3 and 2 show 5.
        int count = 0;
        for(List<MediaItemRes> list : buckets.get(i)){
            count += list.size();
        }

        holder.infoView.setText(String.valueOf(count));
        // Clears the cover and hides the video badge first, so a recycled row shows no stale image
        // when no cover is found below.
        holder.thumb.setImageBitmap(null);
        holder.videoIcon.setVisibility(View.GONE);

        // The getBucketDate value is taken as epoch milliseconds and turned into a yyyy-MM-dd
        // string in the default time zone. That string is the key into the bucket's per-day lists.
        Date date = new Date(source.getBucketDate(bucketId));
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
        String str = simple.format(date);

        if (source.getBucketItemsByDate() != null) {
            List<MediaItemRes> items = source.getBucketItemsByDate().get(bucketId).get(str);
            if (items != null && items.size() > 0) {
                // The first item of that day's list becomes the cover, and a video also gets the
                // video badge.
                MediaItemRes item = items.get(0);
                if (item != null) {
                    if (item instanceof VideoMediaItem) {
                        holder.videoIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.videoIcon.setVisibility(View.GONE);
                    }
                    // Any failure while loading is printed and swallowed, leaving the row with the
                    // cleared cover.
                    try {
                        Context context = getContext().getApplicationContext();
                        // The thumbnail edge is the screen width divided by defaultMaxCount.
                        // Glide's single-size override decodes a square of that many pixels.
                        int max = ScreenUtils.getScreenWidth(context)
                                / MultiVideoImageSelectorActivity.defaultMaxCount;

                        RequestOptions options = new RequestOptions();
                        RequestOptions requestOption = options.override(max);
                        String path = item.getPath();

                        // With no file path, a thumbnail path is looked up through the content
                        // resolver by the item's id.
                        if (TextUtils.isEmpty(path)){
                            path = item.getThumbnailPath(context.getContentResolver(), item.getId());
                        }
                        Glide
                                .with(holder.thumb.getContext())
                                .load(path)
                                .apply(requestOption)
                                .into(holder.thumb);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return view;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Caches one row's views; position stays -1 until getView binds the holder.
     */
    final class BucketViewHolder {
        public ImageView thumb;
        public TextView titleView;
        public TextView infoView;
        public ImageView videoIcon;
        public int position = -1;
    }
}
