/*
 * Forwards dialog actions to the view it holds. A close click asks the view to dismiss the dialog,
 * and attaching an ad passes the layout from its own NativeAdHolder to the view. It registers
 * itself with the view while being constructed, so no separate wiring call is needed.
 */
package org.ixvoro.videoeffect.encodedetail;

import android.content.Context;

import org.ixvoro.videoeffect.useless.IVideoEffectEncodeDetail;

public class EncodeDetailPresenterImpl extends org.ixvoro.videoeffect.encodedetail.EncodeDetailPresenter implements IVideoEffectEncodeDetail {
    private final org.ixvoro.videoeffect.encodedetail.NativeAdHolder nativeAdHolder;

    public EncodeDetailPresenterImpl(Context context, org.ixvoro.videoeffect.encodedetail.EncodeDetailView view) {
        nativeAdHolder = new org.ixvoro.videoeffect.encodedetail.NativeAdHolder(context);
        view.setPresenter(this);
    }

    @Override
    public void release() {

    }

    @Override
    public void onCloseClicked() {
        if (hasValue()) {
            getValue().dismissDialog();
        }
    }

    @Override
    public void attachNativeAd() {
        if (hasValue()) {
            // getNativeLayout can return null, and the view receives that null as is.
            getValue().addNativeAd(nativeAdHolder.getNativeLayout());
        }
    }

    @Override
    public void veeda() {
    }

    @Override
    public void veedb() {
    }

    @Override
    public void veedc() {
    }
}
