/*
 * Supplies do-nothing bodies for the gesture and touch-up callbacks of TouchUpListener: the
 * boolean ones return false, so no event is reported as consumed, and the void ones are empty. A
 * subclass overrides only the callbacks it needs.
 */
package org.ixvoro.videoeffect.widget;

import android.view.MotionEvent;

class EmptyGestureListener implements TouchUpListener {

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onTouchUp(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

}
