package com.weldelix.musiclibrary.utils;

/**
 * Addresses of the material servers. The system property "materials.host" (for example
 * "http://127.0.0.1:8080") takes the place of the scheme and host of every address built or passed
 * here; unset, the built-in hosts stand.
 */
public class ApiUrls {
    public static final String HOST_PROPERTY = "materials.host";

    private static final String MATERIAL_BASE = "https://s1.materials.example/public/material";
    private static final String LIBRARY_BASE = "https://s1.materials.example/Material_library/public/";

    /**
     * A path such as "/audio/getAudioNewList" under the material API.
     */
    public static String buildUrl(String path) {
        return withHost(MATERIAL_BASE + path);
    }

    /**
     * A path such as "V1/SlideShow/getGroupPips?statue=2" under the material library API.
     */
    public static String build(String path) {
        return withHost(LIBRARY_BASE + path);
    }

    /**
     * Keeps the path and query of url and puts the host from "materials.host" before them.
     */
    public static String withHost(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.length() == 0 || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', scheme + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + rest;
    }
}
