package org.ixvoro.common.analytics;

import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class EventLogger {

    /**
     * 上报事件
     *
     * @param event 事件名称
     * @param key   关键字
     * @param value 参数值
     * @param type  未使用
     */
    public static void logEvent(String event, String key, String value, int type) {
        // Any empty argument drops the event silently; type is ignored, and each event carries
        // exactly one key/value parameter.
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put(key, value);
        FlurryAgent.logEvent(event, stringMap);
    }
}
