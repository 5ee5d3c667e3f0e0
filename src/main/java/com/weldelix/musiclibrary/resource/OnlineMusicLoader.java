/*
 * Fills the music table from an online list. loadOnlineMusic first copies the bundled default
 * track on the calling thread. Then, on a single background thread, it checks whether a load is
 * due, requests the list when the network is up, and passes the JSON to parseAndInsert, which
 * inserts one row per entry through the content resolver. The load time is marked only after a
 * non-empty response, so a failed load is tried again on a later call.
 */
package com.weldelix.musiclibrary.resource;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.weldelix.musiclibrary.utils.ApiUrls;
import com.weldelix.musiclibrary.utils.DownloadUris;
import com.weldelix.musiclibrary.utils.LoadTimeStore;
import com.weldelix.musiclibrary.utils.OnlineMusicBean;
import com.weldelix.musiclibrary.utils.HttpUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Request;

public class OnlineMusicLoader {
    /**
     * There is only one thread, so overlapping calls run their checks and requests one after
     * another.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public static void loadOnlineMusic(Context context) {
        DefaultMusicLoader.loadDefaultMusic(context);
        executor.execute(() -> {

            if (!LoadTimeStore.shouldLoad(context, "last_load_online_music_time", "new_time")) return;

            if (HttpUtils.isNetworkAvailable(context)) {
                try {
                    HttpUtils.request(ApiUrls.buildUrl("/audio/getAudioNewList"), new HttpUtils.ResponseCallback() {
                        @Override
                        public void onFailure(Request request, Exception exception) {
                            Log.e("OnlineResources", "onFailure: ", exception);
                        }

                        @Override
                        public void onSuccess(String jsonStr) {
                            if (jsonStr.length() == 0) return;
                            Log.e("OnlineResources", "onResponse: " + jsonStr);
                            parseAndInsert(context, jsonStr);
                            LoadTimeStore.markLoaded(context, "last_load_online_music_time", "new_time");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void insertMusicBeans(Context context, OnlineMusicBean onlineMusicBean) {

        for (OnlineMusicBean.DataBean bean : onlineMusicBean.getData()) {
            ContentValues values = new ContentValues();
            values.put("_id", bean.getId());
            // The title drops the file extension: a name "song.mp3" gives "song".
            values.put("title", bean.getName().substring(0, bean.getName().lastIndexOf(".")));
            values.put("album", bean.getGroup());
            values.put("artist", bean.getArtist());
            // _data holds the remote url. The list adapter uses it as the download url, and its
            // receiver rewrites it to the local path once the download finishes.
            values.put("_data", bean.getUrl());
            // The time field must parse as an integer and is scaled by 1000: "215" gives 215000.
            values.put("duration", Integer.parseInt(bean.getTime()) * 1000L);
            context.getContentResolver().insert(DownloadUris.CONTENT_URI, values);
        }

        // Observers of the download uri are told once, after the whole loop.
        context.getContentResolver().notifyChange(DownloadUris.CONTENT_URI, null);

    }

    public static void parseAndInsert(Context context, String jsonStr) {
        Gson gson = new Gson();
        OnlineMusicBean onlineMusicBean = gson.fromJson(jsonStr, OnlineMusicBean.class);
        // Only responses with status 1 are inserted; any other status is ignored.
        if (onlineMusicBean.getStatus() == 1) {
            insertMusicBeans(context, onlineMusicBean);
        }
    }
}
