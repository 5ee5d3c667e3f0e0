// Stand-in for Facebook Audience Network (com.facebook.ads), which the registry does not serve:
// the common ad type that listener callbacks receive.
package com.facebook.ads;

public interface Ad {
}
