/*
 * getInstance hands out one lazily made loader, and the static pool serves every download.
 * downloadImage queues a task and returns at once. The task runs download, which fetches over HTTP
 * into a .part file and renames it to savePath. It then posts onLoaded or onError through a
 * main-looper Handler. A null listener is allowed, and the download still happens.
 */
package org.ixvoro.sys.onlineImage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image from a URL into a file on a background thread and tells the listener, on the
 * main thread, the file's path or the error. The file appears only once it is complete. All
 * loaders share one pool of three threads.
 */
public class OnlineImageLoader {

    public interface ImageLoadListener {
        void onLoaded(String path);

        void onError(Exception e);
    }

    private static OnlineImageLoader instance;

    /**
     * A fourth and later request waits in the pool's queue, in the order submitted, until one of
     * the three threads frees up.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static synchronized OnlineImageLoader getInstance() {
        if (instance == null) {
            instance = new OnlineImageLoader();
        }
        return instance;
    }

    public void downloadImage(Context context, final String url, final String savePath, final ImageLoadListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, new File(savePath));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(savePath);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Exception also catches runtime failures, such as the ClassCastException from
                    // a URL that does not open an HttpURLConnection, so those reach onError too.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    private static void download(String url, File target) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no image url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The read timeout bounds each wait for data, not the whole download.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            int code = connection.getResponseCode();
            // Anything but 200 fails; a 404 gives the message "HTTP 404 for " plus the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            File part = new File(target.getPath() + ".part");
            // Both streams are closed before the rename, so every written byte is in the .part
            // file when it becomes the target.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // On a failed rename the partial file is removed and the error goes to onError.
            if (!part.renameTo(target)) {
                part.delete();
                throw new IOException("cannot write " + target);
            }
        } finally {
            connection.disconnect();
        }
    }
}
