/*
 * Photo preview screen that points back to the camera home and forward to StarLightShareActivity,
 * with no editor screen. It publishes itself in the static instance field from onCreate until
 * onDestroy, so StarLightShareActivity can finish it after a save.
 */
package org.ixvoro.kirakriarecord.activity;

import android.app.Activity;
import android.os.Bundle;

import camera.best.libkirakriacamera.activity.TemplateStickerPreviewActivity;

import org.ixvoro.kirakriarecord.useless.IKirakriarecordActivity;

public class StarLightPreviewActivity extends TemplateStickerPreviewActivity implements IKirakriarecordActivity {

    public static StarLightPreviewActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown, so the share screen no longer reaches this
        // screen once destruction has begun.
        instance = null;
        super.onDestroy();
    }

    @Override
    public Class<? extends Activity> getBackActivityClass() {
        return StarLightCameraActivity.class;
    }

    @Override
    public Class<? extends Activity> getEditorActivityClass() {
        // No editor destination is supplied for this flow.
        return null;
    }

    @Override
    public Class<? extends Activity> getShareActivityClass() {
        return StarLightShareActivity.class;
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
