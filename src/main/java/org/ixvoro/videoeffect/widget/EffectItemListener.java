/*
 * Callbacks that RecyclerTouchListener raises for gestures on a RecyclerView item. Each receives
 * the touched ViewHolder, and taps and long presses also receive its adapter position. The
 * interface also inherits the show, hide and release hooks.
 */
package org.ixvoro.videoeffect.widget;

import androidx.recyclerview.widget.RecyclerView;

import org.ixvoro.videoeffect.useless.IVideoEffectWidget;

public interface EffectItemListener extends IVideoEffectWidget {
    /*
    Touch on the item is released or cancelled
    */
    void onTouchUp(RecyclerView.ViewHolder holder);

    void onSingleTap(RecyclerView.ViewHolder holder, int position);

    void onLongPress(RecyclerView.ViewHolder holder, int position);

    /**
     * Gives empty bodies to every callback except onSingleTap, so an anonymous subclass only has
     * to supply the tap handler.
     */
    abstract class NoOpEffectItemListener implements EffectItemListener {

        @Override
        public void onTouchUp(RecyclerView.ViewHolder holder) {

        }

        @Override
        public void onLongPress(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {

        }

        @Override
        public void onRelease() {

        }
    }
}
