/*
 * Reads ad placement settings through RemoteConfigManager. Each shouldShow method draws a random
 * number against a percentage key to decide whether a placement appears on this call. Each id
 * getter returns the configured ad unit id and falls back to a built-in unit when the remote value
 * is empty. The main interstitial placement alone takes a JSON array, so it can return several
 * ids.
 */
package com.zenritec.photoeditor.videoeditor.ad;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdConfig {

    // 判断是否应该显示对应广告
    public static boolean shouldShowMainInterAd() {
        // The default of 0 also applies when the key is missing or not an integer, because getInt
        // falls back on parse failure.
        int percent = RemoteConfigManager.getInstance().getInt("main_inter_ad_percent", 0);
        // nextInt(100) yields 0 to 99, so a percent of 30 shows on about 30 of 100 calls, 0 or a
        // negative value never shows, and 100 or more always shows.
        return new Random().nextInt(100) < percent;
    }

    public static boolean shouldShowNativeMusicAd() {
        int percent = RemoteConfigManager.getInstance().getInt("native_music_ad_percent", 0);
        return new Random().nextInt(100) < percent;
    }

    public static boolean shouldShowNativeThemeAd() {
        int percent = RemoteConfigManager.getInstance().getInt("native_theme_ad_percent", 0);
        return new Random().nextInt(100) < percent;
    }

    public static boolean shouldShowNativeShareAd() {
        int percent = RemoteConfigManager.getInstance().getInt("native_share_ad_percent", 0);
        return new Random().nextInt(100) < percent;
    }

    public static boolean shouldShowBannerGalleryAd() {
        int percent = RemoteConfigManager.getInstance().getInt("banner_gallery_ad_percent", 0);
        return new Random().nextInt(100) < percent;
    }

    public static boolean shouldShowBackInterAd() {
        int percent = RemoteConfigManager.getInstance().getInt("back_inter_ad_percent", 0);
        return new Random().nextInt(100) < percent;
    }

    // 获取广告ID方法
    public static List<String> getMainInterAdIds() {
        // The returned list is never empty: it holds either the parsed ids or the single fallback
        // id.
        List<String> ad_array = new ArrayList<>();
        String video_main_inter_ad_array = RemoteConfigManager.getInstance().getString("video_main_inter_ad_array");
        // An empty string, which is also what getString returns before init, selects the fallback.
        if (TextUtils.isEmpty(video_main_inter_ad_array)) {
            ad_array.add("ca-app-pub-0000000000000000/0000000003");
        } else {
            try {
                // A value such as ["id1","id2"] yields two ids in that order; malformed JSON
                // throws and falls through to the fallback, as does the literal null, for which
                // Gson returns null and addAll then throws.
                ad_array.addAll(new Gson().<List<String>>fromJson(video_main_inter_ad_array, new TypeToken<List<String>>() {
                }.getType()));
            } catch (Exception e) {
                e.printStackTrace();
                ad_array.add("ca-app-pub-0000000000000000/0000000003");
            }
        }
        return ad_array;
    }

    /**
     * Single-id getters follow one pattern: read the key and substitute the fixed unit when the
     * value is empty.
     */
    public static String getNativeMusicAdId() {
        String ad_id = RemoteConfigManager.getInstance().getString("video_native_music_ad");
        if (TextUtils.isEmpty(ad_id)) ad_id = "ca-app-pub-0000000000000000/0000000004";
        return ad_id;
    }

    public static String getNativeThemeAdId() {
        String ad_id = RemoteConfigManager.getInstance().getString("video_native_theme_ad");
        if (TextUtils.isEmpty(ad_id)) ad_id = "ca-app-pub-0000000000000000/0000000006";
        return ad_id;
    }

    public static String getNativeShareAdId() {
        String ad_id = RemoteConfigManager.getInstance().getString("video_native_share_ad");
        if (TextUtils.isEmpty(ad_id)) ad_id = "ca-app-pub-0000000000000000/0000000005";
        return ad_id;
    }

    public static String getBannerGalleryAdId() {
        String ad_id = RemoteConfigManager.getInstance().getString("video_banner_gallery_ad");
        if (TextUtils.isEmpty(ad_id)) ad_id = "ca-app-pub-0000000000000000/0000000002";
        return ad_id;
    }

    public static String getVideoBackInterAdId() {
        String ad_id = RemoteConfigManager.getInstance().getString("video_back_inter_ad");
        if (TextUtils.isEmpty(ad_id)) ad_id = "ca-app-pub-0000000000000000/0000000001";
        return ad_id;
    }

}
