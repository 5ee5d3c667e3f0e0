/*
 * Pairs one InterstitialAd with its ad unit id and a closed flag, which AdManager sets when the ad
 * is dismissed and clears when a reload starts.
 */
package com.zenritec.photoeditor.videoeditor.ad.cache;

import com.google.android.gms.ads.InterstitialAd;

public class AdSlot {
    private InterstitialAd ad;
    private String unitId;
    private boolean closed = false; //是否已关闭

    public AdSlot(String unitId, InterstitialAd ad){
        this.unitId = unitId;
        this.ad = ad;
        // The unit id is set at construction, so every later loadAd call already has one.
        ad.setAdUnitId(unitId);
    }

    public InterstitialAd getAd() {
        return ad;
    }

    public String getUnitId() {
        return unitId;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
