/*
 * Presents the picture-in-picture frame list. It loads frames through a threaded loader that
 * combines a local and an online source, keeps them in one ordered list and hands them to the
 * attached view. A tap either selects a frame at once or starts its download. Loader results
 * arrive in onPipsLoaded, which counts batches, applies the stored order to the second batch and
 * re-applies any pending name. Downloads work on pendingIndex, which the download callbacks
 * restore before delegating to onDownloadSuccess, onDownloadError and onDownloadFinished; the last
 * of these makes that frame the selection that detachView reports. The store button and the entry
 * one past the list both open the remote task screen. refresh starts a load, and release destroys
 * and drops the loader.
 */
package org.ixvoro.videoeffect.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvoro.pip.LocalPipLoader;
import org.ixvoro.pip.NativeViewManager;
import org.ixvoro.pip.OnlinePipLoader;
import org.ixvoro.pip.PipLoader;
import org.ixvoro.pip.ThreadedPipLoader;
import org.ixvoro.sys.onlinestore.download.ResDownloader;
import org.ixvoro.sys.onlinestore.model.StoreItem;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeffect.remotetask.PIPRemoteTaskActivity;

public class PIPPresenter2 extends PIPPresenter implements PipLoader.PipLoadCallback, ResDownloader.OnDownloadListener {
    /**
     * Frames in display order; selectedIndex and pendingIndex index into this list, and tap
     * positions are used directly as indices into it.
     */
    private final List<PIPRes> items;
    private NativeViewManager repository;
    private PIPSelectListener listener;
    /**
     * Index of the frame last selected or last finished downloading; -1 means none, and each
     * reader checks it against items.size() first.
     */
    private int selectedIndex = -1;
    private PipLoader loader;
    /**
     * Index of the frame whose download is running or was last handled; the download callbacks
     * read it.
     */
    private int pendingIndex = 0;
    /**
     * Number of onPipsLoaded callbacks since the last refresh; the stored order is applied only
     * when it reaches 2.
     */
    private int loadCount = 0;
    /**
     * Name last passed to setStoreUrl, re-applied after the second load callback so that a
     * selection requested before the frames arrived still takes effect.
     */
    private String pendingName = null;
    private Context context = null;

    public PIPPresenter2(Context context) {
        this.context = context;
        items = new ArrayList<>();
        // The local and online loaders sit behind one threaded loader; refresh asks it for frames
        // with this presenter as the callback.
        loader = new ThreadedPipLoader(LocalPipLoader.getInstance(context),
                OnlinePipLoader.getInstance2(context));

        new PIPBar(context).setPresenter(this);
        repository = NativeViewManager.SingletonHolder.getInstance();
    }

