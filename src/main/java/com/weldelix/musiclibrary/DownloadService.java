/*
 * Handles each intent on the IntentService worker thread, so downloads run one at a time off the
 * main thread. It resolves the target directory and name first, then requests the url, with a
 * Range header when an offset is given. The response code decides whether the file is already
 * whole, is appended to, or is rewritten from the start. The body is copied in 8 KB chunks into a
 * RandomAccessFile, and send broadcasts each change of whole percent, then a final 100 or −1.
 */
package com.weldelix.musiclibrary;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldelix.musiclibrary.utils.FileNames;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file per "norratec.intent.action.DOWNLOAD" intent, one after another. Extras: "url",
 * "fileDir" (default: the external files dir), "fileName" (default: the url's file name) and
 * "offset", the length of a partial file to go on from. Progress goes out as the local broadcast
 * "norratec.intent.action.UPDATE_PROGRESS" with "url", "progress" (percent, -1 on failure), "state"
 * (true once the file is complete), "fileDir" and "fileName".
 */
public class DownloadService extends IntentService {
    public static final String ACTION_DOWNLOAD = "norratec.intent.action.DOWNLOAD";
    public static final String ACTION_UPDATE_PROGRESS = "norratec.intent.action.UPDATE_PROGRESS";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or url ends the call with no broadcast at all.
        if (intent == null) return;
        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) return;
        String fileDir = intent.getStringExtra("fileDir");
        if (TextUtils.isEmpty(fileDir)) {
            File dir = getExternalFilesDir(null);
            // The external files dir is null when that storage is unavailable, so internal storage
            // is used instead.
            fileDir = (dir != null ? dir : getFilesDir()).getAbsolutePath();
        }
        String fileName = intent.getStringExtra("fileName");
        if (TextUtils.isEmpty(fileName)) {
            fileName = FileNames.fileNameFor(url);
        }
        long offset = intent.getLongExtra("offset", 0L);

        HttpURLConnection connection = null;
        try {
            // The mkdirs result is not checked; a directory that cannot be made fails when the
            // file opens and is reported as −1.
            new File(fileDir).mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // 416 means the requested range starts at or past the end, so with an offset the local
            // file is taken as complete.
            if (code == 416 && offset > 0) {
                // The partial file is already whole.
                send(url, 100, true, fileDir, fileName);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // Any other code is thrown into the catch below, which reports −1.
                throw new java.io.IOException("HTTP " + code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file, so it is written from the start.
                offset = 0;
            }
            long contentLength = connection.getContentLengthLong();
            // Counts from the file's start: offset 1000 plus 4000 sent gives 5000. An unknown
            // length keeps total at −1, and progress stays 0 until the end.
            long total = contentLength < 0 ? -1 : offset + contentLength;

            try (InputStream in = connection.getInputStream();
                 RandomAccessFile out = new RandomAccessFile(new File(fileDir, fileName), "rw")) {
                // Cuts off anything past offset, and empties an old file when offset is 0, so no
                // stale tail remains.
                out.setLength(offset);
                out.seek(offset);
                byte[] buffer = new byte[8192];
                long done = offset;
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Long arithmetic avoids overflow: 2500 of 5000 gives 50.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // 100 is held back so it is sent once, with state true, after the copy.
                    if (progress != lastProgress && progress < 100) {
                        lastProgress = progress;
                        send(url, progress, false, fileDir, fileName);
                    }
                }
            }
            send(url, 100, true, fileDir, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            // Bytes already written stay in the file.
            send(url, -1, false, fileDir, fileName);
        } finally {
            if (connection != null) {
                // In finally, the connection is released on every path, the early 416 return
                // included.
                connection.disconnect();
            }
        }
    }

    private void send(String url, int progress, boolean finished, String fileDir, String fileName) {
        Intent update = new Intent(ACTION_UPDATE_PROGRESS);
        update.putExtra("url", url);
        update.putExtra("progress", progress);
        update.putExtra("state", finished);
        update.putExtra("fileDir", fileDir);
        update.putExtra("fileName", fileName);
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
    }
}
