package com.weldelix.musiclibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GET requests to the material servers and to the GIF search service, over one shared client.
 */
public class HttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    public interface ResponseCallback {
        void onFailure(Request request, Exception e);

        void onSuccess(String body);
    }

    /**
     * True when the active network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Blocking GET; null when the request cannot be made. The caller closes the response.
     */
    public static Response get(String url) {
        try {
            return client.newCall(new Request.Builder().url(url).build()).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking GET of the body as text; null when the request fails or the server answers with an
     * error.
     */
    public static String doGet(String url) throws IOException {
        Response response = get(url);
        if (response == null) return null;
        try {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? body.string() : null;
        } finally {
            response.close();
        }
    }

    /**
     * GET on OkHttp's threads. The callback gets the body of a successful answer, or the request
     * and the error.
     */
    public static void request(String url, final ResponseCallback callback) {
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(request, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        callback.onFailure(request, new IOException("HTTP " + response.code()));
                        return;
                    }
                    callback.onSuccess(body.string());
                } catch (IOException e) {
                    callback.onFailure(request, e);
                } finally {
                    response.close();
                }
            }
        });
    }
}
