/*
 * Shows four GPU image views in a two-by-two grid, each with its own LutFilter, after an OpenGL ES
 * check in onCreate. onCreate sizes the container to the screen height left over after a 50 dp
 * strip and the bottom menu. It then splits that height and the screen width into quadrants with
 * 10 px outer gaps and 10 px inner gaps. When the check passes, each view gets its own filter,
 * continuous rendering and one shared 2x2 black placeholder image, and ready is set. Otherwise a
 * toast is shown and nothing else is set up. ready gates forwarding pause and resume to the views,
 * and onDestroy releases the filters and the placeholder.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import org.ixvoro.gpu.filter.image.effect.lut.LutFilter;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.sys.filter.gpu.GPUImageView;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.image.ToastUtils;

public class FxEffectActivity extends Activity implements IActivity {

    boolean initialized = false;
    boolean ready = false;

    FrameLayout container = null;
    GPUImageView topLeftView = null;
    GPUImageView topRightView = null;
    GPUImageView bottomLeftView = null;
    GPUImageView bottomRightView = null;

    LutFilter topLeftFilter = null;
    LutFilter topRightFilter = null;
    LutFilter bottomLeftFilter = null;
    LutFilter bottomRightFilter = null;

    Bitmap placeholderBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fxeffects);

        GPUImageNativeLibrary.initGpuNativeLibrary(this);

        container = (FrameLayout)findViewById(R.id.multipleVideoContainer);

        topLeftView = (GPUImageView)findViewById(R.id.preview_view1);
        topRightView = (GPUImageView)findViewById(R.id.preview_view2);
        bottomLeftView = (GPUImageView)findViewById(R.id.preview_view3);
        bottomRightView = (GPUImageView)findViewById(R.id.preview_view4);

        final int margin = 10;
        final int halfMargin = margin / 2;

        // Half the screen width; this is the column pitch for the grid.
        int screenWidth = ScreenUtils.getScreenWidth(this) / 2;
        // Uses bottom_menu's layout-params height directly, so the result is correct only when the
        // layout gives that menu a fixed pixel height; MATCH_PARENT and WRAP_CONTENT are negative
        // constants.
        int screenHeight = ScreenUtils.getScreenHeight(this) - ScreenUtils.dip2px(this, 50.0F) - findViewById(R.id.bottom_menu).getLayoutParams().height;
        container.getLayoutParams().height = screenHeight;

        // Halved only after the container has taken the full height, so from here on screenHeight
        // is the row pitch.
        screenHeight /= 2;

        // Example with a 1080 px wide screen: each view is 540 − 15 = 525 wide. The left views sit
        // at 10..535 and the right ones at 545..1070, leaving 10 px at both edges and 10 px
        // between the columns. Rows follow the same pattern, with the top view ending at h − 5 and
        // the bottom one starting at h + 5.
        topLeftView.getLayoutParams().width = screenWidth - margin - halfMargin;
        topLeftView.getLayoutParams().height = screenHeight - margin - halfMargin;
        // The cast needs each preview view to be a direct child of a FrameLayout; otherwise it
        // throws ClassCastException.
        FrameLayout.LayoutParams flp1 = (FrameLayout.LayoutParams)topLeftView.getLayoutParams();
        flp1.topMargin = margin;
        flp1.leftMargin = margin;

        topRightView.getLayoutParams().width = screenWidth - margin - halfMargin;
        topRightView.getLayoutParams().height = screenHeight - margin - halfMargin;
        FrameLayout.LayoutParams flp2 = (FrameLayout.LayoutParams)topRightView.getLayoutParams();
        flp2.topMargin = margin;
        flp2.leftMargin = screenWidth + halfMargin;

        bottomLeftView.getLayoutParams().width = screenWidth - margin - halfMargin;
        bottomLeftView.getLayoutParams().height = screenHeight - margin - halfMargin;
        FrameLayout.LayoutParams flp3 = (FrameLayout.LayoutParams)bottomLeftView.getLayoutParams();
        flp3.topMargin = screenHeight + halfMargin;
        flp3.leftMargin = margin;

        bottomRightView.getLayoutParams().width = screenWidth - margin - halfMargin;
        bottomRightView.getLayoutParams().height = screenHeight - margin - halfMargin;
        FrameLayout.LayoutParams flp4 = (FrameLayout.LayoutParams)bottomRightView.getLayoutParams();
        flp4.topMargin = screenHeight + halfMargin;
        flp4.leftMargin = screenWidth + halfMargin;

        final int glVersion = 0x20000;

        boolean isEmulator = false;

        final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // 0x20000 is the reqGlEsVersion encoding of ES 2.0, with the major version in the upper 16
        // bits. At this point isEmulator is still false, so only the reported version counts.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= glVersion || isEmulator;
        if (!supportsEs2)
        {
            if (android.os.Build.VERSION.SDK_INT >= 15)
            {
                // isEmulator ends true when the device reports ES 2.0 or later. On SDK 15 and up
                // it can also become true when the fingerprint or model matches one of these
                // patterns. That single flag decides whether any views are set up.
                isEmulator = Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86");
            }
        }
        else {
            isEmulator = true;
        }

        if(isEmulator) {
            // Each view gets its own LutFilter instance, with a different index and LUT drawable.
            topLeftFilter = new LutFilter(getApplicationContext(), 0, R.drawable.sweet_light_512);
            topLeftView.setFilter(topLeftFilter);

            topRightFilter = new LutFilter(getApplicationContext(), 6, R.drawable.videoshow_default_effect_lut_4x4x16);
            topRightView.setFilter(topRightFilter);

            bottomLeftFilter = new LutFilter(getApplicationContext(), 2, R.drawable.lomo_fadebluepurple_512);
            bottomLeftView.setFilter(bottomLeftFilter);

            bottomRightFilter = new LutFilter(getApplicationContext(), 4, R.drawable.yihuo_red_512);
            bottomRightView.setFilter(bottomRightFilter);

            // Continuous mode redraws every frame, so nothing here needs to call requestRender.
            topLeftView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            topRightView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            bottomLeftView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            bottomRightView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            // One opaque black 2x2 ARGB_4444 bitmap is shared by all four views as the image their
            // filters run on.
            placeholderBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(placeholderBitmap);
            canvas.drawColor(0xFF000000);

            topLeftView.setImage(placeholderBitmap);
            topRightView.setImage(placeholderBitmap);
            bottomLeftView.setImage(placeholderBitmap);
            bottomRightView.setImage(placeholderBitmap);

            // ready is set only on this branch, so onPause and onResume touch the views only after
            // they have been set up.
            ready = true;

            // The back button and the title button are wired only when setup succeeds.
            findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            findViewById(R.id.btn_title).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }
        else {
            // On this path no filter is created, so onDestroy's null checks skip every one.
            ToastUtils.showToastText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each filter gets recycleBitmap() then onDestroy(), and is then nulled so a later pass skips
        // it.
        if(topLeftFilter != null) {
            topLeftFilter.recycleBitmap();
            topLeftFilter.onDestroy();
            topLeftFilter = null;
        }

        if(topRightFilter != null) {
            topRightFilter.recycleBitmap();
            topRightFilter.onDestroy();
            topRightFilter = null;
        }

        if(bottomLeftFilter != null) {
            bottomLeftFilter.recycleBitmap();
            bottomLeftFilter.onDestroy();
            bottomLeftFilter = null;
        }

        if(bottomRightFilter != null) {
            bottomRightFilter.recycleBitmap();
            bottomRightFilter.onDestroy();
            bottomRightFilter = null;
        }

        // The placeholder is released after the filters, and at most once.
        if(placeholderBitmap != null) {
            if(!placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
            }
            placeholderBitmap = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the activity pause to each GPU view only after setup has succeeded.
        if(ready) {
            topLeftView.onPause();
            topRightView.onPause();
            bottomLeftView.onPause();
            bottomRightView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity resume to each GPU view under the same ready condition as onPause.
        if(ready) {
            topLeftView.onResume();
            topRightView.onResume();
            bottomLeftView.onResume();
            bottomRightView.onResume();
        }
    }

    @Override
    public void notWork() {
        return;
    }

    @Override
    public void useless() {
        return;
    }
}
