package org.ixvoro.sys.video.service;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the video store while a picker is on screen: on a change, the live VideoLoaderManager
 * loads again and hands the new folders to its callback. It watches through the context the
 * loader manager was set up with.
 */
public class VideoMediaObserver {

    private static Context context;
    private static ContentObserver observer;
    private static boolean observing = false;

    public static synchronized void startObserving() {
        observing = true;
        register();
    }

    public static synchronized void stopObserving() {
        observing = false;
        if (observer != null && context != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        observer = null;
    }

    static synchronized void attach(Context appContext) {
        if (context != appContext && observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        context = appContext;
        if (observing) {
            register();
        }
    }

    private static void register() {
        if (context == null || observer != null) {
            return;
        }
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                VideoLoaderManager manager = VideoLoaderManager.getInstance();
                if (manager != null) {
                    manager.start();
                }
            }
        };
        context.getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
    }
}
