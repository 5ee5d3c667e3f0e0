/*
 * Turns raw touches on a RecyclerView into item gestures for an EffectItemListener. On each down
 * event it records the adapter position and view holder under the finger. The wrapped gesture
 * detector then reports tap, long press and touch-up for that recorded item. If a move leaves the
 * original item, a synthetic cancel is fed to the detector so the gesture ends.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    private TouchUpGestureDetector gestureDetector;
    /**
     * -1 until the first down event; after that it holds the position of the item last touched
     * down.
     */
    private int touchedPosition = -1;
    private RecyclerView.ViewHolder touchedHolder;

    public RecyclerTouchListener(final Context context, final EffectItemListener listener) {
        gestureDetector = new TouchUpGestureDetector(context, new EmptyGestureListener() {
            @Override
            public void onTouchUp(MotionEvent e) {
                listener.onTouchUp(touchedHolder);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(touchedHolder, touchedPosition);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onSingleTap(touchedHolder, touchedPosition);
                return super.onSingleTapUp(e);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 1st hook : we get effected view using coordination
                touchedPosition = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(ev.getX(), ev.getY()));
                touchedHolder = recyclerView.findViewHolderForAdapterPosition(touchedPosition);
                break;

            case MotionEvent.ACTION_MOVE:
                // 2nd hook : we get effected view again and compare with previously found view
                int newTouched = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(ev.getX(), ev.getY()));
                if (newTouched != touchedPosition) {
                    // touch moved another view : we simulate ACTION_CANCEL
                    MotionEvent cancel = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), ev.getMetaState());
                    // The cancel reaches TouchUpGestureDetector, which calls onTouchUp.
                    // touchedPosition is not updated, so every further move outside the item sends
                    // another cancel.
                    boolean handled = gestureDetector.onTouchEvent(cancel);
                    cancel.recycle();
                    return handled;
                }
                break;
        }
        // Down events and moves within the same item go to the detector unchanged, and its result
        // decides whether the touch is intercepted.
        return gestureDetector.onTouchEvent(ev);
    }
}
