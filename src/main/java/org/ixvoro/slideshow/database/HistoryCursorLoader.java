/*
 * Loads the GIF pick history as a cursor that joins the entry table to the history table on _data,
 * newest pick first. The cursor is tied to a private sync URI, and updateHistory and deleteHistory
 * notify that URI after a write that changed a row. The notification reaches the loader's observer
 * and forces a fresh load. The query is built from the table names given to the constructor, not
 * from the projection, selection or sort passed to the superclass.
 */
package org.ixvoro.slideshow.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import org.ixvoro.useless.ISlideShowDatabase;

public class HistoryCursorLoader extends CursorLoader implements ISlideShowDatabase {
    private static final Uri SYNC_GIF_HISTORY_SIGNAL_URI =
            Uri.parse("content://org.aurona.slideshow.gif.history/SYNC_SIGNAL");

    private String mOriginalTable, mTargetTable;
    private String[] mTargetColumns;

    public HistoryCursorLoader(Context context, Uri uri, String originalTable, String targetTable, String[] projection, String[] targetColumns, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.mOriginalTable = originalTable;
        this.mTargetTable = targetTable;
        this.mTargetColumns = targetColumns;
    }

    /**
     * ForceLoadContentObserver calls onContentChanged, so a change reported on the cursor's
     * notification URI starts a reload.
     */
    final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    CancellationSignal mCancellationSignal;

    public String getOriginalTable() {
        return mOriginalTable;
    }

    public String[] getTargetColumns() {
        return mTargetColumns;
    }

    public String getTargetTable() {
        return mTargetTable;
    }

    @Override
    public Cursor loadInBackground() {
        synchronized (this) {
            // A load that was already cancelled stops with OperationCanceledException, which the
            // loader framework treats as a cancelled result.
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            mCancellationSignal = new CancellationSignal();
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database = GifSQLiteDBHelper.getInstance(getContext()).getReadableDatabase();
            // _data is qualified with the original table because both tables have that column; the
            // other columns exist only in the entry table.
            String targetColumnNames = "title," + getOriginalTable() + "._data,"
                    + "download_state,file_type,url"
                    + ",icon_url";
            // The history id is an autoincrement key, so ordering by it descending puts the most
            // recently written pick first.
            String orderDesc = " ORDER BY " + getTargetTable() + ".id DESC";
            cursor = database.rawQuery("SELECT " + targetColumnNames
                    + " FROM " + getOriginalTable()
                    + " INNER JOIN " + getTargetTable()
                    + " ON " + getOriginalTable() + "._data="
                    + getTargetTable() + "._data" + orderDesc, null);
            if (cursor != null) {
                // Ensure the cursor window is filled
                cursor.getCount();
                cursor.registerContentObserver(mObserver);
                // Ties the cursor to the history sync URI, so notifyChange reaches mObserver.
                cursor.setNotificationUri(getContext().getContentResolver(), SYNC_GIF_HISTORY_SIGNAL_URI);
            }
        } catch (Exception ex) {
            // On failure, the partly built cursor is closed before the exception is rethrown, so
            // the caller never receives it.
            try {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            } catch (Exception ignored) {
            }
            throw ex;
        } finally {
            synchronized (this) {
                // Cleared in finally, so the signal never outlives this load.
                mCancellationSignal = null;
            }
        }

        return cursor;
    }

    /**
     * Records a pick in the history table; the path is stored through sqliteEscape, so any single
     * quote is saved doubled.
     */
    public static void updateHistory(Context mContext, String path) {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(mContext));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        if (database.isOpen()) {
            ContentValues values = new ContentValues(1);
            values.put("_data", GifSQLiteDBHelper.sqliteEscape(path));
            // replace on the UNIQUE _data removes an existing row for the same path and inserts a
            // new one with a higher id, which moves a re-pick to the top. Example: a at id 1 and b
            // at id 2; picking a again stores it as id 3, and the order becomes a, b. replace
            // returns -1 on failure, and then no notification is sent.
            long insertId = database.replace(GifSQLiteDBHelper.GIF_HISTORY_TABLE, null, values);
            GifDatabaseManager.getInstance().closeDatabase();
            if (insertId > 0) {
                notifyChange(mContext);
            }
        }
    }

    public static void deleteHistory(Context mContext, String path) {
        GifDatabaseManager.initializeInstance(GifSQLiteDBHelper.getInstance(mContext));
        SQLiteDatabase database = GifDatabaseManager.getInstance().openDatabase();
        if (database.isOpen()) {
            // The path is matched as given; listeners are notified only when at least one row was
            // removed.
            int delete = database.delete(GifSQLiteDBHelper.GIF_HISTORY_TABLE, "(_data=?)", new String[]{path});
            GifDatabaseManager.getInstance().closeDatabase();
            if (delete > 0) {
                notifyChange(mContext);
            }
        }
    }

    /**
     * A null context does nothing; otherwise every observer of the history URI, including a loaded
     * history cursor, is told that it changed.
     */
    public static void notifyChange(Context mContext) {
        if (mContext != null) {
            ContentResolver resolver = mContext.getContentResolver();
            resolver.notifyChange(SYNC_GIF_HISTORY_SIGNAL_URI, null);
        }
    }

    @Override
    public void issda() {}

    @Override
    public void issdb() {}

    @Override
    public void issdc() {}
}
