/*
 * Stores the rating prompt's settings and counters in the bvp_rate_prefs preferences, mostly as
 * strings through PreferenceHelper. Setting getters fall back to a default when the value is
 * missing or not a number. Several counter getters write an initial value when none is stored.
 * RateManager reads these to gate the prompt, RateDialog sets the dont-show-again flag, and the
 * increment methods update the show and save counters.
 */
package org.ixvoro.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Random;

import com.valvatec.dialog.PreferenceHelper;

public class RatePrefs {
    /**
     * Compared with rate_first_open in RateManager.tryShowRate; defaults to false.
     */
    public static boolean rateFlag;

    /**
     * Rolls 1 to 100 inclusive and passes when the roll is at most scoreRate. So 30 gives a 30
     * percent chance, 100 or more always passes, and 0 or less always fails without rolling.
     */
    public static Boolean rollChance(long scoreRate) {
        if (scoreRate > 0) {
            int roll = new Random().nextInt(100) + 1;
            return roll <= scoreRate;
        }
        return false;
    }

    /**
     * Like the other int getters, returns its default (1 here) when the stored string is missing
     * or not an integer, since the parse exception is swallowed.
     */
    public static int getDayMaxTimes(Context context) {
        int times = 1;
        try {
            times = Integer.parseInt(PreferenceHelper.getPreference(context, "bvp_rate_prefs", "rate_day_maxtimes"));
        } catch (Exception e) {

        }
        return times;
    }

    public static int getFirstOpen(Context context) {
        int first_show = 1;
        try {
            first_show = Integer.parseInt(PreferenceHelper.getPreference(context, "bvp_rate_prefs", "rate_first_open"));
        } catch (Exception e) {

        }
        return first_show;

    }

    public static int getFirstShow(Context context) {
        int firstShow = 1;
        try {
            firstShow = Integer.parseInt(PreferenceHelper.getPreference(context, "bvp_rate_prefs", "rate_first_show"));
        } catch (Exception e) {

        }
        return firstShow;

    }

    public static String getRateJson(Context context) {
        return PreferenceHelper.getPreference(context, "bvp_rate_prefs", "rate_json");
    }

    /**
     * Returns the config's percent, or 100 when no config is given.
     */
    public static long getScoreRateLimit(RateConfig rateConfig) {
        if (rateConfig != null) {
            return rateConfig.getScoreRate();
        }
        return 100;
    }

    /**
     * Returns the config's gap, or 2 when no config is given.
     */
    public static long getRateInterval(RateConfig rateConfig) {
        if (rateConfig != null) {
            return rateConfig.getRateInternal();
        }
        return 2;
    }

    public static int getShowMaxCount(Context context) {
        int showMaxCount = 1;
        try {
            showMaxCount = Integer.parseInt(PreferenceHelper.getPreference(context, "bvp_rate_prefs", "rate_show_maxcount"));
        } catch (Exception e) {

        }
        return showMaxCount;

    }

    /**
     * A missing value is stored as 0 so later increments start from a number; an unparsable value
     * reads as 0 but stays stored until incrementTotalShow overwrites it.
     */
    public static long getTotalShow(Context context) {
        long showCount = 0;
        String showCountS = PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_total_show");
        if (!TextUtils.isEmpty(showCountS)) {
            try {
                showCount = Long.parseLong(showCountS);
            } catch (Exception e) {

            }
        } else {
            PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_total_show", "0");
        }

        return showCount;
    }

