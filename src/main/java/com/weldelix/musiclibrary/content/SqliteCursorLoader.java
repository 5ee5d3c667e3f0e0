/*
 * Loads rows the same way as the search loader but without the extra column. An optional resolver
 * query at the loader's URI runs first. A direct query on mTable follows, opened through the
 * helper's readable database, with the same projection, selection, grouping and sort. The two
 * results are merged with the provider rows first. Unlike the search loader, a failure in the
 * local part is printed and the load returns null rather than throwing. Cancellation still throws,
 * after closing the provider cursor.
 */
package com.weldelix.musiclibrary.content;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.core.os.OperationCanceledException;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class SqliteCursorLoader extends CursorLoader {
    private String mTable;
    private String mGroupBy;
    /**
     * Registered on the local cursor; a change at mNotificationUri forces a reload.
     */
    final Loader<Cursor>.ForceLoadContentObserver mObserver;
    private final Uri mNotificationUri;
    /**
     * Opens the database directly, without going through DatabaseManager.
     */
    private final SQLiteOpenHelper mHelper;

    public SqliteCursorLoader(Context context, Uri uri, String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, Uri notificationUri, SQLiteOpenHelper helper) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.mTable = table;
        this.mGroupBy = groupBy;
        this.mObserver = new ForceLoadContentObserver();
        this.mNotificationUri = notificationUri;
        this.mHelper = helper;
    }

    /**
     * Without a URI, only the local table is queried.
     */
    public SqliteCursorLoader(Context context, String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, Uri notificationUri, SQLiteOpenHelper helper) {
        super(context, null, projection, selection, selectionArgs, sortOrder);
        this.mTable = table;
        this.mGroupBy = groupBy;
        this.mObserver = new ForceLoadContentObserver();
        this.mNotificationUri = notificationUri;
        this.mHelper = helper;
    }

    public String getGroup() {
        return this.mGroupBy;
    }

    public String getTable() {
        return this.mTable;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor providerCursor = null;
        if (this.getUri() != null) {
            providerCursor = super.loadInBackground();
        }

        synchronized (this) {
            // Checked after the resolver query, so a cancelled load closes the provider cursor
            // here before throwing.
            if (this.isLoadInBackgroundCanceled()) {
                if (providerCursor != null) {
                    providerCursor.close();
                }
                throw new OperationCanceledException();
            }
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase database = this.mHelper.getReadableDatabase();
            cursor = database.query(this.getTable(), this.getProjection(), this.getSelection(), this.getSelectionArgs(), this.getGroup(), null, this.getSortOrder());
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    try {
                        // Counting fills the window now; if registration then fails, the cursor is
                        // closed before the error reaches the outer catch.
                        cursor.getCount();
                        cursor.registerContentObserver(this.mObserver);
                        cursor.setNotificationUri(this.getContext().getContentResolver(), this.mNotificationUri);
                    } catch (RuntimeException e) {
                        cursor.close();
                        throw e;
                    } catch (Exception e) {
                        cursor.close();
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Any local failure closes the provider cursor and returns null, so callers get no
            // data rather than an exception.
            e.printStackTrace();
            if (providerCursor != null) {
                providerCursor.close();
            }
            return null;
        }

        if (providerCursor != null) {
            // Provider rows are placed ahead of the local rows in the merged cursor.
            cursor = new MergeCursor(new Cursor[]{providerCursor, cursor});
        }

        return cursor;
    }
}
