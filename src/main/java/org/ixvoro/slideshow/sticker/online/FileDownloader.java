/*
 * Downloads one URL to a local file on a background thread and reports to a DownloadListener.
 * execute stores its arguments, index 0 the URL and index 1 the target path, then starts a new
 * Thread on run, which calls download and posts the Boolean result to onPostResult through
 * handler. Progress percentages are posted to the same handler after each buffer read, while
 * onError is called directly on the download thread. Each callback reaches whatever listener is
 * set at the moment it fires.
 */
package org.ixvoro.slideshow.sticker.online;

import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

public class FileDownloader implements Runnable, IStickerOnline {

    public interface DownloadListener {
        public void onSuccess(Object result);

        public void onError();

        public void onProgress(Integer... value);
    }

    private String[] urls;

    private DownloadListener listener;
    /**
     * Created with the object, so progress and result callbacks run on the Looper of the thread
     * that constructed it.
     */
    private Handler handler = new Handler();
    private int lastRead = 0;
    private long downloadedBytes = 0;
    /**
     * Content-Length of the response; -1 when the server sends none, which turns off progress and
     * makes the result false.
     */
    private int totalBytes = 0;

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }

    protected boolean download() {
        boolean isSuccess = false;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            URL downloadURL = new URL(urls[0]);
            urlConnection = (HttpURLConnection) downloadURL.openConnection();
            // Both the connect and read steps have a limit, of 5 s.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            if (urlConnection.getResponseCode() == 200) {
                totalBytes = urlConnection.getContentLength();
                Log.i("mag", "lenght:" + totalBytes);
                inputStream = urlConnection.getInputStream();
                fileOutputStream = new FileOutputStream(urls[1]);
                Log.i("mag", "AsyncDownloadFileLoad   doInBackground   URL params[0]:" + urls[0] + "  file params[1]:" + urls[1]);
                byte[] buffer = new byte[4096];
                while ((lastRead = inputStream.read(buffer)) != -1) {
                    downloadedBytes += lastRead;
                    Log.i("mag", "total:" + downloadedBytes);
                    // Percent example: 4096 of 10000 bytes gives 40. The runnable reads the fields
                    // when it runs, so it may report a later count than the read that posted it.
                    if (totalBytes > 0) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgressUpdate((int) ((downloadedBytes * 100) / totalBytes));
                        }
                    });
                    fileOutputStream.write(buffer, 0, lastRead);
                }
                inputStream.close();
                fileOutputStream.close();
            } else {
                // Non-200 codes reach the catch block as an exception carrying the status code.
                throw new RuntimeException(String.valueOf(urlConnection.getResponseCode()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // onError runs on the download thread; run still posts onPostResult(false) afterwards.
            if (listener != null) listener.onError();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
            if (urlConnection != null) urlConnection.disconnect();
        }


        // Success needs a known, non-zero length received in full: 10000 declared and
        // 4096+4096+1808 read gives true; an unknown length (-1) or a cut-off stream gives false.
        if (urls[1] != null && totalBytes != 0 && totalBytes == downloadedBytes) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Each call starts another thread on the same object, whose byte counters are never reset, so
     * one instance serves one download.
     */
    public void execute(String... p) {
        this.urls = p;
        (new Thread(this)).start();
    }

    protected void onPostResult(boolean result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values);
            Log.d("mag", "values=" + values[0]);

        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final boolean result = download();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostResult(result);
            }
        });
    }
}
