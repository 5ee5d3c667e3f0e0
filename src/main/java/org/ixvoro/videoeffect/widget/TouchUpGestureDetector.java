/*
 * Gesture detector that also tells its listener when a touch ends or is cancelled.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

// reports ACTION_UP and ACTION_CANCEL to the listener before the normal gesture handling
class TouchUpGestureDetector extends GestureDetector {
  private TouchUpListener listener;

  TouchUpGestureDetector(Context context, TouchUpListener listener) {
    super(context, listener);
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (listener != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
      listener.onTouchUp(ev);
    }
    // Normal gesture detection still runs after the touch-up callback, so tap and long-press
    // handling see the same event.
    return super.onTouchEvent(ev);
  }
}
