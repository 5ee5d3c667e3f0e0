/*
 * Declares what a presenter may ask of the PIP list view: show loading, append a page of items,
 * reset, return a chosen PIPRes, and the RemoteCallback progress events.
 */
package org.ixvoro.videoeffect.remotetask;

import android.content.Context;

import java.util.List;

import org.ixvoro.base.BaseView;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeffect.widget.RemoteCallback;

/**
 * 视图接口
 */
public interface PipRemoteView<T> extends BaseView<T>, RemoteCallback {

    void showLoading();

    void appendItems(List<PIPRes> items, int offset, int count, boolean finish);

    Context getContext();

    void reset();

    void returnResult(PIPRes pipRes);
}
