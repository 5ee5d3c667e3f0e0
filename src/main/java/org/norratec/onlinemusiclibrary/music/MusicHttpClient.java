/*
 * Sends a form POST with app and device details to one of several list endpoints, chosen at
 * random, and hands the raw response body back as a string. OkHttp runs the call on its own
 * thread. Both success and failure are reposted through a main-looper Handler, so the caller's
 * callback runs on the UI thread. Each create call builds a separate instance with its own
 * OkHttpClient and the context used for the common parameters.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.weldelix.musiclibrary.utils.ApiUrls;
import org.norratec.onlinemusiclibrary.music.net.AppInfoProvider;

public class MusicHttpClient {
    private Context context;
    /**
     * One OkHttpClient per instance; because create always builds a new instance, clients are not
     * shared between callers.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Bound to the main looper so that results leave OkHttp's worker thread before reaching the
     * callback.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResponseCallback{
        void onSuccess(String response);
        void onFailure(final IOException e);
    }

    public static MusicHttpClient create(Context context){
        return new MusicHttpClient(context);
    }

    private MusicHttpClient(Context context){
        this.context = context;
    }

    /**
     * Adds the fixed and device fields to the given builder and returns that same builder. A fresh
     * AppInfoProvider is built from the stored context on each call.
     */
    private FormBody.Builder addCommonParams(FormBody.Builder paramsBuilder){
        AppInfoProvider ai = new AppInfoProvider(context);

        paramsBuilder.add("language", String.valueOf(ai.getLanguage()));
        paramsBuilder.add("statue", "2");
        paramsBuilder.add("app_name", ai.getAppName());
        paramsBuilder.add("country_code", String.valueOf(ai.getCountryCode()));
        paramsBuilder.add("platform", "0");
        paramsBuilder.add("channel", "ss_play");
        paramsBuilder.add("phone_model", ai.getPhoneModel());
        paramsBuilder.add("sys_version", String.valueOf(ai.getSysVersion()));

        paramsBuilder.add("package_name", ai.getPackageName());

        return paramsBuilder;
    }

    /**
     * Picks one of the five endpoints uniformly for each request; nextInt(5) yields 0 to 4, so
     * each list index is reachable.
     */
    private String pickServerUrl(){
        List<String> urls = new ArrayList<String>();
        urls.add("https://s1.music-server.example/api/public/material/audio/getAudioList");
        urls.add("https://s2.music-server.example/api/public/material/audio/getAudioList");
        urls.add("https://s3.music-server.example/api/public/material/audio/getAudioList");
        urls.add("https://s4.music-server.example/api/public/material/audio/getAudioList");
        urls.add("https://s5.music-server.example/api/public/material/audio/getAudioList");

        Random random = new Random();
        int index = random.nextInt(urls.size());
        if(index >= urls.size()){
            index = 0;
        }

        return urls.get(index);
    }

    public void requestMusicList(final ResponseCallback callback){
        //请求URL
        String url = ApiUrls.withHost(pickServerUrl());

        //设置请求参数
        FormBody.Builder paramsBuilder = new FormBody.Builder();
        paramsBuilder = addCommonParams(paramsBuilder);
        FormBody formBody = paramsBuilder.build();

        //构建请求
        Request request = new Request.Builder().url(url).post(formBody).build();
        // enqueue returns at once, and exactly one of the two outcomes below is posted to the main
        // thread later.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the result is dropped.
                        if(callback != null) {
                            callback.onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String httpResponse;
                try {
                    // Reading the body can still fail after the headers arrive. That error goes
                    // through onFailure, so the caller gets the failure path, and the return skips
                    // the success post.
                    httpResponse = response.body().string();
                } catch (final IOException e) {
                    onFailure(call, e);
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onSuccess(httpResponse);
                        }
                    }
                });
            }
        });
    }
}
