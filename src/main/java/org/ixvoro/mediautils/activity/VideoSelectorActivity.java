/*
 * Takes a video from a picker or the camera, checks that it has an audio track and a non-zero
 * duration, and opens VideoToAudioActivity with its file path. onActivityResult handles request 1,
 * a picked uri, and request 2, a recording that openCamera asked the camera app to write to a
 * fixed temp file. Both routes, and onVideoSelectedHook, end in processVideo. processVideo
 * resolves the uri to a path, reads the tracks with MediaExtractor, and shows a toast and stops at
 * the first failed check. Before the next screen opens, an interstitial ad is shown when AdManager
 * has one ready.
 */
package org.ixvoro.mediautils.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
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

import common.app.storage.AppStorage;
import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.cache.AdManager;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.sys.intent.IntentUtils;
import org.ixvoro.sys.util.UriPathResolver;
import org.ixvoro.videoeffect.activity.VideoSelctBaseActivity;

public class VideoSelectorActivity extends VideoSelctBaseActivity implements IActivity {

    /**
     * Prepares the application's ad cache only when the app is a SlideShowApplication and the main
     * interstitial is enabled.
     */
    private void initAds() {
        Application application = getApplication();
        if (application instanceof SlideShowApplication) {
            if (AdConfig.shouldShowMainInterAd()) {
                ((SlideShowApplication) application).initAdCache();
            }
        }
    }

