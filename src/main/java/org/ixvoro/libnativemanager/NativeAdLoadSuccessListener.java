package org.ixvoro.libnativemanager;

/** Told when a native ad has loaded. */
public interface NativeAdLoadSuccessListener {
}
