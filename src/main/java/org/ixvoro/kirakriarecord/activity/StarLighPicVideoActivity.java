/*
 * Editing screen for a picked photo or video that gives the library template its destinations: the
 * camera home, StarLightShareActivity for photos and ShareActivity for videos. The static instance
 * field exposes the live screen so StarLightShareActivity can finish it when the user saves.
 */
package org.ixvoro.kirakriarecord.activity;

import android.os.Bundle;

import camera.best.libkirakriacamera.activity.TemplateStarPicVideoActivity;

import org.ixvoro.kirakriarecord.useless.IKirakriarecordActivity;
import org.ixvoro.slideshow.activity.ShareActivity;

public class StarLighPicVideoActivity extends TemplateStarPicVideoActivity implements IKirakriarecordActivity {

    /**
     * Set in onCreate and cleared in onDestroy; read by StarLightShareActivity.finishWithResult.
     */
    public static StarLighPicVideoActivity instance = null;
    private boolean autoPlay = true;

    @Override
    public Class getHomeClass() {
        return StarLightCameraActivity.class;
    }

    @Override
    public Class getPhotoResultClass() {
        return StarLightShareActivity.class;
    }

    @Override
    public Class getVideoResultClass() {
        return ShareActivity.class;
    }




    @Override
    public String getCapturePath() {
        return super.getCapturePath();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears only while it still points at this object, so a newer instance created before
        // this one is destroyed stays registered.
        if (instance == this) {
            instance = null;
        }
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
    public void beforeResume() {
        super.beforeResume();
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
