package com.weldelix.musiclibrary.utils;

/**
 * Name of the local file that a download url or an asset path is saved under: its last path
 * segment, without query or fragment. "http://host/files/a%20b.mp3?x=1" gives "a%20b.mp3".
 */
public class FileNames {
    public static String fileNameFor(String url) {
        String name = url;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        name = name.substring(0, end);
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
