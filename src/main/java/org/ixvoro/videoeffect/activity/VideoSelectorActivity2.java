/*
 * Concrete video selector that sends every chosen video, whether tapped in the grid, captured with
 * the camera or picked in the gallery, to startVideoEditor. That method requires a duration of at
 * least one whole second and then opens VideoEffectActivity with the video URI and the PIP
 * resource this screen received, showing an interstitial ad first when one is ready. It also warms
 * the app's ad cache, adds a banner once one loads, and writes camera captures under AppStorage's
 * root rather than the external storage directory the base class uses.
 */
package org.ixvoro.videoeffect.activity;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.ixvoro.videoeffect.useless.IActivity;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.cache.AdManager;
import common.app.storage.AppStorage;
import org.ixvoro.sys.intent.IntentUtils;
import org.ixvoro.sys.util.UriPathResolver;

public class VideoSelectorActivity2 extends VideoSelctBaseActivity implements
        IActivity {
    /**
     * Read from the "pip" extra in onCreate and forwarded unchanged to the editor.
     */
    private PIPRes pipRes;
    /**
     * Kept so onDestroy can destroy the banner.
     */
    private AdView bannerAdView;

    private void setupInterstitialAd() {
        Application application = getApplication();
        // Only when the application is a SlideShowApplication and the config enables the main
        // interstitial.
        if (application instanceof SlideShowApplication && AdConfig.shouldShowMainInterAd()) {
            ((SlideShowApplication) application).initAdCache();
        }
    }

    private void setupBannerAd() {
        final FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.ad_container);
        String adId = AdConfig.getBannerGalleryAdId();
        // No banner when the container is missing, the gallery banner is disabled or the ad id is
        // empty.
        if (bannerContainer == null || !AdConfig.shouldShowBannerGalleryAd() || TextUtils.isEmpty(adId)) return;

        final AdView adView = new AdView(this);
        bannerAdView = adView;
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;

                // The view joins the container only after an ad loads, at index 0 and horizontally
                // centred, so a failed load leaves the container empty.
                bannerContainer.addView(adView, 0, lp);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replaces the base handling without calling super, reading the capture from the same
        // AppStorage path this class's openCamera writes to.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 2) {
            String path = AppStorage.getRootDir().getPath()
                    + "/.tmpb/video_tmp.mp4";
            File capturedFile = new File(path);
            Uri videoFileUri = Uri.fromFile(capturedFile);
            // An existing temp file wins; otherwise any data URI or extras in the returned intent
            // are used; otherwise an error is shown.
            if (capturedFile.exists()) {
                handleCapturedVideo(videoFileUri);
            } else if(data != null && (data.getData() != null || data.getExtras() != null)){
                Uri uri = IntentUtils.getUriFromIntent(data);
                handleCapturedVideo(uri);
            }else{
                showErrorMessage(getResources().getString(
                        R.string.video_pic_not_exist));
            }
        }
        if (requestCode == 1) {
            final Uri videoUri = data.getData();
            if (videoUri == null && data.getExtras() != null) {
                Uri uri = IntentUtils.getUriFromIntent(data);
                if (uri == null) {
                    showPickError(getResources().getString(
                            R.string.video_take_pic_fail));
                } else {
                    handlePickedVideo(uri);
                }
            } else {
                if (videoUri == null) {
                    showPickError(getResources().getString(
                            R.string.video_take_pic_fail));
                } else {
                    handlePickedVideo(videoUri);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super has already built the grid, buttons and background load before the title tap, the
        // extra and the ads are set up here.
        super.onCreate(savedInstanceState);

        findViewById(R.id.tv_nav_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent() != null) {
            pipRes = getIntent().getParcelableExtra("pip");
        }

        setupInterstitialAd();
        setupBannerAd();
    }


    @Override
    protected void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen; the method returns false for every key and never calls the
        // base handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    public void onEventOne() {

    }

    @Override
    public void onEventTwo() {

    }

    @Override
    public void onEventThree() {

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
    public void openCamera() {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            File file = new File(AppStorage.getRootDir().getPath()
                    + "/.tmpb/");
            if (!file.exists()) {
                file.mkdirs();
            }

            File videoFile = new File(file, "video_tmp.mp4");

            if (videoFile.exists()) {
                try {
                    videoFile.delete();
                } catch (Exception e) {
                }
            }
            Uri videoFileUri = null;
            try {
                Intent it = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // From API 24 a file URI handed to another app throws FileUriExposedException, so
                // a FileProvider content URI is used, and its authority must match a provider
                // declared for the app; older versions take a plain file URI.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    videoFileUri = FileProvider.getUriForFile(
                            VideoSelectorActivity2.this,
                            "beauty.musicvideo.videoeditor.videoshow.fileprovider", videoFile);
                    it.putExtra(MediaStore.EXTRA_OUTPUT,
                            videoFileUri);
                }else{
                    videoFileUri = Uri.fromFile(videoFile);
                    it.putExtra(MediaStore.EXTRA_OUTPUT,
                            videoFileUri);
                }

                if (videoFileUri != null){
                    // Request code 2 matches the capture branch in onActivityResult.
                    startActivityForResult(it, 2);
                }

            } catch (Exception e) {
                showErrorMessage(e.toString());
            }
        }
    }

    @Override
    public void showErrorMessage(String message) {
        ToastUtils.showToastText(this, message, Toast.LENGTH_LONG);
    }

    @Override
    public void handleCapturedVideo(Uri videoFileUri) {
        if (videoFileUri != null) {
            startVideoEditor(videoFileUri);
        }
    }

    @Override
    public void showPickError(String exception) {
        // Pick errors are only logged, never shown to the user.
        Log.e("Test", "onSelectPictureException : " + exception);
    }

    @Override
    public void handlePickedVideo(Uri videoFileUri) {
        if (videoFileUri != null) {
            startVideoEditor(videoFileUri);
        }
    }

    @Override
    public void onVideoSelectedHook(Uri videoUri) {
        // A grid selection starts the editor at once; the base class calls its other two hooks
        // after this returns.
        if (videoUri != null) {
            startVideoEditor(videoUri);
        }
    }

    public void startVideoEditor(Uri videoUri){
        MediaMetadataRetriever retriever =new MediaMetadataRetriever();
        try{
            String videoPath = new UriPathResolver(VideoSelectorActivity2.this).getPath(videoUri);
            Log.i("HomeActivtity","mVideoPath"+ videoPath);
            Log.i("HomeActivtity","file.exists()"+new File(videoPath).exists());
            retriever.setDataSource(videoPath);
            // Duration metadata is in milliseconds and integer division turns it into whole
            // seconds: 800 ms gives 0 and is rejected as unsupported, 2500 ms gives 2 and
            // proceeds.
            final int duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            if (duration == 0) {
                ToastUtils.showToastRes(VideoSelectorActivity2.this, R.string.video_file_not_support, Toast.LENGTH_LONG);
            } else {
                final Intent intent = new Intent(VideoSelectorActivity2.this, VideoEffectActivity.class);
                intent.putExtra("videoUri", videoUri);
                intent.putExtra("pip", pipRes);

                // With an interstitial ready, the editor opens only once the ad is closed;
                // otherwise it opens at once. Both paths finish this screen.
                if (AdManager.getInstance().isAdReady()) {
                    AdManager.getInstance().showAd(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            VideoSelectorActivity2.this.startActivity(intent);
                            VideoSelectorActivity2.this.finish();
                        }
                    });
                } else {
                    VideoSelectorActivity2.this.startActivity(intent);
                    VideoSelectorActivity2.this.finish();
                }
            }
        }catch (Exception e){
            // Any failure, such as a path that cannot be resolved, an unreadable source or a
            // missing duration making parseInt throw, shows the not-exist message.
            ToastUtils.showToastRes(VideoSelectorActivity2.this, R.string.video_file_not_exist, Toast.LENGTH_LONG);
        }finally {
            try {
                // Runs on every path through the finally block; errors from release are ignored.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
