/*
 * Reads and writes single string values in a named SharedPreferences file, which
 * PrivacyConsentManager uses to store consent.
 */
package com.valvatec.dialog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写工具类
 */
public class PreferenceHelper {

    public static String getPreference(Context context, String fileName, String key) {
        String val = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE; null is returned when the key is absent or when any
            // exception or error is thrown.
            SharedPreferences settings = context.getSharedPreferences(fileName, 0);
            val = settings.getString(key, null);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return val;
    }

    public static void setPreference(Context context, String fileName, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(fileName, 0);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(key, value);
        // commit writes synchronously before returning; unlike the getter, nothing here is caught.
        ed.commit();
    }
}