    private void loadBannerAd() {
        final FrameLayout bannerContainer = (FrameLayout) findViewById(R.id.ad_container);
        final String bannerAdId = AdConfig.getBannerGalleryAdId();

        // A banner is requested only when the layout has ad_container, gallery banners are enabled
        // and the unit id is non-empty.
        if (bannerContainer != null && AdConfig.shouldShowBannerGalleryAd() && !TextUtils.isEmpty(bannerAdId)) {
            final AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerAdId);
            // 加载Banner广告
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (bannerContainer != null && adView != null) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        // The banner is added at index 0 only after an ad has loaded, so the
                        // container stays empty if loading fails.
                        bannerContainer.addView(adView, 0, layoutParams);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled picker or camera does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri uri = data.getData();
                    // When the intent has no data uri but does carry extras,
                    // IntentUtils.getUriFromIntent is asked for one.
                    if (uri == null && data.getExtras() != null) {
                        uri = IntentUtils.getUriFromIntent(data);
                    }
                    if (uri == null) {
                        showPickError(getResources().getString(R.string
                                .no_video_selected));
                    } else {
                        handlePickedVideo(uri);
                    }
                    break;
                case 2:
                    // openCamera told the camera to write this file; a length above zero shows it
                    // did, and then the file is used first.
                    File capturedFile = new File(AppStorage.getRootDir().getPath() + "/.tmpb/video_tmp.mp4");
                    Uri capturedVideo = capturedFile.length() > 0 ? Uri.fromFile(capturedFile) : null;

                    if (capturedVideo != null) {
                        handleCapturedVideo(capturedVideo);
                    } else {
                        // Otherwise a uri is taken from the returned intent; only an intent with
                        // neither data nor extras counts as a failed capture.
                        if (data != null && (data.getData() != null || data.getExtras() != null)) {
                            handleCapturedVideo(IntentUtils.getUriFromIntent(data));
                        } else {
                            showErrorMessage(getResources().getString(R.string.ViewPhotoBase_TOAST_CAPTURED_FA));
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tapping the title closes the screen.
        findViewById(R.id.tv_nav_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initAds();
        loadBannerAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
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
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }

    @Override
    public void openCamera() {
        // Nothing happens when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File tmpPickFile = new File(AppStorage.getRootDir().getPath() + "/.tmpb/");

            if (!tmpPickFile.exists()) {
                tmpPickFile.mkdirs();
            }

            File videoFile = new File(tmpPickFile, "video_tmp.mp4");
            // An old capture is deleted first, so the length check in onActivityResult only sees
            // what this recording writes.
            if (videoFile.exists()) {
                try {
                    videoFile.delete();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            Uri tmpPickUri = Uri.fromFile(videoFile);
            try {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // From Android N a file uri may not be passed to another app, so a FileProvider
                // content uri for the same file is given to the camera instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tmpPickUri = FileProvider.getUriForFile(this, "beauty.musicvideo.videoeditor.videoshow.fileprovider", videoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPickUri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPickUri);
                }

                if (tmpPickUri != null) {
                    startActivityForResult(intent, 2);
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
    public void handleCapturedVideo(Uri capturedVideo) {
        // handleCapturedVideo, handlePickedVideo and onVideoSelectedHook all ignore a null uri and
        // otherwise call processVideo.
        if (capturedVideo != null) {
            processVideo(capturedVideo);
        }
    }

    @Override
    public void showPickError(String error) {
        // Pick errors are only logged and not shown to the user.
        Log.e("Test", "onSelectPictureException : " + error);
    }

    @Override
    public void handlePickedVideo(Uri videoUri) {
        if (videoUri != null) {
            processVideo(videoUri);
        }
    }

    @Override
    public void onVideoSelectedHook(Uri videoUri) {
        if (videoUri != null) {
            processVideo(videoUri);
        }
    }

    public void processVideo(Uri videoUri) {
        try {
            // Any exception from here on, including a failed path lookup, lands in the outer catch
            // with a file-not-exist toast.
            final String videoUriStr = new UriPathResolver(this).getPath(videoUri);
            try{
                File file = new File(videoUriStr);
                // A missing file only shows a toast; setDataSource below still decides whether to
                // go on.
                if(!file.exists()) {
                    ToastUtils.showToastRes(this, R.string.video_file_not_exist, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MediaFormat audioFormat = null;
            MediaFormat videoFormat = null;
            MediaExtractor mediaExtractor = new MediaExtractor();
            try {
                // If the extractor cannot open the path, it is released and the user is told the
                // file is not supported.
                mediaExtractor.setDataSource(videoUriStr);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mediaExtractor.release();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                ToastUtils.showToastRes(this, R.string.video_file_not_support, Toast.LENGTH_SHORT);
                return;
            }

            boolean hasAudioTrack = false;
            // When several tracks are of the same kind, the last one read is kept; whether any
            // audio track exists is tracked separately.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                String mimeType =
                        mediaFormat.getString(MediaFormat.KEY_MIME);
                boolean audio = mimeType.startsWith("audio/");
                boolean video = mimeType.startsWith("video/");
                if (audio) {
                    hasAudioTrack = true;
                    audioFormat = mediaFormat;
                } else if (video) {
                    videoFormat = mediaFormat;
                }
            }


            long audioDuration = 0;
            long videoduration = 0;
            try {
                // "durationUs" holds the track duration in microseconds; a missing key or a read
                // error leaves 0.
                audioDuration = audioFormat != null && audioFormat.containsKey("durationUs")
                        ? audioFormat.getLong("durationUs") : 0;
            } catch (Exception exception) {
                //do nothing;
            }
            // The video track's duration is used only when the audio duration is 0.
            if (audioDuration == 0) {
                try {
                    videoduration = videoFormat != null && videoFormat.containsKey("durationUs")
                            ? videoFormat.getLong("durationUs") : 0;
                } catch (Exception exception) {
                    //do nothing;
                }
            }

            long duration = audioDuration != 0 ? audioDuration : videoduration;

            try {
                mediaExtractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block runs whether or not release threw, so a file without an audio
                // track stops here with a toast.
                if (!hasAudioTrack) {
                    ToastUtils.showToastRes(this, R.string.tip_can_not_find_audio_stream, Toast.LENGTH_SHORT);
                    return;
                }
            }

            // The microsecond duration is cut to whole milliseconds: 999 gives 0 and an error
            // toast, while 5000000 gives 5000 and passes.
            if ((int) (duration / 1000) == 0) {
                ToastUtils.showToastRes(this, R.string.tip_video_file_error, Toast.LENGTH_SHORT);
                return;
            }

            final Intent intent = new Intent(this, VideoToAudioActivity.class);
            // The resolved file path, not the uri, is passed on as "videoUri".
            intent.putExtra("videoUri", videoUriStr);

            // When an ad is ready the next screen opens only once the ad is closed; otherwise it
            // opens at once, and this activity finishes either way.
            if (AdManager.getInstance().isAdReady()) {
                AdManager.getInstance().showAd(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            ToastUtils.showToastRes(this, R.string.video_file_not_exist, Toast.LENGTH_SHORT);
            return;
        }
    }

}