    /**
     * Downloads the frame at pendingIndex only when a view is attached and the network is
     * available; otherwise it returns without effect.
     */
    private void downloadPending() {
        if (!hasValue())
            return;

        if (com.weldelix.musiclibrary.utils.HttpUtils.isNetworkAvailable(getValue().getContext())) {
            getValue().fetchData("");

            // The index is captured because another tap can change pendingIndex before this
            // download reports back; each callback restores it, so the presenter's handlers act on
            // the frame that was actually downloaded.
            final int index = pendingIndex;
            items.get(index).download(getValue().getContext(), new ResDownloader.OnDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    pendingIndex = index;
                    PIPPresenter2.this.onDownloadSuccess();
                }

                @Override
                public void onDownloadError(Integer... errorCode) {
                    pendingIndex = index;
                    PIPPresenter2.this.onDownloadError(errorCode);
                }

                @Override
                public void onDownloadFinished(Object o) {
                    pendingIndex = index;
                    PIPPresenter2.this.onDownloadFinished(o);
                }
            });
        }
    }

    // Reorders the items by the saved name order, or saves the current order when none is stored.
    private void sortPips(Context context, List<PIPRes> pipResItems) {
        if (context == null)
            return;
        Log.d("PIPPresenter", "sortPIP");
        String sortOrder = LocalPipLoader.getSortOrder(context);
        // The stored order has a separator before and after the names, as in ";b;a;"; a value of
        // length 2 or less counts as no stored order.
        if (sortOrder != null && sortOrder.length() > 2) {
            if (pipResItems != null && pipResItems.size() > 0) {
                // Example: stored ";b;a;" with items [a, b, c] trims to "b;a", giving names [b,
                // a]; at i=0 it finds b at j=1 and swaps to [b, a, c]; at i=1, a is already at 1,
                // so nothing moves.
                sortOrder = sortOrder.substring(1, sortOrder.length() - 1);
                // A single stored name has no separator left after trimming, so the list stays as
                // loaded.
                if (sortOrder.contains(";")) {
                    String[] items = sortOrder.split(";");
                    for (int i = 0; i < items.length; i++) {
                        // Stored names past the list length are ignored, and frames not named in
                        // the order fill the slots the swaps leave.
                        if (i >= pipResItems.size())
                            break;
                        for (int j = 0; j < pipResItems.size(); j++) {
                            if (pipResItems.get(j).getName().equals(items[i]) && j != i) {
                                Collections.swap(pipResItems, j, i);
                                Log.d("PIPPresenter", "j=" + j + ",i=" + i);
                                break;
                            }
                        }
                    }
                }
            }

        } else {
            // With no usable stored order, the current order is saved in the same ";a;b;c;" form,
            // so a later second-batch load reproduces it.
            if (pipResItems != null && pipResItems.size() != 0) {
                StringBuffer orderString = new StringBuffer();
                for (StoreItem item : pipResItems) {
                    orderString.append(";");
                    orderString.append(item.getName());
                }
                orderString.append(";");
                if (orderString.length() > 2) {
                    LocalPipLoader.saveSortOrder(context, orderString.toString());
                }
            }
        }
    }

    @Override
    public void onDownloadSuccess() {
        // The frame is marked downloaded before the view check, so its state holds even with no
        // view attached.
        items.get(pendingIndex).markDownloaded();
        if (!hasValue())
            return;

        // startLoad is posted through FragmentUtils.runOnUiThread, so the view call runs on the UI
        // thread whichever thread delivers the callback.
        org.ixvoro.base.util.FragmentUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getValue().startLoad();
            }
        });
    }

    @Override
    public void onDownloadError(Integer... errorCode) {
        if (!hasValue())
            return;
        // Only the first error code is passed to the view.
        getValue().onError(errorCode[0]);
    }

    @Override
    public void onDownloadFinished(Object o) {
        // The finished frame becomes the selection whatever the result, so detachView reports it
        // later.
        selectedIndex = pendingIndex;
        // Unpacked: the frame's overlay, mask and rect are read from its config, as the store
        // does.
        if (Boolean.TRUE.equals(o)) {
            PIPRes.loadConfig(items.get(pendingIndex));
        }

        if (!hasValue())
            return;

        getValue().onProgress(pendingIndex);
    }

    @Override
    public void onPipsLoaded(List<PIPRes> pips) {
        // Each batch from the loader raises the count. Only the second batch is sorted, and it is
        // sorted before it is appended; the view is shown each batch on its own.
        loadCount++;

        Log.d("PIPPresenter", "onLoad");
        if (loadCount == 2) {
            sortPips(context, pips);
        }
        items.addAll(pips);

        if (hasValue())
            getValue().showItems(pips);

        // From the second batch on, the pending name is looked up again against the whole list.
        if (loadCount >= 2) {
            if (!TextUtils.isEmpty(pendingName))
                setStoreUrl(pendingName);
        }
    }

    @Override
    public void refresh() {

        if (!hasValue()) {
            return;
        }
        // Counting restarts so that the next two callbacks repeat the sort and the name
        // re-application; the view and the list are cleared before new frames are requested.
        loadCount = 0;
        getValue().reset();
        items.clear();
        loader.loadPips(getValue().getContext(), 5, this);
        repository.init(getValue().getContext());
        bindStoreClick();
    }

    @Override
    public void detachView() {
        if (listener != null && selectedIndex >= 0 && selectedIndex < items.size()) {
            // Reports only a valid prior selection.
            listener.onPIPSelected(items.get(selectedIndex));
        }
    }

    @Override
    public void release() {
        if (!hasValue()) {
            return;
        }

        // The frames and the view are released before the loader is destroyed and set to null.
        items.clear();
        getValue().release();
        loader.destroy();
        loader = null;
    }

    @Override
    public View getStoreView() {
        // The cast needs the attached view to be a View.
        return (View) getValue();
    }


    @Override
    public void attachView(ViewGroup parent) {

        // The native view repository, initialised in refresh, shows its content in the given
        // parent.
        repository.show(parent);

    }

    /**
     * Selects the frame whose name equals url. Example: items [a, b] with url "b" give i=1; an
     * unknown name leaves i at items.size(), the index the tap handler treats as the trailing
     * store entry. The name is kept in pendingName even before the frames are loaded.
     */
    @Override
    public void setStoreUrl(String url) {

        if (!TextUtils.isEmpty(url)) {
            pendingName = url;
            int i = 0;
            for (; i < items.size(); i++) {
                if (TextUtils.equals(items.get(i).getName(), url))
                    break;
            }
            PIPView view = getValue();
            if (view != null)
                view.setSelected(i);
        }

    }

    @Override
    public void setOnPIPSelectedListener(PIPSelectListener listener) {
        // The listener is stored even with no view, but the click handler is installed only when a
        // view is attached.
        this.listener = listener;
        if (!hasValue()) {
            return;
        }
        getValue().setOnItemClickListener(new EffectItemListener.NoOpEffectItemListener() {
            @Override
            public void onSingleTap(RecyclerView.ViewHolder holder, int position) {
                if (!hasValue()) {
                    return;
                }
                // Position items.size() is the entry after the last frame. It opens
                // PIPRemoteTaskActivity with request code 256 and passes the selected frame's name
                // as used_name when the selection is valid.
                if (position == items.size()) {//最后一个
                    Intent intent = new Intent(getValue().getContext(), PIPRemoteTaskActivity.class);
                    if (selectedIndex >= 0 && selectedIndex < items.size()) {
                        String usedName = items.get(selectedIndex).getName();
                        Log.i("result", "onItemClick: " + usedName);
                        intent.putExtra("used_name", usedName);
                    }
                    ((Activity) (getValue().getContext())).startActivityForResult(intent, 256);
                    return;
                }

                // Any other position outside the list is ignored.
                if (position <= -1 || position >= items.size())
                    return;

                // A downloaded frame is selected and reported at once; otherwise it becomes the
                // pending download, and the selection follows in onDownloadFinished.
                if (items.get(position).isDownloaded()) {
                    selectedIndex = position;
                    listener.onPIPSelected(items.get(position));
                } else {
                    pendingIndex = position;
                    downloadPending();
                }
            }
        });
    }

    /**
     * Installs the store button handler, which opens PIPRemoteTaskActivity in the same way as the
     * trailing list entry; the view's context must be an Activity for the cast. refresh calls this
     * on every load.
     */
    public void bindStoreClick() {
        if (!hasValue()) {
            return;
        }

        getValue().setOnStoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getValue().getContext(), PIPRemoteTaskActivity.class);
                if (selectedIndex >= 0 && selectedIndex < items.size()) {
                    String usedName = items.get(selectedIndex).getName();
                    Log.i("result", "onItemClick: " + usedName);
                    intent.putExtra("used_name", usedName);
                }
                ((Activity) (getValue().getContext())).startActivityForResult(intent, 256);
            }
        });
    }
}
