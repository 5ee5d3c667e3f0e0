/*
 * Records a camera item click as a Flurry event whose single parameter reuses the event name as
 * its key and the label as its value.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.ixvoro.slideshow.useless.IUtil;

public class FlurryLogUtils implements IUtil {
    /**
     * No check is made on the context or label, unlike FlurryEventUtils.logEvent.
     */
    public static void logCameraItemClick(Context context, String flurry_label) {
        Map<String, String> flurry_event = new HashMap<>();
        flurry_event.put("camera_item_click", flurry_label);
        FlurryAgent.logEvent("camera_item_click", flurry_event);
    }

}
