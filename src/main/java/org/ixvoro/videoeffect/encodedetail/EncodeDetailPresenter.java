/*
 * Presenter contract for the encode progress dialog; it holds its EncodeDetailView through
 * ValueHolder.
 */
package org.ixvoro.videoeffect.encodedetail;

import org.ixvoro.base.ValueHolder;

public abstract class EncodeDetailPresenter extends ValueHolder<EncodeDetailView> {
    public abstract void onCloseClicked();

    public abstract void attachNativeAd();
}
