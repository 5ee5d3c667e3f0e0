package org.norratec.onlinemusiclibrary.music.config;

/**
 * Settings shared with the app: basePath is the app's hidden folder on storage, set at start-up.
 */
public class Prefs {
    public static String basePath;
}
