package com.weldelix.musiclibrary.utils;

import android.net.Uri;

/**
 * Uris of MusicContentProvider. Rows are inserted and changes announced under CONTENT_URI; loaders
 * that watch DOWNLOAD_URI, its parent, are told of those changes too.
 */
public class DownloadUris {
    public static final Uri DOWNLOAD_URI = Uri.parse("content://com.weldelix.musiclibrary.online");
    public static final Uri CONTENT_URI = Uri.withAppendedPath(DOWNLOAD_URI, "SYNC_SIGNAL");
}
