/*
 * Turns the external image and video tables of the media store into media items. Each read queries
 * a column list, skips rows whose file is gone, and builds an item from the row's id, content Uri,
 * bucket and a date chosen by dateOf. Videos add size, duration and, from Android 10, orientation.
 * inBackground runs such a read on a new thread and delivers the result on the main thread.
 */
package org.ixvoro.sys.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * Reads the image and video rows of the media store into media items, leaving out rows whose
 * file is gone, and runs such reads off the main thread for the picker loaders.
 */
public final class MediaStoreReader {

    /** A piece of work run on a background thread. */
    public interface Work<T> {
        /**
         * Runs on the worker thread, so it must not touch views.
         */
        T run();
    }

    /** Receives the result of a Work on the main thread. */
    public interface Receiver<T> {
        /**
         * Runs on the main thread and receives whatever Work returned, null included.
         */
        void onResult(T result);
    }

    /**
     * dateOf looks up datetaken, date_added and date_modified by name with getColumnIndexOrThrow,
     * so dropping any of them makes every read throw.
     */
    private static final String[] IMAGE_COLUMNS = {
            "_id", "_data", "bucket_id", "bucket_display_name",
            "datetaken", "date_added", "date_modified"};

    private static final String[] VIDEO_COLUMNS = {
            "_id", "_data", "bucket_id", "bucket_display_name",
            "datetaken", "date_added", "date_modified", "width", "height", "duration"};

    private MediaStoreReader() {
    }

    public static List<ImageMediaItem> readImages(ContentResolver resolver) {
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        List<ImageMediaItem> items = new ArrayList<>();
        // With no selection or sort order, every row comes back, in whatever order the provider
        // picks.
        Cursor cursor = resolver.query(table, IMAGE_COLUMNS, null, null, null);
        // A null cursor gives an empty list, so callers never get null.
        if (cursor == null) {
            return items;
        }
        try {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int dataColumn = cursor.getColumnIndexOrThrow("_data");
            int bucketIdColumn = cursor.getColumnIndexOrThrow("bucket_id");
            int bucketNameColumn = cursor.getColumnIndexOrThrow("bucket_display_name");
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                // Rows with a null path or a file no longer on disk are dropped, so the list can
                // be shorter than the row count.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                long id = cursor.getLong(idColumn);
                items.add(new ImageMediaItem(String.valueOf(id), path,
                        ContentUris.withAppendedId(table, id), cursor.getString(bucketIdColumn),
                        cursor.getString(bucketNameColumn), dateOf(cursor)));
            }
        } finally {
            // The cursor is closed in finally, so a missing column, which throws, still releases
            // it.
            cursor.close();
        }
        return items;
    }

    public static List<VideoMediaItem> readVideos(ContentResolver resolver) {
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The orientation column exists for videos from Android 10 on.
        boolean withOrientation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // Below Android 10 the shared array is used as is. From 10 on, a copy one slot longer
        // carries orientation last and leaves VIDEO_COLUMNS unchanged.
        String[] columns = VIDEO_COLUMNS;
        if (withOrientation) {
            columns = new String[VIDEO_COLUMNS.length + 1];
            System.arraycopy(VIDEO_COLUMNS, 0, columns, 0, VIDEO_COLUMNS.length);
            columns[VIDEO_COLUMNS.length] = "orientation";
        }
        List<VideoMediaItem> items = new ArrayList<>();
        Cursor cursor = resolver.query(table, columns, null, null, null);
        if (cursor == null) {
            return items;
        }
        try {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            int dataColumn = cursor.getColumnIndexOrThrow("_data");
            int bucketIdColumn = cursor.getColumnIndexOrThrow("bucket_id");
            int bucketNameColumn = cursor.getColumnIndexOrThrow("bucket_display_name");
            int widthColumn = cursor.getColumnIndexOrThrow("width");
            int heightColumn = cursor.getColumnIndexOrThrow("height");
            int durationColumn = cursor.getColumnIndexOrThrow("duration");
            // -1 marks the orientation column as absent, which the loop reads as rotation 0.
            int orientationColumn = withOrientation ? cursor.getColumnIndexOrThrow("orientation") : -1;
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                long id = cursor.getLong(idColumn);
                int rotation = orientationColumn >= 0 ? cursor.getInt(orientationColumn) : 0;
                items.add(new VideoMediaItem(String.valueOf(id), path,
                        ContentUris.withAppendedId(table, id), cursor.getString(bucketIdColumn),
                        cursor.getString(bucketNameColumn), dateOf(cursor),
                        cursor.getInt(widthColumn), cursor.getInt(heightColumn), rotation,
                        cursor.getLong(durationColumn)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * The time the row was taken in ms; rows without one fall back to the time the file was
     * added, then modified (both kept in seconds).
     */
    private static long dateOf(Cursor cursor) {
        // A value of 0 or less counts as no date taken.
        long taken = cursor.getLong(cursor.getColumnIndexOrThrow("datetaken"));
        if (taken > 0) {
            return taken;
        }
        long added = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        if (added > 0) {
            // Seconds become milliseconds, matching datetaken's unit: 1,000 s gives 1,000,000 ms.
            return added * 1000L;
        }
        return cursor.getLong(cursor.getColumnIndexOrThrow("date_modified")) * 1000L;
    }

    /** Runs the work on a new thread and hands its result to the receiver on the main thread. */
    public static <T> void inBackground(final Work<T> work, final Receiver<T> receiver) {
        // The Handler is bound to the main looper, not the calling thread, so inBackground can be
        // called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the work throws, the thread ends before posting and the receiver is not
                // called.
                final T result = work.run();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null receiver is allowed; the work still runs and its result is
                        // dropped.
                        if (receiver != null) {
                            receiver.onResult(result);
                        }
                    }
                });
            }
        }).start();
    }
}
