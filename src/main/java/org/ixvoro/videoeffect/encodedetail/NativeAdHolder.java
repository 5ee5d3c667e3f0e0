/*
 * Keeps one view_native_layout made from the given context and hands it out, after calling
 * refresh() on it, only while ready is true. Otherwise getNativeLayout returns null.
 */
package org.ixvoro.videoeffect.encodedetail;

import android.content.Context;

import org.ixvoro.videoeffect.useless.IVideoEffectEncodeDetail;
import org.ixvoro.view.view_native_layout;

public class NativeAdHolder implements IVideoEffectEncodeDetail {
    private final view_native_layout nativeLayout;
    private boolean ready;

    public NativeAdHolder(Context context) {
        nativeLayout = new view_native_layout(context);
    }

    public view_native_layout getNativeLayout() {
        if (!ready) {
            return null;
        }

        nativeLayout.refresh();
        return nativeLayout;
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
