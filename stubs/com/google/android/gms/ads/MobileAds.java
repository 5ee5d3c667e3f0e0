// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve:
// initialization does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
