/*
 * Binds MediaStore audio rows from a Cursor to list items showing title, artist and album,
 * duration and album art. The activity supplies cursors through changeCursor or swapCursor and
 * reads the current one back through getCursor. Each bind starts a thread running an ArtLoadTask,
 * whose callback posts the bitmap back through handler. The icon's tag ties each result to the
 * bind that asked for it, so a recycled row ignores late art. Taps go to an
 * AdapterView.OnItemClickListener with a null parent and the holder's current position.
 */
package org.norratec.ringtone.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.norratec.ringtone.R;
import org.norratec.ringtone.util.AlbumArtHelper;

public class MusicListAdapter2 extends RecyclerView.Adapter<MusicListAdapter2.MusicViewHolder> {
    private Context context;
    private Cursor cursor;
    /**
     * Loaded by the first task that finds no album art, then reused for later rows.
     */
    Bitmap defaultArt = null;//默认的图标
    /**
     * Handler() binds to the Looper of the thread that builds the adapter, so posts run there; the
     * activity builds it in onCreate, on the main thread.
     */
    Handler handler = new Handler();

    public MusicListAdapter2(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        } else {
            return cursor.getCount();
        }
    }

    @Override
    public void onBindViewHolder(final MusicViewHolder holder, final int position) {
        if (cursor == null) {
            return;
        }

        cursor.moveToPosition(position);
        //设置歌曲名
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        holder.titleView.setText(title);

        //设置歌手名 + 专辑名
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
        if (TextUtils.isEmpty(artist)) {
            artist = "<unknown>";
        }
        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
        // A blank artist becomes <unknown>. The album is appended after a hyphen only when
        // present, giving for example Artist-Album or just <unknown>.
        String info = artist;
        if (!TextUtils.isEmpty(album)) {
            info += "-" + album;
        }
        holder.infoView.setText(info);
        holder.infoView.requestFocus();

        //设置歌曲的时间长度
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
        // Duration is in milliseconds: 185000 gives 185000/60000 = 3 minutes and (185000/1000)%60
        // = 5 seconds, shown as 03:05. Minutes are not capped, so 4500000 ms shows as 75:00.
        String time = String.format("%02d:%02d", duration / 60000, (duration / 1000) % 60);
        holder.timeView.setText(time);

        //在后台线程加载专辑图标
        final ArtLoadTask task = new ArtLoadTask();
        task.songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        task.albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        // Tagging the icon with this bind's task lets the posted callback check that the holder
        // has not since been rebound to another row.
        holder.iconView.setTag(task);
        task.setCallback(new ArtCallback() {
            @Override
            public void onArtReady(final Bitmap bitmap, final int padding) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer bind replaced the tag, so this bitmap belongs to another row and
                        // is dropped.
                        if (holder.iconView.getTag() != task) {
                            return;
                        }
                        int p = padding;
                        holder.iconView.setPadding(p, p, p, p);
                        holder.iconView.setImageBitmap(bitmap);
                    }
                });
            }
        });
        // Each bind starts its own thread. A task for a row that has since been rebound still runs
        // to completion, and the tag check discards its result.
        new Thread(task).start();

        // 为view设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at tap time rather than taken from the bind, so it
                    // stays correct after data changes and is NO_POSITION once the row is gone.
                    itemClickListener.onItemClick(null, holder.itemView, holder.getAdapterPosition(), 0);
                }
            }
        });
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_music, null);
        return new MusicViewHolder(view);
    }

    /**
     * Unlike swapCursor, this closes the replaced cursor. Passing the current cursor again does
     * nothing, because swapCursor then returns null.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    private AdapterView.OnItemClickListener itemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns the previous cursor for the caller to keep or close. If the same cursor is passed
     * again it returns null and skips the refresh; passing null empties the list.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (this.cursor == cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Viewholder
     */
    class MusicViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView timeView;
        TextView titleView;
        TextView infoView;

        public MusicViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            infoView = (TextView) itemView.findViewById(R.id.tv_info);
        }
    }

    /**
     * Carries the ids read at bind time and runs off the main thread. Its callback is set before
     * the thread starts.
     */
    class ArtLoadTask implements Runnable {
        ArtCallback callback;
        long songId;
        int albumId;

        public void setCallback(ArtCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The cursor row is read at bind time, not when run executes on the worker thread.
            Bitmap bitmap = AlbumArtHelper.getArtwork(
                    context,
                    songId,
                    albumId,
                    true, 0);

            // Missing art falls back to the shared default bitmap with the default padding
            // dimension, while real art uses the item padding dimension. Both dimensions are
            // truncated to whole pixels.
            int padding;
            if (bitmap == null) {
                if(defaultArt == null){
                    defaultArt = AlbumArtHelper.getDefaultArtwork(context, true);
                }
                bitmap = defaultArt;
                padding = (int) context.getResources().getDimension(R.dimen.adapter_item_icon_default_padding);
            }else{
                padding = (int) context.getResources().getDimension(R.dimen.adapter_item_icon_padding);
            }

            // The callback runs on this worker thread. The one set in onBindViewHolder reposts to
            // the handler before it touches any view.
            if (callback != null) {
                callback.onArtReady(bitmap, padding);
            }
        }
    }

    public interface ArtCallback {
        void onArtReady(Bitmap bitmap, int padding);
    }
    
}
