package org.ixvoro.instatextview.resource;

import android.content.Context;
import android.text.TextUtils;

/** Rebuilds a DrawablePosition read back from a saved text. */
public class DrawablePositionHelper {

    /**
     * Returns the position bound to the context, or null when it has no key or no name (a text
     * saved without a picture).
     */
    public static DrawablePosition restore(DrawablePosition position, Context context) {
        if (position == null || TextUtils.isEmpty(position.getPositionKey()) || TextUtils.isEmpty(position.getName())) {
            return null;
        }
        position.setContext(context);
        return position;
    }
}
