package org.ixvoro.mutimediaselector.pick.e;

/**
 * Gets the result of a load on the main thread; null when nothing was found.
 */
public interface MediaLoadCallback {
    void onLoaded(BucketSource source);
}
