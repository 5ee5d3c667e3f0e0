package org.ixvoro.sys.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size and dp/px conversion. Conversions round to the nearest pixel (or dp).
 */
public class ScreenUtils {

    /** Width of the display area in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Height of the display area in pixels, without the system bars the window does not cover. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Full physical height in pixels, system bars included. */
    public static int getRealScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        return px2dip(context, getScreenWidth(context));
    }

    public static int getScreenHeightDp(Context context) {
        return px2dip(context, getScreenHeight(context));
    }

    /** E.g. 10 dp at density 3.0 gives 30 px. */
    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /** E.g. 100 px at density 3.0 gives 33 dp. */
    public static int px2dip(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / density + 0.5f);
    }
}
