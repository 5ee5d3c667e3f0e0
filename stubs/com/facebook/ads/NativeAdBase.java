// Stand-in for Facebook Audience Network (com.facebook.ads), which the registry does not serve:
// a native ad that is never loaded and registers no views.
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {

    NativeAdBase() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void unregisterView() {
    }
}
