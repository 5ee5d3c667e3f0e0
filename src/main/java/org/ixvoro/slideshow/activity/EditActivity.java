/*
 * Previews a blend of two gallery images on a GPU image view and tries look-up-table effects on
 * the same view. onCreate puts a BlendFilter on the view, wires the buttons and the seek bar, and
 * starts an asynchronous load. The load's callback supplies both the base image and the filter's
 * second image. The seek bar and the ProgressUpdater chain on the main-thread handler both set the
 * blend mix and request redraws. The test buttons go through applyEffect, which swaps in a
 * LutFilter and keeps rendering from a background thread until the shared playing flag is cleared.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import org.ixvoro.gpu.filter.BlendFilter;
import org.ixvoro.gpu.filter.EffectState;
import org.ixvoro.gpu.filter.image.effect.lut.LutFilter;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.slideshow.utils.BitmapLoader;
import org.ixvoro.sys.filter.gpu.GPUImageView;

public class EditActivity extends Activity implements IActivity {

    Bitmap srcBitmap = null;
    Bitmap secondBitmap = null;
    Bitmap tempBitmap = null;

    ImageView previewImage = null;

    GPUImageView gpuImageView = null;
    BlendFilter blendFilter = null;
    /**
     * Read by the applyEffect render thread and written from the UI thread, hence volatile;
     * clearing it is the only thing that ends that thread's loop.
     */
    volatile boolean playing = false;
    Handler handler = new Handler();
    ProgressUpdater progressUpdater = new ProgressUpdater();

    float progress = 0.0f;

    EffectState effectState = new EffectState();

    int elapsedMillis = 0;
    float durationMillis = 1000.0f;
    /**
     * Fixed so that rateFactor * durationMillis² * 0.5 equals 1.6: 3.2 / 1,000,000 * 1,000,000 *
     * 0.5 = 1.6, which brings the curve from 1.6 down to 0 at durationMillis. It is computed once
     * at field initialisation, so a later change to durationMillis does not update it.
     */
    float rateFactor = 3.2f / (durationMillis * durationMillis);

    boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit);

        GPUImageNativeLibrary.initGpuNativeLibrary(this);

        gpuImageView = (GPUImageView)findViewById(R.id.preview_view);
        blendFilter = new BlendFilter();
        // blendFilter is the view's first filter, but applyEffect later replaces it with a
        // LutFilter.
        gpuImageView.setFilter(blendFilter);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                playing = true;
                progress = 2.0f;
                // Resetting elapsedMillis restarts the curve at a mix of 1.6 on every press.
                elapsedMillis = 0;
                // The first tick comes after 50 ms and later ones every 33 ms. Each press restarts
                // the single updater chain.
                handler.removeCallbacks(progressUpdater);
                handler.postDelayed(progressUpdater, 50);
                gpuImageView.requestRender();
            }
        });

        findViewById(R.id.pause_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });
            }
        });

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Divides the bar position by 100, so position 50 gives a mix of 0.5.
                blendFilter.setMix(progress / 100.0f);
                gpuImageView.requestRender();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        previewImage = (ImageView)findViewById(R.id.preview_image);
        // The ImageView stays hidden, but loadSourceBitmaps still gives it the first bitmap.
        previewImage.setVisibility(View.INVISIBLE);

        // Called only after gpuImageView and blendFilter are assigned, because the load callback
        // uses both.
        loadSourceBitmaps();

        findViewById(R.id.btn_test1).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                playing = false;
                // The 200 ms delay gives a running render loop time to see playing cleared, leave
                // its loop and destroy its filter before applyEffect is entered.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyEffect(0);
                    }
                }, 200);
            }
        });

        findViewById(R.id.btn_test2).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                playing = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyEffect(1);
                    }
                }, 200);
            }
        });

        findViewById(R.id.btn_test3).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                playing = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyEffect(2);
                    }
                }, 200);
            }
        });

        findViewById(R.id.btn_test4).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                playing = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyEffect(3);
                    }
                }, 200);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing playing ends any applyEffect render thread.
        playing = false;

        // Only srcBitmap is recycled here; it is recycled once and then nulled.
        if(srcBitmap != null) {
            if(!srcBitmap.isRecycled()) {
                srcBitmap.recycle();
            }
            srcBitmap = null;
        }
    }

    // Animates the blend value down along a quadratic curve, one step per ~33 ms
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            // Trace: elapsedMillis goes 33, 66, … 990. At 990 the mix is 1.6 − 3.2e-6 * 980100 *
            // 0.5 ≈ 0.032. The check happens before the step, so the tick that starts at 990 still
            // runs and moves to 1023. The next tick takes the else branch, pins the mix at 0 and
            // stops re-posting.
            if (elapsedMillis < durationMillis) {
                float time = 33;
                // The compound assignment narrows the float sum back to int; adding 33.0 is exact.
                elapsedMillis += time;
                float deltaTime = 1.6f - rateFactor * elapsedMillis * elapsedMillis * 0.5f;
                blendFilter.setMix(deltaTime);
                gpuImageView.requestRender();
                handler.postDelayed(this, 33);
            }
            else {
                blendFilter.setMix(0.0f);
                gpuImageView.requestRender();
            }
        }
    }

    private void loadSourceBitmaps() {
        Uri uri = Uri.parse("content://media/external/images/media/516294");

        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        uris.add(Uri.parse("content://media/external/images/media/516261"));
        // Loads the two hard-coded media-store URIs, passing 960 as the size argument, and reports
        // through the callback.
        BitmapLoader.load(getApplicationContext(), uris, 960, new BitmapLoader.BitmapLoadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFailed() {
                Log.i("Test", "onBitmapCriopFaile !!!");
            }

            @Override
            public void onLoaded(List<Bitmap> bitmaps) {
                // At least two bitmaps are needed. Index 0 becomes the base image on the GPU view
                // and the hidden ImageView, and index 1 becomes the blend filter's second input.
                // Either one is skipped if it is null or recycled.
                if(bitmaps != null && bitmaps.size() > 1) {
                    Bitmap tempBmp = bitmaps.get(0);

                    if(tempBmp != null && !tempBmp.isRecycled()) {
                        srcBitmap = tempBmp;
                        Log.i("Test", "get srcBmp !!!");

                        ImageView imageView = (ImageView)findViewById(R.id.preview_image);
                        imageView.setImageBitmap(tempBmp);

                        gpuImageView.setImage(srcBitmap);
                    }
                    else {
                        Log.i("Test", "bmp is null or isRecycled !!!");
                    }

                    tempBmp = bitmaps.get(1);
                    if(tempBmp != null && !tempBmp.isRecycled()) {
                        secondBitmap = tempBmp;
                        Log.i("Test", "get srcBmp2 !!!");

                        blendFilter.setBitmap(secondBitmap);
                    }
                }
                else {
                    Log.i("Test", "bmps is null or size is 0 !!!");
                }
            }
        });
    }

    int count = 1;
    Object lock = new Object();
    private void applyEffect(final int effectIndex) {
        // Acts as a toggle. Suppose two test buttons are pressed in quick succession. The first
        // delayed call finds playing false and starts a thread. The second finds playing true,
        // clears it and returns, so the first thread stops and no new one starts.
        if(playing) {
            playing = false;
            return;
        }

        playing = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                final long minInterval = 33;

                // effectIndex and the LUT drawable go straight to LutFilter, which the view uses
                // in place of the current filter.
                LutFilter filter = new LutFilter(getApplicationContext(), effectIndex, R.drawable.videoshow_default_effect_lut_4x4x16);
                gpuImageView.setFilter(filter);

                long lastTime = startTime;
                // Spins without sleeping and asks for a frame only once more than 33 ms have
                // passed since the last one, about 30 frames per second.
                while (playing) {
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastTime > minInterval) {
                        gpuImageView.requestRender();
                        lastTime = curTime;
                    }
                }

                // The filter is destroyed on the render thread as soon as the loop sees playing
                // cleared.
                filter.onDestroy();
            }
        });
        thread.start();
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
