package org.ixvoro.videoeditor.activity;

import java.lang.ref.SoftReference;

/**
 * Holds a value through a SoftReference. get returns null once the collector clears it.
 */
public class SoftHolder<T> {
    SoftReference<T> referent;

    public SoftHolder(T referent) {
        super();
        this.referent = new SoftReference<T>(referent);
    }

    public T get() {
        return referent == null ? null : referent.get();
    }
}
