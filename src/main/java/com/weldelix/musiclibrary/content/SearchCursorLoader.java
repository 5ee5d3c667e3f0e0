/*
 * Loads search results as up to two merged cursors. When a URI is given, the inherited
 * CursorLoader query runs first and its rows come first. A direct query on mTable through
 * DatabaseManager follows; it applies the same selection and sort, groups by mGroupBy, and adds a
 * download_state column. The local cursor watches mNotificationUri, so a change posted there
 * forces a reload. Any runtime failure closes both cursors and rethrows.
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

import com.weldelix.musiclibrary.utils.DatabaseManager;

import java.util.Arrays;

public class SearchCursorLoader extends CursorLoader {
    private String mTable;
    private String mGroupBy;
    /**
     * Registered on the local cursor so that a change at its notification URI reloads this loader.
     */
    final Loader<Cursor>.ForceLoadContentObserver mObserver;
    private final Uri mNotificationUri;
    private final SQLiteOpenHelper mHelper;

    public SearchCursorLoader(Context context, Uri uri, String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, Uri notificationUri, SQLiteOpenHelper helper) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.mTable = table;
        this.mGroupBy = groupBy;
        this.mObserver = new ForceLoadContentObserver();
        this.mNotificationUri = notificationUri;
        this.mHelper = helper;
    }

    /**
     * A null URI makes loadInBackground skip the resolver query and return only local rows.
     */
    public SearchCursorLoader(Context context, String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String sortOrder, Uri notificationUri, SQLiteOpenHelper helper) {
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
            // The inherited load queries the resolver with this loader's projection, selection,
            // arguments and sort order.
            providerCursor = super.loadInBackground();
        }

        Cursor cursor;
        try {
            synchronized(this) {
                // Cancellation is checked after the resolver query. OperationCanceledException is
                // a RuntimeException, so the outer catch closes the provider cursor before it
                // propagates.
                if (this.isLoadInBackgroundCanceled()) {
                    throw new OperationCanceledException();
                }
            }

            String[] projection = this.getProjection();
            // Also read the download state column from the local table
            String[] columns = Arrays.copyOf(projection, projection.length + 1);
            // The projection must not be null, since its length is read; for example
            // {"_id","title"} becomes {"_id","title","download_state"}.
            columns[projection.length] = "download_state";
            DatabaseManager.initializeInstance(this.mHelper);
            SQLiteDatabase database = DatabaseManager.getInstance().acquireDatabase();
            // groupBy comes from the constructor; having is always null.
            cursor = database.query(this.getTable(), columns, this.getSelection(), this.getSelectionArgs(), this.getGroup(), null, this.getSortOrder());
            if (cursor != null && !cursor.isClosed()) {
                try {
                    // Counting fills the cursor window on the background thread before the cursor
                    // is handed back.
                    cursor.getCount();
                    cursor.registerContentObserver(this.mObserver);
                    cursor.setNotificationUri(this.getContext().getContentResolver(), this.mNotificationUri);
                } catch (RuntimeException e) {
                    // The local cursor is closed here; rethrowing lets the outer catch close the
                    // provider cursor too.
                    cursor.close();
                    throw e;
                }
            }
        } catch (RuntimeException e) {
            if (providerCursor != null) {
                providerCursor.close();
            }
            throw e;
        }

        if (providerCursor != null) {
            // The provider rows come first and the local rows follow; with no URI only the local
            // cursor is returned.
            cursor = new MergeCursor(new Cursor[]{providerCursor, cursor});
        }

        return cursor;
    }
}
