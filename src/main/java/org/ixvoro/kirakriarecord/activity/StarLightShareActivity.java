/*
 * Final sharing screen for a captured photo. onCreate loads the bitmap from an intent URI, the
 * icon cache or a file path, then wires buttons for saving and for sharing to Instagram, Facebook,
 * Messenger or a plain share. Tapping the thumbnail runs a scale animation that enlarges the
 * preview to fit the screen; tapping the enlarged preview or pressing back shrinks it again.
 * layoutPreview computes one scale and pivot shared by both animations. Saving sets a result and
 * finishes this screen, plus the preview and editing screens, through their static instance
 * fields.
 */
package org.ixvoro.kirakriarecord.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import org.ixvoro.sys.util.UriPathResolver;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.kirakriarecord.useless.IKirakriarecordActivity;
import org.ixvoro.rate.RateManager;
import org.ixvoro.rate.RatePrefs;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.ScreenUtils;
import org.dobest.sysutillib.social.share.image.ShareHelper;
import org.dobest.sysutillib.cache.IconCache;

public class StarLightShareActivity extends FragmentActivityTemplate_two implements View.OnClickListener, IKirakriarecordActivity {

    /**
     * Loaded in onCreate; later methods use it without null checks because onCreate finishes early
     * when no usable bitmap is found.
     */
    private Bitmap bitmap;

    private ImageView previewView;
    private float scale;
    /**
     * Pivot for both scale animations, null until layoutPreview first runs; it is computed
     * together with scale.
     */
    private float[] pivot;

    /**
     * File path from the intent, used only when the URI or the cache yields no usable bitmap.
     */
    private String bitmapPath;

    Handler handler = new Handler();

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("share_home", true);
        intent.putExtra("isSaved", true);

        // Result code 2008 or 2007 depending on saved; both carry share_home and isSaved set to
        // true.
        if (saved) {
            setResult(2008, intent);
        } else {
            setResult(2007, intent);
        }

        // Closes the preview and editing screens if they are still alive, so finishing here does
        // not land back on them.
        Activity photoPreviewActivity = StarLightPreviewActivity.instance;
        if (photoPreviewActivity != null) {
            photoPreviewActivity.finish();
        }

        Activity picvideoActivity = StarLighPicVideoActivity.instance;
        if (picvideoActivity != null) {
            picvideoActivity.finish();
        }

