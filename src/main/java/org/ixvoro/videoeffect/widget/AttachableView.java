/*
 * Contract for a view that attaches to and detaches from a parent ViewGroup.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.view.ViewGroup;

public interface AttachableView {
  void attach(ViewGroup parent);
  void detach();
  Context getContext();
}
