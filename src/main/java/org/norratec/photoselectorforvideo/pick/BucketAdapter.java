/*
 * Lists photo albums (buckets), each row showing a thumbnail, the album title and the total number
 * of images. A bucket is a list of item groups, and its title, id and thumbnail key all come from
 * the first item of the first group, while the count sums every group. setDataSource must run
 * before the list asks for rows, since it supplies both the bucket list and the thumbnail loader.
 * Thumbnails load asynchronously and go into bitmapCache by bucket id. When a ListView is
 * registered, the load callback finds the current row by its image tag rather than the captured
 * holder. recycleBitmaps frees the bitmaps held by holders and the cache.
 */
package org.norratec.photoselectorforvideo.pick;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.base.loader.OnThumbnailLoadedListener;
import org.norratec.photoselectorforvideo.R;
import org.norratec.photoselectorforvideo.pick.loader.BucketDataSource;

public class BucketAdapter extends ArrayAdapter<List<List<ImageMediaItem>>> {
    /**
     * Null until setDataSource runs; each element is one bucket, split into groups of items.
     */
    List<List<List<ImageMediaItem>>> buckets;
    BucketDataSource dataSource;

    private ListView listView;
    /**
     * Thumbnails keyed by bucket id; filled only by the load callback when a ListView is set, and
     * emptied by recycleBitmaps.
     */
    HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Every holder created for a new row, so recycleBitmaps can clear their images; rows reused
     * through convertView are not added again.
     */
    private List<BucketAdapter.BucketViewHolder> holders = new ArrayList<>();

    public BucketAdapter(Context context) {
        super(context, R.layout.view_list_bucket);
    }

    public void recycleBitmaps() {
        for (int i = 0; i < holders.size(); i++) {
            BucketViewHolder holder = holders.get(i);
            holder.imageView.setImageBitmap(null);
            if (holder.bitmap != null) {
                if (!holder.bitmap.isRecycled()) {
                    holder.bitmap.recycle();
                }
            }
            holder.bitmap = null;
        }

        // Keys are copied out first so entries are not removed while iterating the key set, which
        // would throw ConcurrentModificationException. Null or empty keys are left in the cache.
        Iterator iterator = bitmapCache.keySet().iterator();
        List list = new ArrayList();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key != null && key.length() != 0) {
                list.add(key);
            }
        }

        for (int i = 0; i < list.size(); i++) {
            String key = (String) list.get(i);
            Bitmap bitmap = bitmapCache.remove(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        list.clear();
    }

    public String getBucketTitle(int position) {
        // Uses the display name of the first item in the bucket's first group, and falls back to
        // the second item only when the first name is null; an empty first group throws.
        String title = buckets.get(position).get(0).get(0).getBucketDisplayName();
        if (title == null && buckets.get(position).get(0).size() > 1) {
            title = buckets.get(position).get(0).get(1).getBucketDisplayName();
        }
        return title;
    }

    @Override
    public List<List<ImageMediaItem>> getItem(int position) {
        return buckets.get(position);
    }

    @Override
    public int getCount() {
        return buckets.size();
    }


    @Override
    public long getItemId(int position) {
        // The bucket id string is parsed as a decimal long, e.g. "12345" gives 12345; a null id
        // maps to 0, and a non-numeric id throws NumberFormatException.
        if (buckets.get(position).get(0).get(0).getBucketId() == null) {
            return 0;
        } else {
            return Long.parseLong(buckets.get(position).get(0).get(0).getBucketId());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BucketViewHolder holder;
        if (convertView == null) {
            holder = new BucketViewHolder();
            convertView = View.inflate(getContext(), R.layout.view_list_bucket, null);
            holder.imageView = convertView.findViewById(R.id.img);
            holder.titleView = convertView.findViewById(R.id.title);
            holder.infoView = convertView.findViewById(R.id.info);
            convertView.setTag(holder);

            holders.add(holder);
        } else {
            holder = (BucketViewHolder) convertView.getTag();
        }

        List<List<ImageMediaItem>> bucket = buckets.get(position);
        String bucketId = bucket.get(0).get(0).getBucketId();
        String title = buckets.get(position).get(0).get(0).getBucketDisplayName();

        // The tag lets the load callback find whichever ImageView currently shows this bucket,
        // since the row may have been rebound to another bucket by the time the thumbnail arrives.
        holder.imageView.setTag("PhotoSelector" + bucketId);
        holder.titleView.setText(title);
        // The badge shows the sum over all groups, e.g. groups of 3 and 5 items show 8.
        int count = 0;
        for (List<ImageMediaItem> item : buckets.get(position)) {
            count += item.size();
        }
        holder.infoView.setText(String.valueOf(count));

        // Any key present in the cache, even one whose bitmap is recycled, prevents a new load; a
        // recycled bitmap leaves the image empty.
        if (bitmapCache.containsKey(bucketId)) {
            holder.imageView.setImageBitmap(null);
            Bitmap bitmap = bitmapCache.get(bucketId);
            if (bitmap != null && !bitmap.isRecycled()) {
                holder.imageView.setImageBitmap(bitmap);
            }
        } else {
            holder.imageView.setImageBitmap(null);

            final BucketAdapter.BucketViewHolder viewHolder = holder;
            dataSource.loadThumbnail(getContext(), bucketId, new OnThumbnailLoadedListener() {
                @Override
                public void onThumbnailLoaded(Bitmap bitmap, ImageMediaItem item) {
                    // With a ListView, the bitmap goes to the view found by tag and is cached only
                    // if such a view still exists. Without one, it goes to the captured holder,
                    // whose previous bitmap is recycled first, and it is not cached.
                    if (listView != null) {
                        ImageView imageView = listView.findViewWithTag("PhotoSelector" + item.getBucketId());

                        if (bitmap != null && !bitmap.isRecycled() && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                            bitmapCache.put(item.getBucketId(), bitmap);
                        }
                    } else {
                        viewHolder.imageView.setImageBitmap(null);
                        if (viewHolder.bitmap != null) {
                            if (!viewHolder.bitmap.isRecycled()) {
                                viewHolder.bitmap.recycle();
                            }
                        }


                        viewHolder.bitmap = bitmap;
                        if (viewHolder.bitmap != null && !viewHolder.bitmap.isRecycled()) {
                            viewHolder.imageView.setImageBitmap(viewHolder.bitmap);
                        }
                    }
                }
            });
        }
        return convertView;
    }

    public void setDataSource(BucketDataSource dataSource) {
        this.dataSource = dataSource;
        this.buckets = dataSource.getBuckets();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    final class BucketViewHolder {
        public ImageView imageView;
        public Bitmap bitmap;
        public TextView infoView;
        public TextView titleView;
    }
}
