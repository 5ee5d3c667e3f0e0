/*
 * Runs on the IntentService worker thread, so downloads are handled one at a time. onHandleIntent
 * reads the extras, download streams the body into the file while sending progress, and a failed
 * or thrown download deletes the partial file. Afterwards saveState records the outcome in the
 * database row, and every non-null intent ends with a result broadcast, even when url or file_path
 * is missing.
 */
package org.norratec.onlinemusiclibrary.music;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.norratec.onlinemusiclibrary.R;
import org.norratec.onlinemusiclibrary.music.data.MusicDatabase;

/**
 * Downloads one online track, one request after the other. Takes the extras "url", "file_path"
 * (the file to write), "pos" (the list row, sent back as is) and "music_id" (the database row).
 * While loading it sends the local broadcast PROGRESS {"music_download_progress" 0..100, "pos"};
 * at the end it stores the download state (0 with the file, or 1 again) in the music database and
 * sends RESULT {"music_download_result" 1 done / 0 failed, "pos", "file_path"}.
 */
public class DownloadMusicService extends IntentService {

    public static final String ACTION_PROGRESS = "android.action.music.download_orange.progress";
    public static final String ACTION_RESULT = "android.action.music.download_orange.result";

    /**
     * One client shared by all downloads of the process.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public DownloadMusicService() {
        super("DownloadMusicService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String url = intent.getStringExtra("url");
        String filePath = intent.getStringExtra("file_path");
        // Missing extras default to -1; a musicId of -1 skips the database update.
        int pos = intent.getIntExtra("pos", -1);
        int musicId = intent.getIntExtra("music_id", -1);

        boolean done = false;
        if (url != null && filePath != null) {
            try {
                // Network and IO exceptions are caught here, leaving done false.
                done = download(url, new File(filePath), pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removes a partial or empty file so a failed download leaves nothing at the path.
            if (!done)
                new File(filePath).delete();
        }

        // Success stores state 0 with the path; failure stores 1 with a null path.
        saveState(musicId, done ? 0 : 1, done ? filePath : null);

        Intent result = new Intent(ACTION_RESULT);
        result.putExtra("music_download_result", done ? 1 : 0);
        result.putExtra("pos", pos);
        // The path is sent back even on failure, so the receiver can match the row.
        result.putExtra("file_path", filePath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Writes the body of url into file; false for an HTTP error. */
    private boolean download(String url, File file, int pos) throws Exception {
        Request request = new Request.Builder().url(url).build();
        // Blocking call, allowed on the worker thread; the outer finally closes the response on
        // every path.
        Response response = httpClient.newCall(request).execute();
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null)
                return false;
            // -1 when the server gives no length; then no percent steps are sent, only 0 and 100.
            long total = body.contentLength();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            sendProgress(0, pos);
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                int lastPercent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    loaded += read;
                    if (total > 0) {
                        // Long arithmetic keeps large files from overflowing, e.g. 4096 of 10000
                        // bytes gives 40.
                        int percent = (int) (loaded * 100 / total);
                        // one broadcast per percent step
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            sendProgress(percent, pos);
                        }
                    }
                }
                // Sends 100 when the loop never reached it, such as with an unknown length.
                if (lastPercent != 100)
                    sendProgress(100, pos);
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            response.close();
        }
    }

    private void sendProgress(int percent, int pos) {
        Intent progress = new Intent(ACTION_PROGRESS);
        progress.putExtra("music_download_progress", percent);
        progress.putExtra("pos", pos);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void saveState(int musicId, int state, String path) {
        // A negative id means no database row to update.
        if (musicId < 0)
            return;
        MusicDatabase database = new MusicDatabase();
        if (database.open(this, getString(R.string.app_name), "MusicInfo.sq3")) {
            database.updateDownloadState(musicId, state, path);
        }
        // Closed even when open returned false.
        database.close();
    }
}
