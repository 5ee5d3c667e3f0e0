/*
 * A horizontal bar of picture-in-picture items backed by PIPResAdapter, with a store icon beside
 * the list; it is the view half of a PIPPresenter pair. Loading is delegated to a lazily created
 * RemoteTask, which also receives progress and error reports. A startLoad that arrives before the
 * task exists or is showing is queued and replayed in attach, before the parent is handed to the
 * presenter. Item taps arrive through RecyclerTouchListener; they notify the caller and then move
 * the adapter's selection.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import beauty.musicvideo.videoeditor.videoshow.R;

import com.bumptech.glide.Glide;

import java.util.LinkedList;
import java.util.List;

import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeffect.remotetask.RemoteTask;

public class PIPBar extends LinearLayout implements PIPView {
  private PIPResAdapter adapter;
  private RecyclerView recyclerView;
  private ImageView storeImage;
  private RemoteTask remoteTask;
  /**
   * Actions deferred until attach; they run in the order they were queued.
   */
  private LinkedList<Runnable> pendingActions = new LinkedList<>();
  private String storeImageUrl = "file:///android_asset/pip/materials_store.png";
  private PIPPresenter presenter;

  public PIPBar(Context context) {
    this(context, null);
  }

  public PIPBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PIPBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    View.inflate(getContext(), R.layout.pip_bar, this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_pip);
    storeImage = (ImageView) findViewById(R.id.item_store);
    // Orientation 0 is LinearLayoutManager.HORIZONTAL, and the items are not reversed.
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
    adapter = new PIPResAdapter(null);
    Glide.with(this).asDrawable().load(storeImageUrl).thumbnail(1f).into(storeImage);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void setPresenter(PIPPresenter presenter) {
    this.presenter = presenter;
    // Hands this view to the presenter through ValueHolder.setValue. attach and detach use the
    // presenter without a null check, so setPresenter must come first.
    this.presenter.setValue(this, false);
  }

  private void queueAction(Runnable action) {
    pendingActions.add(action);
  }

  @Override
  public void showItems(List<PIPRes> list) {
    adapter.addItems(list);
  }

  @Override
  public void startLoad() {
    if (remoteTask == null || !remoteTask.isShowing()) {
      // run later, when the bar is attached
      queueAction(new Runnable() {
        @Override
        public void run() {
          remoteTask.startLoad();
        }
      });
      return;
    }
    remoteTask.startLoad();
  }

  @Override
  public void fetchData(String fileName) {
    if (remoteTask == null) {
      remoteTask = new RemoteTask(this);
    }
    remoteTask.fetchData("");
  }

  @Override
  public void attach(ViewGroup group) {
    // Queued actions are drained before the presenter attaches, so a load requested early starts
    // now.
    while (!pendingActions.isEmpty()) {
      pendingActions.removeFirst().run();
    }
    presenter.attachView(group);
  }

  @Override
  public void detach() {
    presenter.detachView();
  }

  @Override
  public void onProgress(int progress) {
    if (remoteTask != null) {
      remoteTask.onProgress(progress);
    }
  }

  @Override
  public void onError(int err) {
    if (remoteTask != null) {
      remoteTask.onError(err);
    }
  }

  @Override
  public void release() {
    // After this the adapter's item list is gone, so the bar cannot show items again.
    adapter.release();
    if (presenter != null) {
      presenter.clear();
    }
    presenter = null;
  }

  @Override
  public void reset() {
    adapter.clear();
  }

  @Override
  public void setOnItemClickListener(final EffectItemListener listener) {
    // Each call adds another touch listener instead of replacing the previous one. Only the single
    // tap is forwarded; other gestures fall to the no-op base.
    recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), new EffectItemListener.NoOpEffectItemListener() {
      @Override
      public void onSingleTap(RecyclerView.ViewHolder view, int position) {
        if (listener != null) {
          listener.onSingleTap(view, position);
        }
        if (adapter != null) {
          // Selection moves after the caller is told. Taps on the add-media slot or on
          // out-of-range positions leave it unchanged.
          adapter.selectItem(view, position);
        }
      }
    }));
  }

  @Override
  public void setOnStoreClickListener(OnClickListener listener) {
    // A null listener is ignored, so an existing store click handler cannot be cleared here.
    if (storeImage != null && listener != null) {
      storeImage.setOnClickListener(listener);
    }
  }

  @Override
  public void setSelected(int position) {
    adapter.selectItem(null, position);
  }
}
