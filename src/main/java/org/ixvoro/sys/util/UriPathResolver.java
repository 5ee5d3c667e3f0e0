/*
 * Turns a Uri into a file path. A file Uri gives its own path, and any scheme other than content
 * gives null. A document Uri is handled by its authority (external storage, downloads or media),
 * and each document id form is mapped either to a path or to a content Uri that queryDataColumn
 * reads. Other content Uris are read directly for their _data column.
 */
package org.ixvoro.sys.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves a file or content Uri to a file system path. getPath returns null when no path can be
 * found; callers then fall back to the Uri string.
 */
public class UriPathResolver {

    private final Context context;

    public UriPathResolver(Context context) {
        this.context = context;
    }

    public String getPath(Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(uri);
        }
        return queryDataColumn(uri, null, null);
    }

    /** Document ids look like "primary:DCIM/a.jpg", "raw:/storage/..", "123" or "image:123". */
    private String getDocumentPath(Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // The limit of 2 keeps later colons in the path; e.g. "primary:DCIM/a.jpg" gives
            // "DCIM/a.jpg" under the external storage directory. Only the primary volume is
            // resolved.
            String[] split = docId.split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if ("com.android.providers.downloads.documents".equals(authority)) {
            // A "raw:" id already holds the path, and substring(4) drops the prefix.
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                // A numeric id such as "123" is read as a row of the public downloads. A
                // non-numeric id makes parseLong throw, which gives null.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return queryDataColumn(contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("com.android.providers.media.documents".equals(authority)) {
            String[] split = docId.split(":", 2);
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            // An id like "image:123" picks the images table and queries the row whose _ID is 123.
            return queryDataColumn(contentUri, MediaStore.MediaColumns._ID + "=?",
                    new String[]{split.length > 1 ? split[1] : ""});
        }
        return null;
    }

    /** The _data column of the first row, or null when there is none or the query fails. */
    private String queryDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider returns no _data column, and the
                // catch turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
