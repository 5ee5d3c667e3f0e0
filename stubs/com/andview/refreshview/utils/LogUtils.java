// Stand-in for XRefreshView's LogUtils (com.andview.refreshview.utils), which the registry does not serve:
// a switch for XRefreshView's debug log.
package com.andview.refreshview.utils;

import android.util.Log;

public class LogUtils {
    private static boolean enabled = true;

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void d(String message) {
        if (enabled) {
            Log.d("XRefreshView", message);
        }
    }
}
