/*
 * Camera home screen that routes results to this app's screens: photos go to
 * StarLightPreviewActivity, videos to VideoPreviewActivity, and the album button opens
 * CameraPhotoSelectorActivity. Clicks are logged through FlurryLogUtils, while trackEvent discards
 * events. onCreate reads a stored share counter to set realShareEnabled.
 */
package org.ixvoro.kirakriarecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import camera.best.libkirakriacamera.activity.TemplateStickerCameraActivity;

import org.ixvoro.kirakriarecord.useless.IKirakriarecordActivity;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.utils.FlurryLogUtils;
import com.valvatec.dialog.PreferenceHelper;

public class StarLightCameraActivity extends TemplateStickerCameraActivity implements IKirakriarecordActivity {

    @Override
    public Class getPhotoShareClass() {
        return StarLightShareActivity.class;
    }

    @Override
    public void trackClick(String clickName) {
        FlurryLogUtils.logCameraItemClick(StarLightCameraActivity.this, clickName);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference is stored as a string; a value of 2 or more sets realShareEnabled, and a
        // missing value leaves it false. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException during onCreate.
        String s = PreferenceHelper.getPreference(this, "star_light", "star_light_share_into_real_num");
        if (s != null && Integer.parseInt(s) >= 2) {
            realShareEnabled = true;
        }

    }



    @Override
    public void openAlbum() {

        // Adds from_camera set to true, then finishes, so only the selector remains; the
        // selector's back key starts this activity again.
        Intent intent = new Intent(this, CameraPhotoSelectorActivity.class);
        intent.putExtra("from_camera", true);
        startActivity(intent);
        finish();
    }

    /**
     * Declared below onCreate, but field initializers run at construction, so it is already false
     * when onCreate reads the preference.
     */
    private boolean realShareEnabled = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void trackEvent(String eventInfo) {

    }

    @Override
    public Class getVideoShareClass() {
        return ShareActivity.class;
    }

    @Override
    public String getOriginalImageName() {
        return super.getOriginalImageName();
    }

    /**
     * Last position passed to navigateAfterCapture; starts at 1.
     */
    private int currentPosition = 1;

    /**
     * The position is recorded before delegating. Any Throwable from the superclass navigation is
     * logged, and this screen stays in place.
     */
    @Override
    public void navigateAfterCapture(int position) {
        currentPosition = position;
        try {
            super.navigateAfterCapture(position);
        } catch (Throwable e) {
            Log.e("StarLightCameraActivity", "navigateAfterCapture failed for position " + position, e);
        }

    }

    @Override
    public Class getPhotoTargetClass() {
        return StarLightPreviewActivity.class;
    }

    @Override
    public Class getVideoTargetClass() {
        return VideoPreviewActivity.class;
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
