package org.ixvoro.videoeffect.remotetask;

import org.ixvoro.base.ValueHolder;

/**
 * Holds the screen it drives.
 */
public abstract class BasePresenter extends ValueHolder<BaseView> {

    /** Keeps view, weakly when weak is true. */
    public void bindView(BaseView view, boolean weak) {
        setValue(view, weak);
    }
}
