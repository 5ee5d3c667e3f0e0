/*
 * Keeps one shared loader for a query, made by init; getInstance gives null before init and after
 * release. Each load hands the current callback to a fresh LegacyMediaLoader, which serves a
 * result from MediaCache or reads the store.
 */
package org.ixvoro.mutimediaselector.pick.e;

import android.content.Context;

/**
 * The shared loader: init sets it up for a query, getInstance returns it until release.
 */
public class MediaLoader {

    private static MediaLoader instance;

    private final Context context;
    private final MediaQuery query;
    private MediaLoadCallback callback;

    private MediaLoader(Context context, MediaQuery query) {
        // Keeps the application context, so the static instance holds no activity.
        this.context = context.getApplicationContext();
        this.query = query;
    }

    public static synchronized void init(Context context, MediaQuery query) {
        instance = new MediaLoader(context, query);
    }

    public static synchronized MediaLoader getInstance() {
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void setCallback(MediaLoadCallback callback) {
        this.callback = callback;
    }

    public void load() {
        // The callback is taken at this call, so a later setCallback does not reach a load already
        // started.
        LegacyMediaLoader loader = new LegacyMediaLoader(context, query);
        loader.setCallback(callback);
        loader.load();
    }
}
