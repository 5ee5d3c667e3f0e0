package org.ixvoro.slideshow.sticker.online;

import android.content.Context;

import com.valvatec.dialog.PreferenceHelper;

import java.io.IOException;
import java.util.Date;

/**
 * Fetches the online sticker config when the app starts and keeps it where StickerManager reads it
 * (prefs "config", key "stickerconfig"), so the sticker panel and the store list the online groups.
 */
public class OnlineStickerManager {

    /**
     * appName names the app whose list is asked for; StickerOnlineFetcher's addresses carry it
     * (".../V1/SlideShow/getGroupStickers"). The callback may be null; it is called on the main
     * thread after the config is stored, or with the error.
     */
    public static void init(Context context, String appName, final StickerOnlineFetcher.FetchCallback callback) {
        final Context appContext = context.getApplicationContext();
        StickerOnlineFetcher.create(appContext).fetchGroupStickers(new StickerOnlineFetcher.FetchCallback() {
            @Override
            public void onSuccess(String data) {
                PreferenceHelper.setPreference(appContext, "rec_apps_onsticker", "last_time_dy",
                        String.valueOf(new Date().getTime()));
                PreferenceHelper.setPreference(appContext, "config", "stickerconfig", data);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(IOException e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }
}
