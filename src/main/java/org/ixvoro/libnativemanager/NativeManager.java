package org.ixvoro.libnativemanager;

/**
 * A native ad view as its screens drive it: load state, show and hide, and the ad that follows it.
 */
public interface NativeManager {

    /** Where a native ad sits; each place has its own ad layout. */
    enum AdPosition {
        HOMETOP, SHARE, BACK, SAVE
    }

    boolean getIsSuccess();

    NativeManager getNextButtonAdManager();

    void hideAd();

    void showAd();

    void setBigImageLightShow(boolean flag);

    String getClassName();

    boolean getIsShow();
}
