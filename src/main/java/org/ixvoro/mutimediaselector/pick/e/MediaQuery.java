package org.ixvoro.mutimediaselector.pick.e;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.media.MediaStoreReader;

/**
 * What to load: type 0 reads the videos of the media store, type 1 the images.
 */
public class MediaQuery {

    private final int type;

    public MediaQuery(int type) {
        this.type = type;
    }

    /** Reads the store now; null when it holds no item of this type. */
    public BucketSource loadSource(Context context) {
        List<MediaItemRes> items = new ArrayList<>();
        if (type == 0) {
            items.addAll(MediaStoreReader.readVideos(context.getContentResolver()));
        } else {
            items.addAll(MediaStoreReader.readImages(context.getContentResolver()));
        }
        return items.isEmpty() ? null : new BucketSource(items);
    }
}
