// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve:
// only the banner size constant.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
