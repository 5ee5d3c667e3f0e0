/*
 * Contract the presenter drives: closing the progress dialog and handing over an ad view to place
 * in it.
 */
package org.ixvoro.videoeffect.encodedetail;

import android.view.View;

import org.ixvoro.base.BaseView;

public interface EncodeDetailView extends BaseView<org.ixvoro.videoeffect.encodedetail.EncodeDetailPresenter> {
    void dismissDialog();
    void addNativeAd(View nativeAdView);
}
