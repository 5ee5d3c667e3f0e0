// Stand-in for Facebook Audience Network (com.facebook.ads), which the registry does not serve:
// the listener interface callers implement; the stub never calls it.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
