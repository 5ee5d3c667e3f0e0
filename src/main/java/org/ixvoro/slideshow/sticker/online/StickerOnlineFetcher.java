/*
 * Posts a form request for sticker group data to one of five fixed URLs, chosen at random on each
 * call. It hands the raw response text, or the error, back on the main thread. create builds a
 * fetcher with its own OkHttpClient and a Handler bound to the main looper. fetchGroupStickers
 * enqueues the call so the network work leaves the calling thread, and every result reaches the
 * FetchCallback only after being posted through that Handler.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.weldelix.musiclibrary.utils.ApiUrls;
import com.weldelix.musiclibrary.utils.HttpUtils;

import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

/**
 * 在线贴纸信息
 */
public class StickerOnlineFetcher implements IStickerOnline {

    private Context context;
    private OkHttpClient httpClient;
    /**
     * Bound to the main looper, so callback methods run on the UI thread.
     */
    private Handler mainHandler;

    private StickerOnlineFetcher(Context context) {
        this.context = context;
        this.httpClient = new OkHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds a "statue" form field that is "1" when HttpUtils reports an available network and "2"
     * otherwise.
     */
    private FormBody.Builder addStatueParam(FormBody.Builder builder) {
        boolean networkAvailable = HttpUtils.isNetworkAvailable(context);
        builder.add("statue", networkAvailable ? "1" : "2");
        return builder;
    }

    /**
     * Each call builds a new fetcher with its own HTTP client.
     */
    public static StickerOnlineFetcher create(Context context) {
        return new StickerOnlineFetcher(context);
    }

    /**
     * nextInt(size) yields 0 to size minus 1, so each of the five URLs is equally likely. The
     * chosen URL passes through ApiUrls.withHost before it is returned.
     */
    private String pickServerUrl() {
        ArrayList<String> serverUrl = new ArrayList<>();
        serverUrl.add("https://s1.materials.example/Material_library/public/V1/SlideShow/getGroupStickers");
        serverUrl.add("https://s2.materials.example/Material_library/public/V1/SlideShow/getGroupStickers");
        serverUrl.add("https://s3.materials.example/Material_library/public/V1/SlideShow/getGroupStickers");
        serverUrl.add("https://s4.materials.example/Material_library/public/V1/SlideShow/getGroupStickers");
        serverUrl.add("https://s5.materials.example/Material_library/public/V1/SlideShow/getGroupStickers");
        int index = new Random().nextInt(serverUrl.size());
        if (index >= serverUrl.size()) {
            index = 0;
        }
        return ApiUrls.withHost(serverUrl.get(index));
    }

    /**
     * One endpoint is tried per call, and the callback gets exactly one onSuccess or onError. A
     * null callback is allowed, and the result is then dropped.
     */
    public void fetchGroupStickers(final FetchCallback callback) {
        String url = this.pickServerUrl();
        FormBody formBody = addStatueParam(new FormBody.Builder()).build();
        Request request = new Request.Builder().url(url).post(formBody).build();
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls onFailure on its worker thread, so the error is moved to the main
                // thread before onError runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An HTTP error status goes to onError, so its page is never taken for the config.
                if (!response.isSuccessful()) {
                    response.close();
                    // Going through onFailure also gives HTTP errors the same hop to the main
                    // thread.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // Read here on the OkHttp worker thread because string() blocks.
                final String responseBody = response.body().string();
                // Only the already-read string is captured, so the main thread never touches the
                // response stream.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(responseBody);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isoa() {}

    @Override
    public void isob() {}

    @Override
    public void isoc() {}

    /**
     * Receives either the raw body text or the IOException, always on the main thread.
     */
    public interface FetchCallback {
        void onSuccess(String data);

        void onError(IOException e);
    }
}
