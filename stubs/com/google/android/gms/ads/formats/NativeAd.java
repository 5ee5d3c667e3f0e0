// Stand-in for Google Mobile Ads (com.google.android.gms.ads.formats), which the registry does not
// serve: only the Image type that UnifiedNativeAd.getIcon() returns; no instances are ever made.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
