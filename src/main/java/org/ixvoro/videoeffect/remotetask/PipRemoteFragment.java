/*
 * Shows PIP resources in a two-column staggered grid with pull-to-load-more, acting as the view
 * for a PipRemotePresenterBase. The presenter pushes pages through appendItems, taps go back to it
 * through selectItem, and load-more pulls call loadMore. For locked items, fetchData opens a
 * RemoteTask dialog. startLoad calls that arrive before that dialog is showing are queued and
 * replayed when the dialog calls attach. When the dialog closes, detach confirms the selection,
 * and returnResult either opens the video selector or returns the PIPRes to the caller.
 */
package org.ixvoro.videoeffect.remotetask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.ixvoro.pip.LocalPipLoader;
import org.ixvoro.pip.OnlinePipLoader;
import org.ixvoro.pip.ThreadedPipLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.widget.GridSpacingDecoration;
import org.ixvoro.slideshow.widget.ItemListAdapter;
import org.ixvoro.sys.activity.LoadingDialog;
import org.ixvoro.sys.onlinestore.model.StoreItem;
import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.activity.VideoSelectorActivity2;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeffect.widget.AttachableView;
import org.ixvoro.videoeffect.widget.EffectItemListener;
import org.ixvoro.videoeffect.widget.RecyclerTouchListener;

public class PipRemoteFragment extends Fragment implements PipRemoteView<PipRemotePresenterBase>, AttachableView {

    private RecyclerView recyclerView;
    private PipResAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Created by the first fetchData and reused for later downloads.
     */
    private RemoteTask dialogController;
    /**
     * Created in onCreateView, so appendItems relies on the view having been created.
     */
    private RefreshHandler refreshHandler;
    private XRefreshView refreshView;
    private PipRemotePresenterBase presenter;
    /**
     * startLoad calls made before the dialog is showing; attach drains them in arrival order.
     */
    private LinkedList<Runnable> pendingActions = new LinkedList<>();
    private boolean fromHome=false;

    public static PipRemoteFragment newInstance(boolean fromHome) {
        Bundle args = new Bundle();
        args.putBoolean("is_fromhome",fromHome);
        PipRemoteFragment fragment = new PipRemoteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void queueAction(Runnable action) {
        pendingActions.add(action);
    }

    @Override
    public void showLoading() {
        // A dialog already showing is dismissed before it is shown again, so repeated calls reuse
        // one LoadingDialog instead of stacking new ones.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.newInstance("Loading...");
            loadingDialog.setLoadingStyle(LoadingDialog.LOADING_STYLE_CUSTOM);
        }
        loadingDialog.show(getFragmentManager(), "loading");
    }

    @Override
    public void startLoad() {

        if (dialogController != null && dialogController.isShowing()) {
            dialogController.startLoad();
        } else {
            // The queued task runs from attach, which RemoteTask.fetchData calls while building
            // its dialog.
            queueAction(new Runnable() {
                @Override
                public void run() {
                    dialogController.startLoad();
                }
            });
        }
    }

    @Override
    public void fetchData(String url) {

        if (dialogController == null) {
            dialogController = new RemoteTask(this);
            // Coming from home, closing the dialog does not call detach, so the dialog sends no
            // selection result.
            if (fromHome) {
                dialogController.setCallbackEnabled(false);
            }
        }
        dialogController.fetchData(url);
    }

    @Override
    public void appendItems(List<PIPRes> items, int offset, int count, boolean finish) {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // An empty list makes the loaders initialise again, ignores any error from that, and asks
        // the user to check the network; no refresh message is sent.
        int adapterItemCount = items.size();
        if (adapterItemCount == 0) {
            try {
                new ThreadedPipLoader(LocalPipLoader.getInstance(getActivity()),OnlinePipLoader.getInstance2(getActivity())).init(getActivity());
            } catch (Throwable e) {
            }
            ToastUtils.showToastText(getActivity(),"Data Error,Please check your network and try again!", Toast.LENGTH_LONG);
            return;
        }
        // Copies items[offset, offset + count) to the end of the adapter; for example, offset 25
        // and count 10 adds items 25 to 34.
        for (int i = offset; i < offset + count; i++) {
            getAdapter().addItem(items.get(i), getAdapter().getAdapterItemCount());
        }
        // Message 2 marks loading complete when this is the last page; message 1 only ends the
        // current load-more.
        refreshHandler.sendEmptyMessage(finish ? 2 : 1);
    }

