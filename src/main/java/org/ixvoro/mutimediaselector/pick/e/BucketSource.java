package org.ixvoro.mutimediaselector.pick.e;

import java.util.List;

import org.ixvoro.sys.media.MediaBuckets;
import org.ixvoro.sys.media.MediaItemRes;

/**
 * The videos or images of one load, grouped by folder and day.
 */
public class BucketSource extends MediaBuckets<MediaItemRes> {

    public BucketSource(List<MediaItemRes> items) {
        super(items);
    }
}
