package org.norratec.photoselectorforvideo.pick.loader;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.base.loader.OnThumbnailLoadedListener;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.media.MediaBuckets;
import org.ixvoro.sys.media.MediaStoreReader;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * The images of one load, grouped by folder and day.
 */
public class BucketDataSource extends MediaBuckets<ImageMediaItem> {

    public BucketDataSource(List<ImageMediaItem> items) {
        super(items);
    }

    /**
     * Decodes the newest image of the folder off the main thread, a quarter of the screen wide,
     * and hands it to the listener. An unknown folder gives no call.
     */
    public void loadThumbnail(Context context, String bucketId, final OnThumbnailLoadedListener listener) {
        final ImageMediaItem item = newestItem(bucketId);
        if (item == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final int size = ScreenUtils.getScreenWidth(appContext) / 4;
        MediaStoreReader.inBackground(new MediaStoreReader.Work<Bitmap>() {
            @Override
            public Bitmap run() {
                return BitmapLoader2.loadBitmap(appContext, item.getUri(), size);
            }
        }, new MediaStoreReader.Receiver<Bitmap>() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (listener != null) {
                    listener.onThumbnailLoaded(bitmap, item);
                }
            }
        });
    }

    private ImageMediaItem newestItem(String bucketId) {
        for (List<List<ImageMediaItem>> bucket : getBuckets()) {
            ImageMediaItem first = bucket.get(0).get(0);
            if (bucketId == null ? first.getBucketId() == null : bucketId.equals(first.getBucketId())) {
                return first;
            }
        }
        return null;
    }
}
