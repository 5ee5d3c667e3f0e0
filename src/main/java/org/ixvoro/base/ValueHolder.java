/*
 * Holds one value, either strongly or through a weak reference the garbage collector may clear,
 * and leaves to subclasses what release means.
 */
package org.ixvoro.base;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ValueHolder<V> {
    private V value;

    private Reference<V> ref;


    public void setValue(V v, boolean weak) {
        if (weak) {
            ref = new WeakReference<V>(v);
        } else {
            this.value = v;
        }
    }

    public void clear() {
        if (hasValue()) {
            if (ref != null) {
                ref.clear();
            }
            ref = null;
            value = null;
        }
    }

    public boolean hasValue() {
        return value != null || (ref != null && ref.get() != null);
    }

    public V getValue() {
        if (hasValue()) {
            // The strong field is checked first, so a value stored strongly earlier still wins
            // after a later weak store.
            return value != null ? value : ref.get();
        }
        return null;
    }

    public abstract void release();
}
