package org.norratec.photoselectorforvideo.pick.loader;

import android.content.Context;

import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.media.MediaStoreReader;

/**
 * Reads the images of the media store for the photo picker.
 */
public class MediaSourceProvider {

    /** Reads the store now; null when it holds no image. */
    public BucketDataSource loadSource(Context context) {
        List<ImageMediaItem> items = MediaStoreReader.readImages(context.getContentResolver());
        return items.isEmpty() ? null : new BucketDataSource(items);
    }
}
