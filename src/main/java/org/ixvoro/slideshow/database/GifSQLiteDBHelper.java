/*
 * Creates and opens the GIF database: a table of sticker entries with several UNIQUE columns, and
 * a history table of picked file paths. One helper is shared per process through getInstance. Any
 * version change drops and rebuilds the entry table, while the history table is kept.
 */
package org.ixvoro.slideshow.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.ixvoro.useless.ISlideShowDatabase;

public class GifSQLiteDBHelper extends SQLiteOpenHelper implements ISlideShowDatabase {
    /**
     * The sticker list fragment passes this URI to its loader as the change signal for the entry
     * table.
     */
    public static final Uri SYNC_ONLINE_GIF_SIGNAL_URI =
            Uri.parse("content://org.aurona.slideshow.gif.online/SYNC_SIGNAL");

    public static final String GIF_ONLINE_TABLE = "Gif_ResourceInfo";
    public static final String GIF_HISTORY_TABLE = "Gif_HistoryInfo";
    private static final String GIF_DB_NAME = "GifDatabase.db";
    private static final int DATABASE_VERSION = 4;
    private static volatile GifSQLiteDBHelper instance;

    public GifSQLiteDBHelper(Context context) {
        super(context, GIF_DB_NAME, null, DATABASE_VERSION);
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built helper,
     * and the locked check stops two threads from each creating one.
     */
    public static GifSQLiteDBHelper getInstance(Context mContext) {
        if (instance == null) {
            synchronized (GifSQLiteDBHelper.class) {
                if (instance == null) {
                    // The application context is kept, so the shared helper does not hold on to
                    // the Activity that first asked for it.
                    instance = new GifSQLiteDBHelper(mContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Doubles each single quote, so it's becomes it''s; a null keyWord throws
     * NullPointerException.
     */
    public static String sqliteEscape(String keyWord){
        keyWord = keyWord.replace("'", "''");
        return keyWord;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the autoincrement key, while _id holds the asset's own id. UNIQUE on _data, url,
        // icon_url and _uuid makes a repeated value fail its insert.
        String CREATE_ONLINE_GIF_TABLE = "CREATE TABLE IF NOT EXISTS "
                + GIF_ONLINE_TABLE + " ("
                // 主键, 自动增加
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_id INTEGER, "
                + "title TEXT NOT NULL, "
                + "_data TEXT UNIQUE, "
                + "url TEXT UNIQUE, "
                + "icon_url TEXT UNIQUE, "
                + "_group TEXT, "
                + "group_sort INTEGER, "
                + "add_time INTEGER DEFAULT 0, "
                + "valid INTEGER DEFAULT 1, "
                + "download_state INTEGER DEFAULT 2, "
                + "file_type INTEGER DEFAULT 1, "
                + "_uuid TEXT UNIQUE ,"
                + "image_url TEXT"
                + ")";
        db.execSQL(CREATE_ONLINE_GIF_TABLE);

        String CREATE_GIF_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
                + GIF_HISTORY_TABLE + " ("
                // 主键, 自动增加
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_data TEXT UNIQUE"
                + ") ";
        db.execSQL(CREATE_GIF_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, for example 3 to 4, drops every entry row, which leaves the table
        // empty so the next local seeding fills it again. History is not dropped, and CREATE IF
        // NOT EXISTS leaves it in place.
        db.execSQL("DROP TABLE IF EXISTS " + GIF_ONLINE_TABLE);
        onCreate(db);
    }

    @Override
    public void issda() {}

    @Override
    public void issdb() {}

    @Override
    public void issdc() {}
}
