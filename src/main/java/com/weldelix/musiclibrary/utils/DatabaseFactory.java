package com.weldelix.musiclibrary.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Makes the helper of the music library database. DownloadMusic holds the bundled and online
 * tracks: _id is the server's id (0 for the bundled track), _data the remote url until the track is
 * downloaded and then the local path, download_state 0 local, 1 downloadable, 2 downloading. Rows
 * inserted without a state are online tracks, so the state defaults to 1. HistoryMusic holds one row
 * per picked path; a repeated pick replaces the row and so gets the newest id.
 */
public class DatabaseFactory {

    private static final String DATABASE_NAME = "MusicLibrary.db";
    private static final int DATABASE_VERSION = 1;

    public static SQLiteOpenHelper create(Context context) {
        return new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE DownloadMusic ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_id INTEGER UNIQUE, "
                        + "title TEXT, "
                        + "album TEXT, "
                        + "artist TEXT, "
                        + "_data TEXT, "
                        + "duration INTEGER, "
                        + "download_state INTEGER DEFAULT 1, "
                        + "is_music INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE HistoryMusic ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_data TEXT UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
