// Stand-in for Facebook Audience Network (com.facebook.ads), which the registry does not serve:
// no caller creates or loads one, so fields of this type stay null and no ad is ever shown.
package com.facebook.ads;

public class NativeAd extends NativeAdBase {

    private NativeAd() {
    }
}
