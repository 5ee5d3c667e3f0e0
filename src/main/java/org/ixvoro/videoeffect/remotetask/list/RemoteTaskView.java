/*
 * Callbacks the presenter uses to drive the list screen. getContext() must return an Activity,
 * because PipResPresenter casts it.
 */
package org.ixvoro.videoeffect.remotetask.list;

import android.content.Context;

import java.util.List;

import org.ixvoro.base.BaseView;
import org.ixvoro.videoeffect.pip.PIPRes;

public interface RemoteTaskView extends BaseView<RemoteTaskPresenter> {
    void showLoading();

    void onItemRemoved(int deleteIndex);

    void showItems(List<PIPRes> items);

    Context getContext();

    void reset();

    void setSelected(int i);
}
