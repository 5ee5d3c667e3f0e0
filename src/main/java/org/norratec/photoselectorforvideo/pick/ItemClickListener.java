/*
 * Callbacks for grid image taps and long presses; the long press returns whether it was consumed.
 */
package org.norratec.photoselectorforvideo.pick;

import android.view.View;

import org.ixvoro.sys.base.ImageMediaItem;

public interface ItemClickListener {
    void onItemClick(ImageMediaItem item, View view);

    boolean onItemLongClick(ImageMediaItem item, View view);
}
