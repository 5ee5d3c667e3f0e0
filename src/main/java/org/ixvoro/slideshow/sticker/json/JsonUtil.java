package org.ixvoro.slideshow.sticker.json;

import org.json.JSONObject;

/**
 * Reads fields of the sticker config without throwing on a missing key.
 */
public class JsonUtil {

    /**
     * The value as text; "" when the key is missing, "null" when the value is JSON null.
     */
    public static String getString(JSONObject object, String key) {
        return object.optString(key);
    }

    /**
     * The value as an int, also from a numeric string; 0 when missing or not a number.
     */
    public static int getInt(JSONObject object, String key) {
        return object.optInt(key, 0);
    }
}
