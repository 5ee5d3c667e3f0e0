/*
 * Presenter contract for the resource list, through which the view forwards deletes, drag moves
 * and stop events.
 */
package org.ixvoro.videoeffect.remotetask.list;

import org.ixvoro.base.ValueHolder;

public abstract class RemoteTaskPresenter extends ValueHolder<RemoteTaskView> {
    public abstract void deleteItem(int deleteIndex);

    public abstract void stopView();
    public abstract void moveItem(int startPosition, int endPosition);
}
