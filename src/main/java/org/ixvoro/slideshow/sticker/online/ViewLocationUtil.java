package org.ixvoro.slideshow.sticker.online;

import android.view.View;

/**
 * A view's position on the screen, to compare with raw touch coordinates.
 */
public class ViewLocationUtil {

    public static int getViewX(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    public static int getViewY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }
}
