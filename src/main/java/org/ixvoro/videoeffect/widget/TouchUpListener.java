/*
 * Gesture listener with an extra callback for touch release or cancel.
 */
package org.ixvoro.videoeffect.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

interface TouchUpListener extends GestureDetector.OnGestureListener {
  void onTouchUp(MotionEvent e);
}
