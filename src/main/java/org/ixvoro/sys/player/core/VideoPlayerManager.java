package org.ixvoro.sys.player.core;

/**
 * The one manager of the app's shared video player. A screen releases it when it closes or before
 * another screen decodes video; the next getInstance starts a new one.
 */
public class VideoPlayerManager {
    private static VideoPlayerManager instance;

    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    /** Drops the shared instance, if this is it. */
    public void release() {
        synchronized (VideoPlayerManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
