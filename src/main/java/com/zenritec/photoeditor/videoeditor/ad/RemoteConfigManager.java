/*
 * Lazily created singleton around Firebase Remote Config. init applies fetch settings and in-app
 * defaults and, when given an Activity, fetches and activates remote values, then copies rating
 * and share-banner settings into local preferences. getInt and getString are the read path used by
 * AdConfig; until init has run they return the caller's default or an empty string.
 */
package com.zenritec.photoeditor.videoeditor.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenritec.photoeditor.videoeditor.R;

import org.ixvoro.rate.RatePrefs;
import com.valvatec.dialog.PreferenceHelper;

/**
 * 远程配置，动态控制App内的内容
 */
public class RemoteConfigManager {
    private static RemoteConfigManager instance;
    /**
     * Null until init runs; both getters check it before reading.
     */
    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {

    }

    /**
     * The null check is repeated inside the lock so two threads racing on first use still create
     * only one instance.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null Activity skips the fetch, so only the settings and local defaults take effect; any
     * exception is printed and swallowed.
     */
    public void init(Activity context) {
        try {
            initConfig();
            if (context != null) {
                fetchAndApply(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // 86400 seconds is one day, the minimum gap between network fetches; fetches inside that
        // window are served from cached values.
        FirebaseRemoteConfigSettings config = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(86400L).build();
        remoteConfig.setConfigSettingsAsync(config);
        // Keys with no fetched value read from this XML resource.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * Each rate value is written only when non-empty, so an empty remote value leaves the
     * previously stored preference untouched.
     */
    private void applyRateSettings(Context context) {
        String beauty_rate_json = getString("beauty_rate_json");
        if (!TextUtils.isEmpty(beauty_rate_json) && context != null) {
            RatePrefs.setRateJson(context, beauty_rate_json);
        }

        String rate_first_open = getString("rate_first_open");
        if (!TextUtils.isEmpty(rate_first_open) && context != null) {
            RatePrefs.setFirstOpen(context, rate_first_open);
        }

        String rate_first_show = getString("rate_first_show");
        if (!TextUtils.isEmpty(rate_first_show) && context != null) {
            RatePrefs.setFirstShow(context, rate_first_show);
        }

        String rate_day_max = getString("rate_day_max");
        if (!TextUtils.isEmpty(rate_day_max) && context != null) {
            RatePrefs.setDayMaxTimes(context, rate_day_max);
        }

        String rate_total_max = getString("rate_total_max");
        if (!TextUtils.isEmpty(rate_total_max) && context != null) {
            RatePrefs.setShowMaxCount(context, rate_total_max);
        }

        String share_banner_recom = getString("share_banner_recom");
        // Unlike the rate keys, only null is excluded here, so an empty value is also stored and
        // overwrites the preference with an empty string.
        if (share_banner_recom != null && context != null) {
            PreferenceHelper.setPreference(context, "share_banner_recom", "share_banner_recom", share_banner_recom);
        }
    }

    private void fetchAndApply(final Activity context) {
        try {
            // The listener is registered against the Activity, so the Tasks API drops it when that
            // Activity stops and the settings are then not copied.
            remoteConfig.fetchAndActivate().addOnCompleteListener(context, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    // The result is ignored: the settings are applied on success and on failure,
                    // using whatever values are currently active.
                    task.isSuccessful();

                    // 应用值到配置
                    try {
                        applyRateSettings(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getInt(String key, int default_value) {
        if (TextUtils.isEmpty(key) || remoteConfig == null) return default_value;
        try {
            // "30" returns 30, while an empty, fractional or non-numeric value such as "30.5"
            // throws and returns the default.
            return Integer.valueOf(remoteConfig.getString(key));
        } catch (Exception e) {
            return default_value;
        }
    }

    public String getString(String key) {
        // Callers receive an empty string instead of null for a blank key, before init, or on a
        // read error.
        if (TextUtils.isEmpty(key) || remoteConfig == null) return "";
        try {
            return remoteConfig.getString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
