/*
 * Keeps the full loaded list of PIPRes, hands it to the view in pages of 25, and tracks the
 * selected item. Selecting an unlocked item returns it at once. A locked item opens the view's
 * progress dialog and starts its download, with this class as the listener. onDownloadSuccess,
 * onDownloadFinished and onDownloadError drive that dialog, and onDownloadFinished reloads the
 * item so its row shows the new state.
 */
package org.ixvoro.videoeffect.remotetask;

import android.content.Context;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.pip.LocalPipLoader;
import org.ixvoro.pip.NativeViewManager;
import org.ixvoro.pip.PipLoader;
import org.ixvoro.base.util.FragmentUtils;
import org.ixvoro.sys.onlinestore.download.ResDownloader;
import org.ixvoro.sys.onlinestore.model.StoreItem;
import org.ixvoro.videoeffect.pip.PIPRes;

public class PipRemotePresenter extends PipRemotePresenterBase
        implements PipLoader.PipLoadCallback, ResDownloader.OnDownloadListener {

    private final PipLoader resourceLoader;
    private final NativeViewManager unlockManager;
    private List<PIPRes> pipResList = new ArrayList<>();
    /**
     * Index of the first item not yet sent to the view; it grows by 25 on each loadMore.
     */
    private int loadedOffset = 0;
    /**
     * -1 means nothing is selected, and reset returns it to -1.
     */
    private int selectedIndex = -1;
    private Context context;

    public PipRemotePresenter(PipLoader loader, PipRemoteView view) {
        this.resourceLoader = loader;
        this.unlockManager = NativeViewManager.SingletonHolder.getInstance();
        view.setPresenter(this);
        context=view.getContext();
    }

    @Override
    public void onDownloadSuccess() {
        // The view is updated only inside a task given to FragmentUtils.runOnUiThread, and only if
        // a view is still held.
        FragmentUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasValue()) {
                    getValue().startLoad();
                }
            }
        });
    }

    @Override
    public void onDownloadError(Integer... value) {
        if(hasValue()) {
            // Only the first value is forwarded, and it becomes the dialog's progress level.
            getValue().onError(value[0]);
        }
    }

    @Override
    public void onDownloadFinished(Object object) {
        try{
            // object carries a Boolean success flag; false leaves everything unchanged.
            boolean ok=(Boolean)object;
            if(ok) {
                int index = selectedIndex;
                if (index < 0) {
                    return;
                }
                // Deletes the selected item's files, resets its state and reloads its config. The
                // view then rebinds that row and moves the dialog on to completion.
                PIPRes itemToDelete = pipResList.get(index);
                itemToDelete.deleteFiles();
                itemToDelete.resetState();
                PIPRes.loadConfig(itemToDelete);
                if (hasValue()) {
                    getValue().onProgress(selectedIndex);
                }
                LocalPipLoader.getSortOrder(context);
            }}catch(IOException e){
            e.printStackTrace();
            // An IOException still moves the dialog to its started state.
            onDownloadSuccess();
        }
    }

    @Override
    public void onPipsLoaded(List<PIPRes> pips) {
        if (!hasValue()) {
            return;
        }

        pipResList.addAll(pips);

        // A list of up to 25 items fits on one page and is sent as the final page; a larger list
        // shows only its first page. For 60 items, successive loadMore calls send items 0 to 24,
        // 25 to 49, then 50 to 59 with finish true.
        if (pipResList.size() <= 25) {
            getValue().appendItems(pips, 0, pips.size(), true);
        } else {
            loadMore();
        }
    }

    @Override
    public void release() {

        if (!hasValue()) {
            return;
        }

        getValue().showLoading();
        // Requests up to 64 pips with this as the callback; the native view manager is initialised
        // only if it is not yet loaded.
        resourceLoader.loadPips(getValue().getContext(), 64, this);

        if (!unlockManager.isLoaded()) {
            unlockManager.init(getValue().getContext());
        }
    }

    @Override
    public void onSelectionConfirmed() {
        if(hasValue()) {
            getValue().returnResult(pipResList.get(selectedIndex));
        }
    }

    @Override
    public void selectItem(int location) {
        // Negative positions are ignored, and onItemClicked checks the index against the list
        // again.
        if (location < 0) {
            return;
        }
        this.selectedIndex = location;

        onItemClicked();
    }

    @Override
    public void attachView(ViewGroup container) {

    }

    @Override
    public void loadMore() {

        if (!hasValue()) {
            return;
        }
        // The count is capped at what remains, and finish is true once no more than 25 items
        // remain from loadedOffset.
        getValue().appendItems(pipResList, loadedOffset,
                Math.min(pipResList.size() - loadedOffset, 25), pipResList.size() - loadedOffset <= 25);
        loadedOffset += 25;
    }

    @Override
    public void reset() {
        selectedIndex = -1;
        loadedOffset = 0;
        pipResList.clear();
        if (hasValue()) {
            getValue().reset();
        }
    }

    public void onItemClicked() {
        if (!hasValue()) {
            return;
        }

        StoreItem resource=null;
        if(selectedIndex>-1&&selectedIndex<pipResList.size()) {
            resource = pipResList.get(selectedIndex);
        }
        if (resource == null) {
            return;
        }

        if (resource.isUnlocked()) {
            onSelectionConfirmed();
        } else {
            getValue().fetchData(resource.getUrl());
            resource.download(getValue().getContext(), this);
        }
    }

}
