// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve:
// options are accepted and ignored.
package com.google.android.gms.ads;

public class VideoOptions {

    private VideoOptions() {
    }

    public static class Builder {

        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
