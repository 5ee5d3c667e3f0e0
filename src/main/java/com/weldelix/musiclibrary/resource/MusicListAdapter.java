/*
 * Backs a list of music rows with a database cursor and tracks their downloads. getItem builds and
 * caches a MusicItem per position, and getView binds it to a row and registers the row's holder as
 * an observer. Tapping download sends a service intent; progress broadcasts reach the nested
 * receiver, which updates the database on a worker thread and then republishes the finished url
 * and the intent on the main thread to every holder. The callback's start, progress and finish
 * events come from those holders, and downloadingUrls keeps finish to one report per started url.
 */
package com.weldelix.musiclibrary.resource;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldelix.musiclibrary.R;
import com.weldelix.musiclibrary.ui.MusicExpandableItem;
import com.weldelix.musiclibrary.utils.DatabaseManager;
import com.weldelix.musiclibrary.utils.DownloadUris;
import com.weldelix.musiclibrary.utils.FileNames;
import org.norratec.onlinemusiclibrary.music.MusicListAdapter2;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;

import java.io.File;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MusicListAdapter extends MusicListAdapter2 {

    /**
     * Kept here and also passed to the receiver, which uses it to update rows when a download
     * ends.
     */
    private SQLiteOpenHelper databaseHelper;

    public MusicListAdapter(Context context) {
        super(context);
        // The receiver keeps the application context and uses it for the files directory and the
        // content resolver on its worker thread.
        receiver.setContext(context);
    }

    public void setDatabaseHelper(SQLiteOpenHelper helper) {
        databaseHelper = helper;
        receiver.setDatabaseHelper(helper);
    }

    public interface OnMusicItemListener extends AdapterListener {
        void onMusicItemClick(int position, String filePath, String name, int time, ViewGroup parent);
    }

    public interface OnMusicDownloadListener {
        void onDownload();
    }

    /**
     * Receives download progress broadcasts and hands each one to a private worker thread, where a
     * finished download is written to the database; observers are then notified on the main
     * thread, so they may touch views.
     */
    public static class UpdateBroadcastReceiver extends BroadcastReceiver {
        private final Observable observable = new ChangeNotifyingObservable();
        private Context appContext;
        private SQLiteOpenHelper databaseHelper;
        private Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Started in the constructor and stopped only by the adapter's finalize, so database
         * writes run off the main thread in arrival order.
         */
        private final HandlerThread workerThread = new HandlerThread("UpdateBroadcastReceiver");
        private Handler workerHandler;

        public UpdateBroadcastReceiver() {
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        private void notifyUrlObservers(String url) {
            observable.notifyObservers(url);
        }

        private void notifyIntentObservers(Intent intent) {
            observable.notifyObservers(intent);
        }

        /**
         * When state is true, the row whose _data still holds the remote url and whose state is
         * not 0 gets state 0 and a _data pointing at the local copy, named by
         * FileNames.fileNameFor(url). A nonzero row count triggers a content change so cursors
         * reload. Both notifications wait 1000 ms on the main looper; the url one is posted first
         * with the same delay, so observers see the finished url before the intent.
         */
        private void handleDownloadState(boolean state, String url, Intent intent) {
            synchronized (UpdateBroadcastReceiver.this) {
                if (state) {
                    // Uses the helper given by setDatabaseHelper, which must be set before any
                    // broadcast with state true arrives.
                    DatabaseManager.initializeInstance(databaseHelper);
                    SQLiteDatabase db = DatabaseManager.getInstance().acquireDatabase();
                    if (db.isOpen()) {
                        ContentValues values = new ContentValues(2);
                        values.put("download_state", 0);
                        values.put("_data", new File(appContext.getExternalFilesDir(null), FileNames.fileNameFor(url)).getAbsolutePath());
                        int count = db.update("DownloadMusic",
                                values, "((download_state!=?) AND (_data=?))", new String[]{String.valueOf(0), url});
                        if (count > 0) {
                            appContext.getContentResolver().notifyChange(DownloadUris.CONTENT_URI, null);
                        }
                        DatabaseManager.getInstance().release();
                    }
                    mainHandler.postDelayed(() -> notifyUrlObservers(url), 1000);
                }

                // Posted whether or not the download finished, so holders also get progress and
                // failure intents.
                mainHandler.postDelayed(() -> notifyIntentObservers(intent), 1000);
            }
        }

        public void addObserver(Observer observer) {
            observable.addObserver(observer);
        }

        public void setContext(Context context) {
            appContext = context.getApplicationContext();
        }

        public void setDatabaseHelper(SQLiteOpenHelper helper) {
            databaseHelper = helper;
        }

        public void removeObserver(Observer observer) {
            observable.deleteObserver(observer);
        }

        /**
         * Broadcasts without an intent or a url extra are dropped, and a missing state extra
         * counts as not finished. The work is queued on the worker thread so the database is never
         * touched on the main thread here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String url = intent.getStringExtra("url");
            if (url == null) return;
            final boolean state = intent.getBooleanExtra("state", false);
            workerHandler.post(() -> handleDownloadState(state, url, intent));
        }

        /**
         * java.util.Observable notifies only after setChanged, so marking a change on every call
         * makes each notification reach all observers.
         */
        private static class ChangeNotifyingObservable extends Observable {
            @Override
            public void notifyObservers(Object data) {
                setChanged();
                super.notifyObservers(data);
            }
        }
    }

    /**
     * Items built by getItem, indexed by cursor position. swapCursor replaces the array only when
     * the new cursor has rows, so edits to cached items, such as download status or path, last
     * until then.
     */
    private MusicItem[] itemCache;

    private Cursor cursor;
    private final UpdateBroadcastReceiver receiver = new UpdateBroadcastReceiver();
    private OnMusicItemListener itemListener;
    private DownloadCallback downloadCallback;
    /**
     * Urls of the downloads started from this adapter's rows whose end is not reported yet, so
     * each end reaches the callback once whichever holders see it.
     */
    private final Set<String> downloadingUrls = new HashSet<>();

    @Override
    protected boolean hasPlaylist() {
        return cursor != null;
    }

    /**
     * Quits the receiver's worker thread so it does not outlive the adapter once the adapter is
     * collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        receiver.workerThread.quit();
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Returns the cached item when there is one; otherwise it reads the current cursor row. The
     * url is copied from _data, so it is the remote address before a download and the local path
     * after one. A missing download_state column counts as state 0.
     */
    @Override
    public Object getItem(int position) {
        if (itemCache != null && position < itemCache.length && itemCache[position] != null) {
            return itemCache[position];
        } else if (cursor == null || cursor.isClosed() || position >= cursor.getCount() ||
                !cursor.moveToPosition(position)) {
            return null;
        }

        MusicItem item = new MusicItem();
        item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        item.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        item.setPath(cursor.getString(cursor.getColumnIndex("_data")));
        item.setUrl(item.getPath());
        item.setState(MusicItem.DownloadState.LOCAL_SD);
        item.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
        item.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
        if (cursor.getColumnIndex("download_state") == -1)
            item.setDownloadStatus(0);
        else
            item.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_state")));

        itemCache[position] = item;
        return item;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Context context = getContext();

        if (context == null || !hasPlaylist()) {
            return null;
        }

        MusicItemViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_expandable_list_row, parent, false);
            holder = new MusicItemViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (MusicItemViewHolder) view.getTag();
            // A recycled view's holder is unregistered here and re-added below, so each holder
            // observes the receiver once and only for its new position.
            removeViewHolderObserver(holder);
        }

        // onDownload and update both read this position, so it must be set before the holder
        // observes again.
        holder.position = position;
        MusicExpandableItem row = holder.row;
        MusicItem item = (MusicItem) getItem(position);
        if (item != null) {
            row.position = position;
            row.setMusicRes(item);
        }

        addViewHolderObserver(holder);
        return view;
    }

    /**
     * Closes the replaced cursor; swapCursor returns it still open instead.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Passing the current cursor again returns null and changes nothing. The old cursor is
     * returned unclosed.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (this.cursor == cursor) return null;

        final Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (cursor != null)
            if (cursor.getCount() > 0) {
                itemCache = new MusicItem[this.cursor.getCount()];
            }

        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Registers the receiver for the progress action with the app-wide local broadcast manager, so
     * only broadcasts sent inside this process arrive. Pair it with unregisterReceiver.
     */
    public void registerReceiver(AdapterView parent) {
        IntentFilter filter = new IntentFilter("norratec.intent.action.UPDATE_PROGRESS");
        //noinspection ConstantConditions
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(AdapterView parent) {
        //noinspection ConstantConditions
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(receiver);
    }

    public void addViewHolderObserver(MusicItemViewHolder holder) {
        receiver.addObserver(holder);
    }

    public void removeViewHolderObserver(MusicItemViewHolder holder) {
        receiver.removeObserver(holder);
    }

    public void setDownloadCallback(DownloadCallback callback) {
        downloadCallback = callback;
    }

    public void setOnMusicItemListener(OnMusicItemListener l) {
        setListener(l);
        itemListener = l;
    }

    /**
     * onDownloadStart fires when a row begins a download, onDownloadProgress for each progress
     * intent that matches a row, and onDownloadFinished once per started url.
     */
    public interface DownloadCallback {
        void onDownloadProgress(String url, int progress);

        void onDownloadFinished(String url);

        void onDownloadStart(String url);
    }

    /**
     * There is one holder per inflated row view. It handles the row's download tap and, as an
     * observer of the receiver, applies broadcasts to the item at its current position.
     */
    class MusicItemViewHolder implements OnMusicDownloadListener, Observer {
        private MusicExpandableItem row;
        private int position;

        MusicItemViewHolder(View view) {
            row = (MusicExpandableItem) view.findViewById(R.id.row);
            row.setOnMusicItemListener(itemListener);
            row.setOnMusicDownloadListener(this);
        }

        @Override
        public void onDownload() {
            //判断是否开始下载数据
            MusicItem item = (MusicItem) getItem(position);
            if (item == null) return;
            // Only status 1 starts a download. The status becomes 2 right away, so a second tap
            // during the download does nothing.
            if (item.getDownloadStatus() != 1) return;

            item.setDownloadStatus(2);
            downloadingUrls.add(item.getUrl());

            if (downloadCallback != null) {
                downloadCallback.onDownloadStart(item.getUrl());
            }

            row.setDownloading(0);
            // The download service is reached by action and limited to this app's package. The
            // intent carries the url, the files directory when it exists, and, so the download can
            // resume, the length of any partial file already saved under
            // FileNames.fileNameFor(url).
            Intent intent = new Intent("norratec.intent.action.DOWNLOAD");
            //noinspection ConstantConditions
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("url", item.getUrl());
            //noinspection ConstantConditions
            File filesDir = getContext().getExternalFilesDir(null);
            if (filesDir != null && filesDir.exists())
                intent.putExtra("fileDir", filesDir.getAbsolutePath());
            File dataFile = new File(getContext().getExternalFilesDir(null),
                    FileNames.fileNameFor(item.getUrl()));
            if (dataFile.exists()) {
                //断点续传功能
                intent.putExtra("offset", dataFile.length());
            }
            //noinspection ConstantConditions
            getContext().startService(intent);
        }

        @Override
        public void update(Observable o, Object arg) {
            // A String is the finished url from handleDownloadState. The first holder to see it
            // passes it to the callback, whatever row that holder shows.
            if (arg instanceof String) {
                if (downloadingUrls.remove(arg) && downloadCallback != null) {
                    downloadCallback.onDownloadFinished((String) arg);
                }
                return;
            }
            // Otherwise the argument is the broadcast intent, and it is applied only when its url
            // matches this holder's item.
            MusicItem item = (MusicItem) getItem(position);
            if (item == null) return;
            Intent intent = (Intent) arg;
            String url = intent.getStringExtra("url");
            if (!TextUtils.equals(item.getUrl(), url)) return;

            int progress = intent.getIntExtra("progress", 0);
            // Progress -1 ends the download without the path update below. The item and the row go
            // back to status 1, so the download can be started again.
            if (progress == -1) {
                //下载结束
                if (downloadingUrls.remove(url) && downloadCallback != null) {
                    downloadCallback.onDownloadFinished(item.getUrl());
                }
                item.setDownloadStatus(1);
                row.setDownloadStatus(1);
                return;
            }
            row.setDownloading(progress);
            // A missing state extra means the download is still running, and the item stays at
            // status 2.
            boolean finished = intent.getBooleanExtra("state", false);
            if (downloadCallback != null) {
                downloadCallback.onDownloadProgress(item.getUrl(), progress);
            }
            if (!finished) {
                item.setDownloadStatus(2);
                return;
            }

            //下载结束
            if (downloadingUrls.remove(url) && downloadCallback != null) {
                downloadCallback.onDownloadFinished(item.getUrl());
            }
            String fileDir = intent.getStringExtra("fileDir");
            // Without fileDir the item keeps its old path and status, although the finish has
            // already been reported.
            if (TextUtils.isEmpty(fileDir)) {
                return;
            }
            String fileName = intent.getStringExtra("fileName");
            if (TextUtils.isEmpty(fileName)) {
                // With no fileName extra, the url maps to the same name that onDownload used for
                // its offset check and that handleDownloadState wrote to the database.
                fileName = FileNames.fileNameFor(url);
            }

            item.setPath(new File(fileDir, fileName).getAbsolutePath());
            // Status 0 marks the item as local, matching the row the receiver updated in the
            // database.
            item.setDownloadStatus(0);
            row.setDownloadStatus(0);
        }

    }
}
