/*
 * Shows a full-screen promotional image for the ShareRec passed in the intent, with the layout
 * built in code. Tapping the image opens shareRec.getLink() and logs a download event. An
 * invisible 100dp square at the top-left closes the screen. onStart loads the image from assets,
 * picking one file when getType() is 1 and another otherwise, and onStop recycles it, so each
 * start loads a new bitmap.
 */
package org.ixvoro.slideshow.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldelix.musiclibrary.ui.BaseActivity;

import org.ixvoro.slideshow.ad.ShareRec;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;

public class RecActivity extends BaseActivity {

    private ImageView previewView;
    private Bitmap bitmap;
    private ShareRec shareRec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareRec = (ShareRec) getIntent().getSerializableExtra("shareRec");
        // Without the extra there is nothing to show, so the screen finishes before any views are
        // built.
        if(shareRec == null) {
            finish();
            return;
        }

        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        previewView = new ImageView(this);
        previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootContainer.addView(previewView, previewParams);

        // A plain View with no drawable, used as a transparent touch target over the image's
        // corner.
        View closeBtn = new View(this);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ScreenUtils.dip2px(this, 100),
                ScreenUtils.dip2px(this, 100));
        imageParams.gravity = Gravity.LEFT | Gravity.START;
        rootContainer.addView(closeBtn, imageParams);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecActivity.this.finish();
            }
        });

        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareRec != null) {
                    try {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(shareRec.getLink())));
                    } catch(ActivityNotFoundException anfe) {
                        // When no app can handle the link, a short toast appears; the download
                        // event below is logged either way.
                        String text = "No Play Store installed on device";
                        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                    }

                    if (shareRec.getType() == 1) {
                        FlurryEventUtils.logEvent(getApplicationContext(), "share_page",  "share_page", "recom_callflash_download");
                    } else {
                        FlurryEventUtils.logEvent(RecActivity.this, "share_page", "share_page", "recom_prettycamera_download");
                    }
                }
            }
        });

       setContentView(rootContainer);

        // The click event for the recommendation is logged once per creation, chosen by type.
        if (shareRec.getType() == 1) {
            FlurryEventUtils.logEvent(this, "share_page", "share_page", "recom_callflash_click");
        }
        else{
            FlurryEventUtils.logEvent(this, "share_page", "share_page", "recom_prettycamera_click");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(shareRec != null) {
            if (shareRec.getType() == 1) {
                bitmap = BitmapLoader2.loadAssetBitmap(getResources(), "rec/share_call_flash.png");
            }
            else {
                bitmap = BitmapLoader2.loadAssetBitmap(getResources(), "rec/share_make_up_cam.png");
            }
        }

        // bitmap stays null if loading fails; after onStop recycles it, onStart assigns a new one
        // whenever shareRec is set.
        if (bitmap != null && !bitmap.isRecycled()) {
            previewView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees the pixels while the screen is hidden.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
