package org.norratec.onlinemusiclibrary.music.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * The tracks a music list shows, in order.
 */
public class MusicPlaylist {

    private final ArrayList<MusicItem> items = new ArrayList<MusicItem>();

    public MusicPlaylist() {
    }

    /**
     * From a list of MusicItem (kept as they are) or of file paths (each becomes a local track,
     * named after its file, with the duration read from the file). Null entries are skipped.
     */
    public MusicPlaylist(Context context, ArrayList<?> list) {
        if (list == null)
            return;
        for (Object entry : list) {
            if (entry instanceof MusicItem) {
                items.add((MusicItem) entry);
            } else if (entry instanceof String) {
                items.add(localItem(context, (String) entry));
            }
        }
    }

    private static MusicItem localItem(Context context, String path) {
        MusicItem item = new MusicItem();
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        item.setTitle(dot > 0 ? name.substring(0, dot) : name);
        item.setPath(path);
        item.setState(MusicItem.DownloadState.LOCAL_SD);
        item.setDownloadStatus(0);
        item.setDuration(readDuration(context, path));
        return item;
    }

    /** Duration in ms from the file's metadata, 0 if it can't be read. */
    private static int readDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(path));
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value != null ? Integer.parseInt(value) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The track at position, or null when position is outside the list. */
    public MusicItem getItem(int position) {
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    public MusicItem get(int position) {
        return getItem(position);
    }

    public int size() {
        return items.size();
    }

    /** Appends the tracks of list; null adds nothing. */
    public void addItems(ArrayList<MusicItem> list) {
        if (list != null)
            items.addAll(list);
    }

    public void clear() {
        items.clear();
    }
}
