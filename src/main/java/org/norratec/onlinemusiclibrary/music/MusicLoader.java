/*
 * Fetches the online music list at most once every 24 hours and stores each entry in a local music
 * database. start stores the context and then checks the last-load timestamp kept in preferences.
 * If a reload is due, it requests the list through MusicHttpClient. A successful response with
 * status 1 is written to the database, and only then is the timestamp renewed. Failures are only
 * logged and leave the timestamp unchanged, so the next start tries again.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.List;

import com.valvatec.dialog.PreferenceHelper;
import org.norratec.onlinemusiclibrary.R;
import org.norratec.onlinemusiclibrary.music.net.MusicEntry;
import org.norratec.onlinemusiclibrary.music.net.MusicListResponse;
import org.norratec.onlinemusiclibrary.music.data.MusicDatabase;

public class MusicLoader {
    private Context context;

    public static MusicLoader create(){
        return new MusicLoader();
    }

    private void saveMusicList(MusicListResponse resp){
        MusicDatabase database = new MusicDatabase();

        boolean ready = true;

        //数据不存在，创建数据库
        if( !database.exists() ){
            // The database is created only when it is absent. If creation fails, nothing is
            // inserted and no timestamp is written.
            ready = database.create(context, context.getString(R.string.app_name), "MusicInfo.sq3");
        }

        try {
            if( ready ){
                //创建数据库成功
                List<MusicEntry> list = resp.getList();
                for( MusicEntry entry : list ){
                    // Each entry is stored with its duration multiplied by 1000 and with the final
                    // argument fixed at 1.
                    database.insertMusic(entry.getName(), entry.getUrl(), entry.getDuration() * 1000, null, entry.getImageUrl(), 1);
                }

                // Written only after every insert has succeeded. The finally block closes the
                // database even if an insert throws.
                PreferenceHelper.setPreference(context, "last_load_online_music_time", "time", String.valueOf(System.currentTimeMillis()));
            }
        } finally {
            database.close();
        }
    }

    private boolean shouldReload(){
        //获取上次加载时间
        String timeText = PreferenceHelper.getPreference(context, "last_load_online_music_time", "time");

        //与当前时间进行比较
        long current = System.currentTimeMillis();
        // 24L * 3600L * 1000L is 86,400,000 ms. A load 10 hours ago gives 36,000,000, so no reload
        // happens; a missing value always triggers a reload.
        if( timeText == null || (current - Long.valueOf(timeText)) >= 24L * 3600L * 1000L) {
            return true;
        }

        return false;
    }

    private void loadOnlineMusic(){
        //加载间隔时间较短，忽略
        if( !shouldReload() ){
            return;
        }

        //发起请求
        MusicHttpClient httpClient = MusicHttpClient.create(context);
        httpClient.requestMusicList(new MusicHttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Runs on the main thread, because MusicHttpClient posts results there. Parse
                    // or save errors are printed, and responses with any other status are ignored,
                    // so the timestamp stays unchanged in both cases.
                    MusicListResponse resp = JSON.parseObject(response, MusicListResponse.class);
                    if (resp.getStatus() == 1) {
                        saveMusicList(resp);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                Log.d("MusicSQLite", "onRequestDidFailedStatus: ");
            }
        });
    }

    /**
     * Must come first, because every helper reads the context stored here.
     */
    public void start(Context context){
        this.context = context;

        loadOnlineMusic();
    }
}
