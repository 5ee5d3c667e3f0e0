/*
 * Loads one MergeCursor for a history screen. The first part comes from the content resolver at
 * the loader's URI and is filtered to rows whose _data matches a path stored in the target table.
 * The second part is a local inner join of the original and target tables on _data, highest target
 * id first. loadInBackground creates a cancellation signal, passes it to the resolver query, and
 * clears it afterwards. cancelLoadInBackground fires that signal under the same lock. The joined
 * cursor watches SYNC_HISTORY_SIGNAL_URI, so notifyChange forces a reload through mObserver.
 */
package com.weldelix.musiclibrary.content;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContentResolverCompat;
import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weldelix.musiclibrary.utils.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryCursorLoader extends CursorLoader {
    private static final Uri SYNC_HISTORY_SIGNAL_URI = Uri.parse("content://com.weldelix.musiclibrary.history/SYNC_SIGNAL");
    /**
     * Non-null only while loadInBackground runs, and guarded by this object's lock so that
     * cancelLoadInBackground can see it.
     */
    CancellationSignal mCancellationSignal;
    /**
     * Registered on the result cursors; a content change on them forces this loader to load again.
     */
    final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private String mOriginalTable;
    private String mTargetTable;
    private String[] mTargetColumns;
    private final SQLiteOpenHelper mHelper;

    public HistoryCursorLoader(Context context, Uri uri, String originalTable, String targetTable, String[] projection, String[] targetColumns, String selection, String[] selectionArgs, String sortOrder, SQLiteOpenHelper helper) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.mOriginalTable = originalTable;
        this.mTargetTable = targetTable;
        this.mTargetColumns = targetColumns;
        this.mHelper = helper;
    }

    /**
     * Returns null when the database can't be acquired, the target table has no rows, its first
     * path is null or empty, or any step fails. Only the resolver part of the merge is lost in
     * those cases.
     */
    private Cursor getProviderCursor() {
        SQLiteDatabase database;
        try {
            DatabaseManager.initializeInstance(this.mHelper);
            database = DatabaseManager.getInstance().acquireDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }

        // Reads every target row with no filter or order; the _data column must be among
        // mTargetColumns for the path reads below.
        Cursor targetCursor = database.query(this.getTargetTable(), this.getTargetColumns(), null, null, null, null, null);
        List<String> paths = new ArrayList<>();
        if (targetCursor != null && targetCursor.moveToFirst()) {
            int dataIndex = targetCursor.getColumnIndex("_data");
            String firstPath = targetCursor.getString(dataIndex);
            // If the first row has no path, the provider part is skipped, even when later rows
            // have paths.
            if (firstPath != null && !TextUtils.isEmpty(firstPath)) {
                String selection;

                try {
                    targetCursor.registerContentObserver(this.mObserver);
                    targetCursor.setNotificationUri(this.getContext().getContentResolver(), SYNC_HISTORY_SIGNAL_URI);
                    StringBuilder builder = new StringBuilder();
                    paths.add(firstPath);
                    // Each history row with a path adds one clause. For 3 rows the selection is "(_data LIKE
                    // ?) OR (_data LIKE ?) OR (_data LIKE ?)".
                    selection = builder.append("(_data LIKE ?)").toString();

                    // One LIKE clause per further row of the history table that has a path
                    while (targetCursor.moveToNext()) {
                        String path = targetCursor.getString(dataIndex);
                        // Rows with a null or empty path add neither a clause nor an argument, so
                        // the count of "?" placeholders always equals paths.size().
                        if (path != null && !TextUtils.isEmpty(path)) {
                            StringBuilder nextBuilder = new StringBuilder();
                            selection = nextBuilder.append(selection).append(" OR (_data LIKE ?)").toString();
                            paths.add(path);
                        }
                    }
                } catch (Exception e) {
                    targetCursor.close();
                    return null;
                }

                targetCursor.close();
                // Paths are bound as LIKE patterns, so a "%" or "_" inside a stored path acts as a
                // wildcard. The list always holds at least the first path here.
                String[] selectionArgs = paths.size() > 0 ? paths.toArray(new String[0]) : null;

                Cursor providerCursor = null;

                try {
                    // The cancellation signal lets cancelLoadInBackground abort this query while
                    // it is running.
                    providerCursor = ContentResolverCompat.query(this.getContext().getContentResolver(), this.getUri(), this.getProjection(), selection, selectionArgs, this.getSortOrder(), this.mCancellationSignal);
                    if (providerCursor != null) {
                        // Counting the rows fills the cursor window now, on the background thread,
                        // rather than later on the thread that reads the cursor.
                        providerCursor.getCount();
                        providerCursor.registerContentObserver(this.mObserver);
                    }

                    return providerCursor;
                } catch (RuntimeException e) {
                    if (providerCursor != null && !providerCursor.isClosed()) {
                        providerCursor.close();
                    }

                    return null;
                } catch (Exception e) {
                    if (providerCursor != null && !providerCursor.isClosed()) {
                        providerCursor.close();
                    }
                }

                return null;
            } else {
                targetCursor.close();
                return null;
            }
        } else {
            if (targetCursor != null) {
                targetCursor.close();
            }
            return null;
        }
    }

    /**
     * Joins on _data, returning all columns of both tables ordered by the target table's id,
     * highest first. Unlike the provider part, a failure here closes the cursor and rethrows.
     */
    private Cursor getSqliteCursor() {
        Cursor cursor = null;

        try {
            DatabaseManager.initializeInstance(this.mHelper);
            cursor = DatabaseManager.getInstance().acquireDatabase().rawQuery("SELECT * FROM " + this.getOriginalTable() + " INNER JOIN " + this.getTargetTable() + " ON " + this.getOriginalTable() + "._data=" + this.getTargetTable() + "._data ORDER BY " + this.getTargetTable() + ".id DESC", null);
            if (cursor != null && !cursor.isClosed()) {
                cursor.getCount();
                cursor.registerContentObserver(this.mObserver);
                cursor.setNotificationUri(this.getContext().getContentResolver(), SYNC_HISTORY_SIGNAL_URI);
            }
            return cursor;
        } catch (Exception e) {
            if (cursor != null) {
                try {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * Posts a change on the signal URI; the joined cursor from getSqliteCursor is registered for
     * it, so an active loader reloads.
     */
    public static void notifyChange(Context context) {
        context.getContentResolver().notifyChange(SYNC_HISTORY_SIGNAL_URI, null);
    }

    public String getOriginalTable() {
        return this.mOriginalTable;
    }

    public String[] getTargetColumns() {
        return this.mTargetColumns;
    }

    public String getTargetTable() {
        return this.mTargetTable;
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized(this) {
            if (this.mCancellationSignal != null) {
                this.mCancellationSignal.cancel();
            }
        }
    }

    @Override
    public Cursor loadInBackground() {
        synchronized(this) {
            // A load cancelled before it starts throws instead of querying.
            if (this.isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }

            this.mCancellationSignal = new CancellationSignal();
        }

        MergeCursor cursor;
        try {
            Cursor providerCursor = this.getProviderCursor();
            try {
                // MergeCursor skips a null entry, so a null provider cursor leaves only the joined
                // rows. If building the merge throws, the provider cursor is closed before the
                // exception propagates.
                cursor = new MergeCursor(new Cursor[]{providerCursor, this.getSqliteCursor()});
            } catch (RuntimeException e) {
                if (providerCursor != null && !providerCursor.isClosed()) {
                    providerCursor.close();
                }
                throw e;
            }
        } finally {
            // The signal is cleared whether the load succeeded or threw, so a later cancel can't
            // hit a finished query.
            synchronized(this) {
                this.mCancellationSignal = null;
            }
        }

        synchronized(this) {
            this.mCancellationSignal = null;
        }

        return cursor;
    }
}
