/*
 * Declares the presenter operations that a PIP list view drives, with the view itself held through
 * ValueHolder.
 */
package org.ixvoro.videoeffect.remotetask;

import android.view.ViewGroup;

import org.ixvoro.base.ValueHolder;

/**
 * 远程控制器
 */

public abstract class PipRemotePresenterBase extends ValueHolder<PipRemoteView> {

    public abstract void attachView(ViewGroup container);

    public abstract void onSelectionConfirmed();

    public abstract void loadMore();

    public abstract void selectItem(int position);

    public abstract void reset();

}
