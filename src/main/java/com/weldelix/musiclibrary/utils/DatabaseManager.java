/*
 * Shares one writable SQLiteDatabase among callers by reference count: the first acquire opens it
 * through the helper, and the release that brings the count back to zero closes it. The manager is
 * a process-wide singleton; initializeInstance must run before getInstance, and only the first
 * helper given is kept.
 */
package com.weldelix.musiclibrary.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    /**
     * Each acquireDatabase must be matched by exactly one release for the close to happen.
     */
    private AtomicInteger refCount = new AtomicInteger();

    private SQLiteDatabase database;

    public static synchronized DatabaseManager getInstance() {
        if (null == instance) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public static synchronized void initializeInstance(SQLiteOpenHelper h) {
        if (null == instance) {
            instance = new DatabaseManager();
            helper = h;
        }
    }

    public synchronized void release() {
        // Only the caller that brings the count to zero closes the database.
        if (refCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    public synchronized SQLiteDatabase acquireDatabase() {
        // Only the first acquirer opens the database; later callers get the same instance.
        if (refCount.incrementAndGet() == 1) {
            database = helper.getWritableDatabase();
        }
        return database;
    }
}
