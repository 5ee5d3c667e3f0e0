package org.ixvoro.slideshow.homeflow;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldelix.musiclibrary.utils.ApiUrls;
import com.weldelix.musiclibrary.utils.HttpUtils;

/**
 * A server JSON kept in prefs, with an expiry time per key.
 */
public class ThemeConfigCache {
    private static final String PREFS = "theme_config_cache";

    public interface ConfigListener {
        void onLoaded(String json);
        void onFailed();
    }

    private final SharedPreferences prefs;
    private ConfigListener listener;

    public ThemeConfigCache(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Expires ms from now; a negative ms expires it at once.
     */
    public void setExpireTime(Context context, String key, long ms) {
        long at = ms < 0 ? -1L : System.currentTimeMillis() + ms;
        prefs.edit().putLong(key, at).apply();
    }

    public boolean isExpired(Context context, String key) {
        return System.currentTimeMillis() >= prefs.getLong(key, -1L);
    }

    /**
     * True while no expiry was ever set under key.
     */
    public boolean isFirstRequest(Context context, String key) {
        return !prefs.contains(key);
    }

    public String getCachedConfig(String cacheKey) {
        return prefs.getString(cacheKey, null);
    }

    /**
     * Fetches url on a background thread and stores the answer under cacheKey. A failed request
     * falls back to the stored answer unless first is 1.
     */
    public void requestConfig(String url, final int first, final String cacheKey) {
        HttpUtils.request(ApiUrls.withHost(url), new HttpUtils.ResponseCallback() {
            @Override
            public void onFailure(okhttp3.Request request, Exception e) {
                String cached = getCachedConfig(cacheKey);
                if (listener == null) return;
                if (first != 1 && cached != null) {
                    listener.onLoaded(cached);
                } else {
                    listener.onFailed();
                }
            }

            @Override
            public void onSuccess(String json) {
                prefs.edit().putString(cacheKey, json).apply();
                if (listener != null) listener.onLoaded(json);
            }
        });
    }
}
