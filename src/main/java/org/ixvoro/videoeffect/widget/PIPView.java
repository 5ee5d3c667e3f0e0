/*
 * View side of the picture-in-picture bar. It combines presenter binding, remote load callbacks
 * and attach/detach with item display, selection and click hooks.
 */
package org.ixvoro.videoeffect.widget;

import android.view.View;

import java.util.List;

import org.ixvoro.base.BaseView;
import org.ixvoro.videoeffect.pip.PIPRes;

public interface PIPView extends BaseView<PIPPresenter>, RemoteCallback, AttachableView {
  void showItems(List<PIPRes> list);
  void release();
  void reset();
  void setOnItemClickListener(EffectItemListener listener);
  void setOnStoreClickListener(View.OnClickListener listener);
  void setSelected(int position);
}
