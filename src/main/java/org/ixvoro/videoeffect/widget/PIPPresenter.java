package org.ixvoro.videoeffect.widget;

import android.view.View;
import android.view.ViewGroup;

import org.ixvoro.base.ValueHolder;
import org.ixvoro.videoeffect.pip.PIPRes;

/**
 * Presenter for PIPView, holding the view through ValueHolder and owning attach, the store view
 * and selection callbacks.
 */
public abstract class PIPPresenter extends ValueHolder<PIPView> {

  // Receives the selected PIPRes.
  public interface PIPSelectListener {
    void onPIPSelected (PIPRes pipRes);
  }

  public abstract void attachView(ViewGroup parent);

  public abstract void detachView();

  public abstract View getStoreView();

  public abstract void refresh();

  public abstract void setStoreUrl(String url);

  public abstract void setOnPIPSelectedListener (PIPSelectListener listener);
}
