/*
 * Holds one process-wide loader built by init, which keeps the application context rather than the
 * caller's. getInstance returns null before init and after release, and a second init replaces the
 * instance. Each execute builds a fresh LegacyMediaLoader with the stored callback, so reads can
 * overlap.
 */
package org.norratec.photoselectorforvideo.pick.loader;

import android.content.Context;

/**
 * The shared image loader: init sets it up, getInstance returns it until release.
 */
public class MediaLoader {

    private static MediaLoader instance;

    private final Context context;
    private final MediaSourceProvider provider;
    private FolderLoadCallback callback;

    private MediaLoader(Context context, MediaSourceProvider provider) {
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    public static synchronized void init(Context context, MediaSourceProvider provider) {
        instance = new MediaLoader(context, provider);
    }

    public static synchronized MediaLoader getInstance() {
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void load(FolderLoadCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        LegacyMediaLoader loader = new LegacyMediaLoader(context, provider);
        loader.load(callback);
        loader.execute();
    }
}
