package org.ixvoro.slideshow.widget;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.database.GifDatabaseManager;
import org.ixvoro.slideshow.database.GifSQLiteDBHelper;
import org.ixvoro.slideshow.sticker.DownloadedSticker;
import org.ixvoro.slideshow.utils.StorageUtils;

/**
 * Grid of online GIFs (Giphy results, or the GIFs of one group of the maker's store). A GIF not yet
 * downloaded shows its still image and a download mark; a tap on it hands it to the download
 * service. When the file is complete it is written into Gif_ResourceInfo as downloaded and the GIF
 * shows from the file; a failed download shows the mark again and a toast. Picking a downloaded
 * GIF is left to the screen.
 */
public class GiphyAdapter extends ItemListAdapter<DownloadedSticker, GiphyAdapter.GiphyHolder> {

    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadUpdate(intent);
        }
    };

    public void setFooter(View footer) {
        setCustomLoadMoreView(footer);
    }

    /**
     * Position of the GIF with this download url, or -1.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < getAdapterItemCount(); i++) {
            if (TextUtils.equals(getItem(i).getUrl(), url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Empties the grid. The screen calls this on its request thread too: the list is emptied on
     * the main thread while the caller waits, so the caller's next indexOfUrl sees it empty and
     * the inserts it posts afterwards come after it.
     */
    public void clear() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshAll();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        }, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A position past the last GIF (callers pass getItemCount(), which counts the footer) appends.
     */
    public void insertItem(DownloadedSticker sticker, int position) {
        addItem(sticker, Math.min(position, getAdapterItemCount()));
    }

    @Override
    public GiphyHolder getViewHolder(View view) {
        return new GiphyHolder(view, false);
    }

    @Override
    public GiphyHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_giphy, parent, false);
        return new GiphyHolder(root, true);
    }

    @Override
    public void onBindViewHolder(@NonNull final GiphyHolder holder, int position, boolean isItem) {
        final DownloadedSticker sticker = getItem(position);
        if (sticker == null) {
            return;
        }
        // 0: downloaded, 1: downloading, 2: not downloaded
        int state = sticker.getDownloadState();
        String image = state == 0 ? sticker.getFilePath() : sticker.getIconUrl();
        Glide.with(holder.itemView.getContext()).asBitmap().load(image).into(holder.thumbnail);
        holder.progress.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        holder.downloadMark.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sticker.getDownloadState() == 2) {
                    startDownload(sticker);
                }
            }
        });
    }

    /**
     * Saves the GIF under its file path, or else under its name in the GIPHY folder, going on from
     * a partial file.
     */
    private void startDownload(DownloadedSticker sticker) {
        File file = sticker.getFilePath() != null ? new File(sticker.getFilePath())
                : new File(StorageUtils.getPackageDir(context, "GIPHY"), sticker.getName());
        sticker.setFilePath(file.getAbsolutePath());
        sticker.setDownloadState(1);
        notifyItemChanged(indexOfUrl(sticker.getUrl()));

        Intent intent = new Intent("norratec.intent.action.DOWNLOAD");
        intent.setPackage(context.getPackageName());
        intent.putExtra("url", sticker.getUrl());
        intent.putExtra("fileDir", file.getParent());
        intent.putExtra("fileName", file.getName());
        if (file.exists()) {
            intent.putExtra("offset", file.length());
        }
        context.getApplicationContext().startService(intent);
    }

    /**
     * Progress broadcasts of the download service, for GIFs of this list that are downloading.
     */
    private void onDownloadUpdate(Intent intent) {
        int index = indexOfUrl(intent.getStringExtra("url"));
        DownloadedSticker sticker = getItem(index);
        if (sticker == null || sticker.getDownloadState() != 1) {
            return;
        }
        if (intent.getIntExtra("progress", 0) == -1) {
            sticker.setDownloadState(2);
            notifyItemChanged(index);
            ToastUtils.showToastRes(context, R.string.gif_download_failed, Toast.LENGTH_SHORT);
            return;
        }
        if (!intent.getBooleanExtra("state", false)) {
            return;
        }
        File file = new File(intent.getStringExtra("fileDir"), intent.getStringExtra("fileName"));
        saveDownloaded(sticker.getName(), file.getAbsolutePath());
        sticker.setFilePath(file.getAbsolutePath());
        sticker.setIconUrl(file.getAbsolutePath());
        sticker.setDownloadState(0);
        notifyItemChanged(index);
    }

    /**
     * Marks the row with this title downloaded at path, or adds one, the way the GIF sticker list
     * stores its downloads, and tells the GIF lists to reload.
     */
    private void saveDownloaded(String title, String path) {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(context));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("title", GifSQLiteDBHelper.sqliteEscape(title));
            values.put("_data", GifSQLiteDBHelper.sqliteEscape(path));
            values.put("download_state", 0);
            String[] args = new String[]{GifSQLiteDBHelper.sqliteEscape(title)};
            if (database.update(GifSQLiteDBHelper.GIF_ONLINE_TABLE, values, "(title=?)", args) == 0) {
                database.insert(GifSQLiteDBHelper.GIF_ONLINE_TABLE, null, values);
            }
        } finally {
            GifDatabaseManager.getInstance().closeDatabase();
        }
        context.getContentResolver().notifyChange(GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(receiver, new IntentFilter("norratec.intent.action.UPDATE_PROGRESS"));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }

    class GiphyHolder extends ItemListAdapter.ItemViewHolder {
        View progress;
        View downloadMark;

        GiphyHolder(View itemView, boolean isItem) {
            super(itemView, isItem);
            if (isItem) {
                progress = itemView.findViewById(R.id.gif_download_progress);
                downloadMark = itemView.findViewById(R.id.gif_download_mark);
            }
        }
    }
}
