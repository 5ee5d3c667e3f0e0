package org.ixvoro.sys.onlinestore.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a store item's file from its URL on a background thread. The listener hears, on the
 * main thread, the percent done as it goes, that the file is complete, and the end of the work.
 */
public class ResDownloader {

    public interface OnDownloadListener {
        /**
         * The file is complete on disk.
         */
        void onDownloadSuccess();

        /**
         * The percent done so far (0 to 100).
         */
        void onDownloadError(Integer... progress);

        /**
         * The work has ended; the result is Boolean.TRUE when the item is ready to use.
         */
        void onDownloadFinished(Object result);
    }

    /**
     * Work done on the download thread once the file is complete (the item unpacks itself);
     * returns whether the item is ready.
     */
    public interface AfterDownload {
        boolean run();
    }

    /**
     * Fetches url into target, then runs after (which may be null) on the same thread.
     */
    public static void download(final String url, final File target, final AfterDownload after,
                                final OnDownloadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    fetch(url, target, mainHandler, listener);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onDownloadSuccess();
                        }
                    });
                    ok = after == null || after.run();
                } catch (IOException e) {
                    e.printStackTrace();
                    target.delete();
                }
                final boolean result = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onDownloadFinished(result);
                    }
                });
            }
        }).start();
    }

    private static void fetch(String url, File target, Handler mainHandler, final OnDownloadListener listener)
            throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no download url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = connection.getContentLength();
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) listener.onDownloadError(percent);
                            }
                        });
                    }
                }
            }
            if (total > 0 && done != total) {
                throw new IOException("got " + done + " of " + total + " bytes from " + url);
            }
        } finally {
            connection.disconnect();
        }
    }
}
