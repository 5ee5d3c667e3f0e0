// Stand-in for Facebook Audience Network (com.facebook.ads), which the registry does not serve:
// the only error here is "no fill"; since nothing is ever loaded, none is ever handed out.
package com.facebook.ads;

public class AdError {

    private AdError() {
    }

    public String getErrorMessage() {
        return "No fill";
    }
}
