/*
 * Shows a short toast through the image module's ToastUtils, using the static context field, which
 * nothing here sets, so callers assign it beforehand.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示Toast
 */
@Deprecated
public class ToastUtils {
    //记录上下文
    public static Context context;

    /**
     * 显示Toast
     */
    public static void showToast(String text) {
        if (text != null) {
            org.ixvoro.image.ToastUtils.showToastText(context, text, Toast.LENGTH_SHORT);
        }
    }
}
