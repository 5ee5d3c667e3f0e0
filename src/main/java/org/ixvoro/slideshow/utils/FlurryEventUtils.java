/*
 * Sends a Flurry event with one key/value parameter, and sends nothing when the context is null or
 * any of the three strings is empty.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryEventUtils {
    public static void logEvent(Context context, String event, String key, String value) {
        // The context is checked here but not otherwise used.
        if (context != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(event)) {
            Map<String, String> flurry_event = new HashMap<>();
            flurry_event.put(key, value);
            FlurryAgent.logEvent(event, flurry_event);
        }
    }
}
