/*
 * Video preview screen for the library template, whose home destination is
 * StarLightCameraActivity. It records itself in the static instance field between onCreate and
 * onDestroy, and trackEvent ignores every event.
 */
package org.ixvoro.kirakriarecord.activity;

import android.os.Bundle;

import camera.best.libkirakriacamera.activity.TemplateVideoPreviewActivity;

import org.ixvoro.kirakriarecord.useless.IKirakriarecordActivity;

public class VideoPreviewActivity extends TemplateVideoPreviewActivity implements IKirakriarecordActivity {


    /**
     * Points at the most recently created instance until an onDestroy clears it.
     */
    public static VideoPreviewActivity instance = null;

    private boolean autoPlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPreviewResume() {
        super.onPreviewResume();
    }

    @Override
    public void trackEvent(String eventInfo) {

    }

    @Override
    public Class getHomeActivityClass() {
        return StarLightCameraActivity.class;
    }

    @Override
    public void ikaa() {
    }

    @Override
    public void ikab() {
    }

    @Override
    public void ikac() {
    }
}