    @Override
    public void onProgress(int value) {
        // A null entity makes PipResAdapter rebind that row, so the card shows the item's new
        // unlocked state.
        getAdapter().setItem(value, null);
        if (dialogController != null) {
            dialogController.onProgress(value);
        }
    }

    @Override
    public void attach(ViewGroup container) {

        // Replays queued actions in arrival order before the presenter gets the container.
        while (!pendingActions.isEmpty()) {
            pendingActions.removeFirst().run();
        }
        presenter.attachView(container);
    }

    @Override
    public void detach() {
        // RemoteTask calls this when its confirm button closes the dialog, unless callbacks were
        // disabled.
        presenter.onSelectionConfirmed();
    }

    protected ItemListAdapter<StoreItem, PipResAdapter.PipResHolder> getAdapter() {
        if (adapter == null) {
            adapter = new PipResAdapter();
        }

        return adapter;
    }

    @Override
    public void setPresenter(PipRemotePresenterBase presenterBase) {
        this.presenter = presenterBase;
        // Hands this fragment to the presenter's setValue, which the presenter then reads through
        // hasValue and getValue.
        presenterBase.setValue(this, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.fragment_pip, null);

        // Reads the flag that newInstance stored in the arguments.
        fromHome=getArguments().getBoolean("is_fromhome",false);
        refreshView = root.findViewById(R.id.xrefreshview);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        refreshHandler = new RefreshHandler(refreshView);

        return root;
    }

    @Override
    public void onDestroy() {
        // Removes the loading dialog found by its tag. After that, reset empties the presenter's
        // list and selection.
        super.onDestroy();
        if (loadingDialog != null) {
            FragmentManager fragmentManager = this.getChildFragmentManager();
            Fragment loadingFragment = fragmentManager.findFragmentByTag("loading");
            if (loadingFragment != null) {
                fragmentManager.beginTransaction()
                        .remove(loadingFragment)
                        .commitAllowingStateLoss();
            }
        }

        presenter.reset();
        presenter.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // In PipRemotePresenter, release starts the load: it shows the loading dialog and asks the
        // loader for up to 64 pips, so this happens on every start.
        presenter.release();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView.setPullLoadEnable(true);
        refreshView.setPullRefreshEnable(false);


        // Two vertical columns; each tap is mapped to its adapter position and handed to the
        // presenter.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.smaller_padding)));
        recyclerView.setAdapter(getAdapter());
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), new EffectItemListener.NoOpEffectItemListener() {
            @Override
            public void onSingleTap(RecyclerView.ViewHolder view, int position) {
                presenter.selectItem(position);
            }
        }));

        refreshView.setPinnedTime(1000);
        refreshView.setMoveForHorizontal(true);
        XRefreshViewFooter footer=new XRefreshViewFooter(getContext());
        getAdapter().setCustomLoadMoreView(footer);
        // Pulling past the end asks the presenter for the next page of at most 25 items.
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onLoadMore(boolean isSilence) {
                presenter.loadMore();
            }
        });
    }

    @Override
    public void onError(int value) {
        // The value is a progress level on RemoteTask's 0 to 200 scale, shown halved as a
        // percentage.
        if (dialogController != null) {
            dialogController.onError(value);
        }
    }

    @Override
    public void reset() {
        getAdapter().refreshAll();
    }

    @Override
    public void returnResult(PIPRes pip) {
        if(fromHome){
            // From home, the chosen PIPRes starts the video selector and this activity closes;
            // otherwise it is returned as RESULT_OK data to the activity's caller.
            Intent intent=new Intent(getActivity(), VideoSelectorActivity2.class);
            intent.putExtra("pip",pip);
            startActivity(intent);
            if(!getActivity().isFinishing()) {
                getActivity().finish();
            }
        }else {
            Intent intent = new Intent();
            intent.putExtra("pip", pip);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Ends load-more on the refresh view through messages. The view is held weakly, so it can be
     * collected, after which messages are ignored.
     */
    static class RefreshHandler extends Handler {
        private WeakReference<XRefreshView> refreshViewRef;

        RefreshHandler(XRefreshView refreshView) {
            this.refreshViewRef = new WeakReference<>(refreshView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (refreshViewRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    refreshViewRef.get().stopLoadMore();
                    break;
                case 2:
                    refreshViewRef.get().setLoadComplete(true);
                    break;
            }
        }
    }

}
