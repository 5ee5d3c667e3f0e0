package org.ixvoro.sys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import org.ixvoro.sys.base.ImageMediaItem;

/**
 * Horizontal strip of chosen photos. Views that list chosen photos report a removed photo
 * through {@link OnItemRemovedListener}.
 */
public class PhotoChooseScrollView extends HorizontalScrollView {

    public PhotoChooseScrollView(Context context) {
        super(context);
    }

    public PhotoChooseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called with the photo the user removed from the chosen ones.
     */
    public interface OnItemRemovedListener {
        void onItemRemoved(ImageMediaItem item);
    }
}
