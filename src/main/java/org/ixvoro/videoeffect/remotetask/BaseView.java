package org.ixvoro.videoeffect.remotetask;

import android.content.Context;

import java.util.List;

import org.ixvoro.videoeffect.pip.PIPRes;

/**
 * A screen driven by a BasePresenter: it is told about the list, the chosen item and the download
 * of an item.
 */
public interface BaseView<T> extends org.ixvoro.base.BaseView<T> {
    Context getContext();

    void reset();

    /** A download of url starts. */
    void onRequest(String url);

    /** The item at index is downloaded. */
    void onDownloadFinished(int index);

    /** Download progress, 0..200. */
    void onDownloadProgress(int progress);

    /** count items of list from currentPosition; finished when no more follow. */
    void onResourcesLoaded(List<PIPRes> list, int currentPosition, int count, boolean finished);

    void onItemSelected(PIPRes res);
}