    /**
     * Read and written directly as an int rather than through PreferenceHelper.
     */
    public static int getInshareSavedCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bvp_rate_prefs", Context.MODE_PRIVATE);
        return preferences.getInt("rate_inshare_saved_count", 0);
    }

    // Resets the daily counter once more than a day has passed since the last recorded show.
    public static int getTodayShow(Context context) {
        long lastShowTime = 0;
        String lastShowTimeS = PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_last_show_time");
        if (!TextUtils.isEmpty(lastShowTimeS)) {
            try {
                lastShowTime = Long.parseLong(lastShowTimeS);
            } catch (Exception e) {

            }
        } else {
            // On the first call no time is stored: now is saved while lastShowTime stays 0, so the
            // check below sees more than a day, saves now again, clears the counter and returns 0.
            PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_last_show_time", "" + System.currentTimeMillis());
        }
        long totalShow = 0;
        String totalShowS = PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_today_show");
        if (!TextUtils.isEmpty(totalShowS)) {
            try {
                totalShow = Long.parseLong(totalShowS);
            } catch (Exception e) {

            }
        } else {
            PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_today_show", "0");
        }
        // The window is 86,400,000 ms and runs from the last reset, not from calendar midnight;
        // the stored time moves forward only on a reset.
        if (System.currentTimeMillis() - lastShowTime > 1000 * 3600 * 24) {
            PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_last_show_time", "" + System.currentTimeMillis());
            PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_today_show", "0");
            totalShow = 0;
        }

        return (int) totalShow;

    }

    /**
     * Any stored nonzero number in bvp_rate_dont_show_again blocks the prompt; an empty or
     * unparsable value leaves it allowed, and the percent roll then decides.
     */
    public static boolean shouldShow(Context context, RateConfig rateConfig) {
        boolean showFlag = true;
        String hasShown = PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_rate_dont_show_again");
        if (!TextUtils.isEmpty(hasShown)) {
            long showCount = 0;
            try {
                showCount = Long.parseLong(hasShown);
            } catch (Exception e) {

            }
            if (showCount != 0) {
                showFlag = false;
            }
        }
        if (showFlag) {
            showFlag = RatePrefs.rollChance(RatePrefs.getScoreRateLimit(rateConfig));
        }
        return showFlag;
    }

    public static void setDayMaxTimes(Context context, String rateDayMaxTimes) {
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "rate_day_maxtimes", rateDayMaxTimes);
    }

    public static void setFirstOpen(Context context, String isFirstOpen) {
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "rate_first_open", isFirstOpen);
    }

    public static void setFirstShow(Context context, String firstShow) {
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "rate_first_show", firstShow);
    }

    public static void setRateJson(Context context, String rateJson) {
        // A null context or an empty JSON string is ignored, keeping the config stored before.
        if (context != null) {
            if (!TextUtils.isEmpty(rateJson)) {
                PreferenceHelper.setPreference(context, "bvp_rate_prefs", "rate_json", rateJson);
            }
        }

    }

    public static void setShowMaxCount(Context context, String count) {
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "rate_show_maxcount", count);
    }

    /**
     * Written as 1, which shouldShow treats as a block; nothing in this class clears it.
     */
    public static void setDontShowAgain(Context context) {
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_rate_dont_show_again", "1");
    }


    /**
     * Moves the stored value from empty to 0 on the first call and to 1 on the next, and leaves
     * any value of 1 or more alone, so this method never stores more than 1.
     */
    public static void countUserEnter(Context context) {
        long entercount = 0;
        String value = PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_user_enter_cnt");

        if (TextUtils.isEmpty(value)) {
            PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_user_enter_cnt", "0");
        } else {
            try {
                entercount = Long.parseLong(value);
            } catch (Exception e) {

            }
            if (entercount < 1) {
                PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_user_enter_cnt", "1");
            }
        }

    }

    /**
     * Goes through getTotalShow, so a missing or unparsable stored value restarts the count at 1.
     */
    public static void incrementTotalShow(Context context) {
        long totalShow = getTotalShow(context);
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_total_show", "" + (totalShow + 1));

    }

    /**
     * Uses commit, so the new count is written before the method returns and the next tryShowRate
     * reads it.
     */
    public static void incrementInshareSaved(Context context) {
        int totalSaved = getInshareSavedCount(context);
        SharedPreferences preferences = context.getSharedPreferences("bvp_rate_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rate_inshare_saved_count", ++totalSaved);
        editor.commit();
    }

    /**
     * Adds one to the daily count without checking the one-day window; the reset happens only in
     * getTodayShow, which tryShowRate calls before showRateDialog.
     */
    public static void incrementTodayShow(Context context) {
        long totalShow = 0;
        String totalShowS = PreferenceHelper.getPreference(context, "bvp_rate_prefs", "bvp_today_show");
        if (!TextUtils.isEmpty(totalShowS)) {
            try {
                totalShow = Long.parseLong(totalShowS);
            } catch (Exception e) {

            }
        }
        PreferenceHelper.setPreference(context, "bvp_rate_prefs", "bvp_today_show", "" + (totalShow + 1));
    }


}
