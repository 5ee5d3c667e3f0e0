/*
 * Checks UriPathResolver.getPath against three kinds of uri: file uris, media store content uris
 * and other schemes. For content uris, FakeMediaProvider is registered under the media store
 * authority and answers one audio id with a path. Any other id gets an empty cursor. A file uri
 * gives its percent-decoded path, a media store uri gives its data column or null when there is no
 * row, and other schemes give null.
 */
package org.ixvoro.sys.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriPathResolverTest {

    /** Media provider with one audio row, id 5. */
    public static class FakeMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // The cursor's columns are whatever projection was asked for. The row has one value,
            // so it fits a single-column query.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only id 5 gets a row; every other id gets an empty cursor.
            if ("5".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"/storage/emulated/0/Music/song.mp3"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void fileUriGivesItsPath() {
        Context context = RuntimeEnvironment.getApplication();
        // %20 is decoded to a space in the returned path.
        assertEquals("/sdcard/Music/a b.mp3",
                new UriPathResolver(context).getPath(Uri.parse("file:///sdcard/Music/a%20b.mp3")));
    }

    @Test
    public void mediaStoreUriGivesTheDataColumnOrNull() {
        Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY);
        UriPathResolver resolver = new UriPathResolver(RuntimeEnvironment.getApplication());
        assertEquals("/storage/emulated/0/Music/song.mp3",
                resolver.getPath(Uri.parse("content://media/external/audio/media/5")));
        // no row
        assertNull(resolver.getPath(Uri.parse("content://media/external/audio/media/6")));
        // other schemes have no path
        assertNull(resolver.getPath(Uri.parse("http://example.com/a.mp3")));
    }
}
