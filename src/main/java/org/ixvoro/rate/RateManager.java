/*
 * Decides whether to show the rating dialog, and opens the store listing. tryShowRate reads the
 * JSON config, then applies RatePrefs checks in order: the dont-show-again flag and percent roll,
 * the first-open flag, the daily and lifetime show caps, and last the saved-count schedule. Only
 * when all of them pass does showRateDialog bump both show counters, log a show event and open the
 * dialog.
 */
package org.ixvoro.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RateManager {
    private boolean enabled = false;
    private RateConfig rateConfig;

    public RateManager(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keys are read in order, so a missing or wrongly typed key stops parsing and leaves it and
     * every later key at RateConfig's initial values. If parsing stops before rate_rate, scoreRate
     * stays 0 and rollChance in shouldShow returns false.
     */
    private RateConfig readRateConfig(Context context) {
        RateConfig config = new RateConfig();
        try {
            String json = RatePrefs.getRateJson(context);
            JSONObject jobj = new JSONObject(json);
            config.setRateInternal(jobj.getInt("rate_again_times"));
            config.setRatePosition(jobj.getInt("rate_positon"));
            config.setScoreRate(jobj.getInt("rate_rate"));
            config.setRateUser(jobj.getInt("rate_user"));
        } catch (Exception e) {
            // missing or malformed json keeps the defaults
        }
        return config;
    }

    // True on the initial count and then on every (gap + 1)-th count after it.
    private static boolean shouldRateByTimes(int current, int initial, int gap) {
        if (current == initial) return true;
        if (current > initial) {
            // Example: with initial 1 and gap 2, this returns true at 1, 4, 7 and false at 2, 3, 5,
            // 6.
            if ((current - initial) % (gap + 1) != 0) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Launches the market details page for this package; when no activity handles it, a short
     * toast is shown and no other store link is tried.
     */
    public static void openStore(Context context) {
        try {

            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                return;
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(context.getApplicationContext(), "No Play Store installed on device", Toast.LENGTH_SHORT).show();
            }
        } finally {
        }
    }

    public void showRateDialog(Context context) {

        RatePrefs.incrementTodayShow(context);
        RatePrefs.incrementTotalShow(context);
        Map<String, String> lparams = new HashMap<>();
        lparams.put("rate", "show");
        com.flurry.android.FlurryAgent.logEvent("rate", lparams);
        RateDialog rateDialog = new RateDialog(context);
        rateDialog.show();
    }

    public void tryShowRate(Context context) {
        rateConfig = readRateConfig(context);
        if (!RatePrefs.shouldShow(context, rateConfig)) {
            return;
        }

        int firstOpen = RatePrefs.getFirstOpen(context);
        // A rate_first_open of 1 requires rateFlag to be set and 2 requires it clear; any other
        // value skips both checks.
        if (firstOpen == 1 && !RatePrefs.rateFlag)
            return;
        if (firstOpen == 2 && RatePrefs.rateFlag)
            return;

        long dayMaxTimes = RatePrefs.getDayMaxTimes(context);
        if (RatePrefs.getTodayShow(context) >= dayMaxTimes)
            return;
        if (RatePrefs.getTotalShow(context) >= RatePrefs.getShowMaxCount(context))
            return;
        int firstShow = RatePrefs.getFirstShow(context);
        // The gap comes from rate_again_times in the JSON, and the count being scheduled is the
        // stored save counter, not the number of shows.
        long internal = RatePrefs.getRateInterval(rateConfig);
        int currentSaveCount = RatePrefs.getInshareSavedCount(context);

        if (!shouldRateByTimes(currentSaveCount, firstShow, (int) internal)) {
            return;
        }
        showRateDialog(context);
    }


}
