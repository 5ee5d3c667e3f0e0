/*
 * Checks DatabaseManager's singleton and its reference counting. getInstance throws
 * IllegalStateException before initializeInstance, and any later initialization keeps the first
 * helper. acquireDatabase opens through the helper only once and returns the same database to
 * every holder, until the same number of release calls closes it. CountingHelper uses an in-memory
 * database and counts getWritableDatabase calls. The @Before method clears the static fields
 * "instance" and "helper" by reflection, so each test starts uninitialized.
 */
package com.weldelix.musiclibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /** In-memory helper that counts how often the database is opened. */
    static class CountingHelper extends SQLiteOpenHelper {
        int opens;

        CountingHelper() {
            // A null name gives SQLiteOpenHelper an in-memory database, a null factory gives the
            // default cursors, and the schema version is 1.
            super(RuntimeEnvironment.getApplication(), null, null, 1);
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // opens counts every call here, which is how the tests see whether the manager opened
            // the database again.
            opens++;
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Before
    public void resetSingleton() throws Exception {
        for (String name : new String[]{"instance", "helper"}) {
            Field f = DatabaseManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void mustBeInitializedAndTheFirstHelperWins() {
        try {
            DatabaseManager.getInstance();
            fail("expected IllegalStateException");
        } catch (IllegalStateException expected) {
        }
        CountingHelper first = new CountingHelper();
        CountingHelper second = new CountingHelper();
        DatabaseManager.initializeInstance(first);
        DatabaseManager manager = DatabaseManager.getInstance();
        DatabaseManager.initializeInstance(second);
        assertSame(manager, DatabaseManager.getInstance());

        manager.acquireDatabase();
        // first was opened once and second never, which shows the second helper was ignored.
        assertEquals(1, first.opens);
        assertEquals(0, second.opens);
    }

    @Test
    public void opensOnFirstAcquireAndClosesWhenTheLastHolderReleases() {
        CountingHelper helper = new CountingHelper();
        DatabaseManager.initializeInstance(helper);
        DatabaseManager manager = DatabaseManager.getInstance();

        SQLiteDatabase db = manager.acquireDatabase();
        assertSame(db, manager.acquireDatabase());
        assertEquals(1, helper.opens);

        manager.release();
        // Two acquires need two releases, so after the first release the database stays open.
        assertTrue(db.isOpen());
        manager.release();
        assertFalse(db.isOpen());

        manager.acquireDatabase();
        // After the close, the next acquire opens through the helper again, which makes the count
        // 2.
        assertEquals(2, helper.opens);
    }
}
