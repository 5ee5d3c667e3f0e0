package org.ixvoro.mutiplevideoselector.pick;

import android.view.View;

import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * Clicks on a video of the grid.
 */
public interface SelectionCallback {
    void onImageClick(VideoMediaItem item, View view);

    /**
     * Returning true consumes the long click.
     */
    boolean onItemLongClick(VideoMediaItem item, View view);
}
