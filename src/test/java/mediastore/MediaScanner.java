package mediastore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media scanner for tests: as the device's, a scanned file gets its row in the media
 * store (the stand-in, registered with MediaFolder.register) and the callback hears its content
 * URI on the scanner's own thread (null for a file that is not media or does not exist).
 * {@code @Config(shadows = MediaScanner.class)}.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        new Thread(() -> {
            for (String path : paths) {
                Uri uri = scan(resolver, new File(path));
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }).start();
    }

    private static synchronized Uri scan(ContentResolver resolver, File file) {
        ContentValues row = file.isFile() ? MediaStoreProvider.describe(file) : null;
        if (row == null) return null;
        Uri uri = find(resolver, file, row);
        if (uri != null) {
            resolver.update(table(row), row, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            return uri;
        }
        return resolver.insert(table(row), row);
    }

    /** The content URI under which the media store lists a file (row: its MediaStoreProvider.describe), or null. */
    public static Uri find(ContentResolver resolver, File file, ContentValues row) {
        Uri table = table(row);
        try (Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            return cursor != null && cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        }
    }

    private static Uri table(ContentValues row) {
        int type = row.getAsInteger(MediaStore.Files.FileColumns.MEDIA_TYPE);
        return type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
