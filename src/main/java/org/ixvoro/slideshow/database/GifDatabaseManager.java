package org.ixvoro.slideshow.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shares the GIF database among its callers. The first openDatabase opens it and the closeDatabase
 * that brings the count back to zero closes it, so every open needs one close.
 */
public class GifDatabaseManager {

    private static GifDatabaseManager instance;
    private static SQLiteOpenHelper helper;

    private final AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    /**
     * The first helper is kept; later calls change nothing.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper h) {
        if (instance == null) {
            instance = new GifDatabaseManager();
            helper = h;
        }
    }

    public static synchronized GifDatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(GifDatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
