package org.ixvoro.mutimediaselector.pick.d;

import org.ixvoro.mutimediaselector.pick.e.BucketSource;

/**
 * Keeps the last loaded media, so loading the same type again does not read the store again.
 * The picker releases it when it switches type and when it closes.
 */
public class MediaCache {

    private static MediaCache instance;

    private BucketSource source;

    public static synchronized MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    public synchronized BucketSource get() {
        return source;
    }

    public synchronized void put(BucketSource source) {
        this.source = source;
    }

    public synchronized void clear() {
        source = null;
    }

    /** Drops the kept media and the shared instance. */
    public void release() {
        clear();
        synchronized (MediaCache.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