        finish();
    }

    /**
     * Sizes the preview to the view width at the bitmap's aspect ratio, then finds the scale that
     * fits it on screen and the pivot that centres it. Example: a 1000x800 bitmap in a 500 px wide
     * view gives height 400; on a 1080x1920 screen scale is min(2.16, 4.8) = 2.16, giving
     * 1080x864, so dx is 0 and dy is 528 before the view's screen position is subtracted.
     */
    private void layoutPreview() {
        int width = previewView.getWidth();
        int height = (int) (1f * bitmap.getHeight() / bitmap.getWidth() * width);

        ViewGroup.LayoutParams lp = previewView.getLayoutParams();
        lp.height = height;
        previewView.setLayoutParams(lp);
        previewView.setImageBitmap(bitmap);

        float screenWidth = ScreenUtils.getScreenWidth(this);
        float screenHeight = ScreenUtils.getScreenHeight(this);
        scale = Math.min(screenWidth / previewView.getWidth(), screenHeight / height);

        float dstW = previewView.getWidth() * scale;
        float dstH = height * scale;
        float dx = Math.round((screenWidth - dstW) * 0.5f);
        float dy = Math.round((screenHeight - dstH) * 0.5f);

        // dx and dy so far are screen coordinates; subtracting the view's on-screen origin turns
        // them into the view-local offset the animation works in.
        int[] location = new int[2];
        previewView.getLocationOnScreen(location);
        dx = dx - location[0];
        dy = dy - location[1];

        pivot = computePivot(new float[]{0, 0}, new float[]{dx, dy}, scale);
    }

    /**
     * Solves dst = pivot + (src - pivot) * scale for the pivot, the fixed point of a scale that
     * moves src to dst. With src 0, dst 528 and scale 2.16, the pivot is 528 / (1 - 2.16), about
     * -455.2. At scale 1 no point moves, so the zero pivot is returned to avoid dividing by zero.
     */
    private float[] computePivot(float[] src, float[] dst, float scale) {
        float[] pivot = new float[2];
        if (scale != 1f) {
            pivot[0] = (dst[0] - src[0] * scale) / (1f - scale);
            pivot[1] = (dst[1] - src[1] * scale) / (1f - scale);
        }
        return pivot;
    }

    /**
     * Must run after setContentView and after the bitmap is loaded, because the thumbnail receives
     * the bitmap here and the zoom methods need previewView and previewContainer.
     */
    private void bindViews() {
        findViewById(R.id.mImgBack).setOnClickListener(this);
        findViewById(R.id.mTxtSave).setOnClickListener(this);
        findViewById(R.id.mImgShareNormal).setOnClickListener(this);
        findViewById(R.id.mImgShareInstagram).setOnClickListener(this);
        findViewById(R.id.mImgShareFacebook).setOnClickListener(this);
        findViewById(R.id.mImgShareFacebookMessager).setOnClickListener(this);

        ImageView imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(this);

        previewView = (ImageView) findViewById(R.id.preview);
        previewContainer = findViewById(R.id.previewContainer);
        previewContainer.setOnClickListener(this);
    }

    private View previewContainer;

    /**
     * Hides the container at once and sets the preview invisible, then animates from the enlarged
     * scale back to 1; without fillAfter the view ends at its normal size.
     */
    private void zoomOut() {
        previewContainer.setVisibility(View.GONE);
        previewView.setVisibility(View.INVISIBLE);

        // Scale and pivot are computed on the first zoom and reused by every later one.
        if (pivot == null) {
            layoutPreview();
        }
        ScaleAnimation scaleAnim = new ScaleAnimation(scale, 1f, scale, 1f, pivot[0], pivot[1]);
        scaleAnim.setDuration(300);
        previewView.setAnimation(scaleAnim);
        scaleAnim.start();
    }

    private void zoomIn() {
        previewContainer.setVisibility(View.VISIBLE);
        previewView.setVisibility(View.VISIBLE);
        if (pivot == null) {
            layoutPreview();
        }
        ScaleAnimation scaleAnim = new ScaleAnimation(1f, scale, 1f, scale, pivot[0], pivot[1]);
        scaleAnim.setDuration(300);
        // Keeps the enlarged transform after the animation ends, so the preview stays zoomed until
        // zoomOut runs.
        scaleAnim.setFillAfter(true);
        previewView.setAnimation(scaleAnim);
        scaleAnim.start();
    }



    private boolean shareEnabled = true;

    private boolean saved = false;

    /**
     * Back finishes without a result and save goes through finishWithResult. The four share
     * buttons pass the bitmap to ShareHelper, with null as the target for the plain share. The
     * thumbnail and the preview container toggle the zoom.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.mImgBack:
                finish();
                break;

            case R.id.mTxtSave:
                finishWithResult();
                break;

            case R.id.mImgShareNormal:
                ShareHelper.share(this, null, getString(R.string.instaContent), bitmap);
                break;

            case R.id.mImgShareInstagram:
                ShareHelper.share(this, ShareHelper.INSTAGRAM, getString(R.string.instaContent), bitmap);
                break;

            case R.id.mImgShareFacebook:
                ShareHelper.share(this, ShareHelper.FACEBOOK, getString(R.string.instaContent), bitmap);
                break;

            case R.id.mImgShareFacebookMessager:
                // Only the Messenger share is guarded; an exception there is printed and the
                // screen stays open.
                try {
                    ShareHelper.share(this, ShareHelper.MESSENGER, getString(R.string.instaContent), bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.image:
                zoomIn();
                break;
            case R.id.previewContainer:
                zoomOut();
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inst_share);
        saved = false;

        Intent intent = getIntent();
        if (intent != null) {
            String value = intent.getStringExtra("keyShareBmp");
            bitmapPath = intent.getStringExtra("keyShareBmpPath");
            // Loading order: a URI string is decoded by BitmapLoader2 with 960 as its size
            // argument, otherwise the camera_ori_img entry of IconCache is used. A null or
            // recycled result then falls back to decoding the URI's resolved file path, or the
            // keyShareBmpPath file when no URI was given.
            if (value != null) {
                bitmap = BitmapLoader2.loadBitmap(this, Uri.parse(value), 960);
            } else {
                bitmap = IconCache.getBitmap(this, "camera_ori_img");

            }

            if (bitmap == null || bitmap.isRecycled()) {
                if (value != null) {
                    String path = new UriPathResolver(this).getPath(Uri.parse(value));
                    bitmap = BitmapFactory.decodeFile(path);
                } else {
                    if (bitmapPath != null) {
                        bitmap = BitmapFactory.decodeFile(bitmapPath);
                    }
                }
            }
        }

        // Without a usable bitmap the screen shows an error toast and finishes before bindViews,
        // so the click handlers are never set.
        if (bitmap == null || bitmap.isRecycled()) {
            ToastUtils.showToastRes(this, R.string.loading_picture_error, Toast.LENGTH_SHORT);
            StarLightShareActivity.this.finish();
            return;
        }

        bindViews();
        // Increments the stored share-saved counter, then asks RateManager whether to show the
        // rating prompt.
        RatePrefs.incrementInshareSaved(StarLightShareActivity.this);
        RateManager rateManager = new RateManager(false);
        rateManager.tryShowRate(StarLightShareActivity.this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back only zooms out while the enlarged preview is visible; otherwise default back
        // handling finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && previewView.getVisibility() == View.VISIBLE) {
            zoomOut();
            return true;
        }

        return super.onKeyDown(keyCode, event);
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
    public void ikaa() {
    }

    @Override
    public void ikab() {
    }

    @Override
    public void ikac() {
    }
}
