/*
 * Implements a content provider over one SQLite database that onCreate acquires from
 * DatabaseManager and keeps for the provider's lifetime. Insert, update and delete all act on the
 * DownloadMusic table whatever the URI. Insert first checks whether a row with the same _id
 * already exists. Query and getType return null. onCreate must run before any other call, because
 * it is the only place the database field is set.
 */
package com.weldelix.musiclibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.weldelix.musiclibrary.utils.DatabaseManager;
import com.weldelix.musiclibrary.utils.DatabaseFactory;

public class MusicContentProvider extends ContentProvider {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set once in onCreate and shared by delete, insert and update; each of them checks isOpen
     * first and does nothing when the database is closed.
     */
    private SQLiteDatabase database;

    static {
        uriMatcher.addURI("com.weldelix.musiclibrary.online", "SYNC_SIGNAL", 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A closed database deletes nothing and reports 0 affected rows.
        if (this.database.isOpen()) {
            return this.database.delete(getTableName(uri), selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Stays null when contentValues is null, so the check below fails and insert returns null
        // without writing.
        Cursor cursor = null;
        if (this.database.isOpen()) {
            try {
                String tableName = getTableName(uri);
                if (contentValues != null) {
                    String id = contentValues.getAsString("_id");
                    // The id is bound as an argument; a missing id matches no row
                    cursor = id != null
                            ? this.database.rawQuery("SELECT _id FROM " + tableName + " WHERE _id = ?", new String[]{id})
                            : this.database.rawQuery("SELECT _id FROM " + tableName + " WHERE _id = NULL", null);
                }
                // Inserts only when the _id probe found no row; an existing _id makes insert
                // return null and leaves the table unchanged.
                if (cursor != null && cursor.getCount() <= 0) {
                    long rowId = this.database.insert(tableName, null, contentValues);
                    String insertedId = contentValues.getAsString("_id");
                    // Appends the caller's _id when one was given, otherwise the row id from
                    // insert; for example, values without _id that land in row 42 give the
                    // original URI plus "/42".
                    return Uri.withAppendedPath(uri, insertedId != null ? insertedId : String.valueOf(rowId));
                }
            } catch (Exception e) {
                // Any failure in the probe or the insert is logged, and the method falls through
                // to return null.
                Log.e("MUSIC", "insert: ", e);
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // DatabaseManager is initialized with a helper from DatabaseFactory before getInstance is
        // used.
        DatabaseManager.initializeInstance(DatabaseFactory.create(getContext()));
        this.database = DatabaseManager.getInstance().acquireDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every query returns null; this provider serves no reads.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (this.database.isOpen()) {
            // Like delete, update ignores the URI's path and uses the fixed table.
            return this.database.update(getTableName(uri), contentValues, selection, selectionArgs);
        }
        return 0;
    }

    private String getTableName(Uri uri) {
        // The uri argument is never read, so every URI maps to this one table.
        return "DownloadMusic";
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
