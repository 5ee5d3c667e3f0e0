package com.weldelix.musiclibrary.utils;

import android.content.Context;

import com.valvatec.dialog.PreferenceHelper;

/**
 * Lets an online list load at most once per 24 hours. The time of the last load is kept as text in
 * the preferences file and key the caller names.
 */
public class LoadTimeStore {
    private static final long LOAD_INTERVAL = 24L * 3600L * 1000L;

    public static boolean shouldLoad(Context context, String file, String key) {
        String timeText = PreferenceHelper.getPreference(context, file, key);
        if (timeText == null) {
            return true;
        }
        try {
            return System.currentTimeMillis() - Long.parseLong(timeText) >= LOAD_INTERVAL;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static void markLoaded(Context context, String file, String key) {
        PreferenceHelper.setPreference(context, file, key, String.valueOf(System.currentTimeMillis()));
    }
}
