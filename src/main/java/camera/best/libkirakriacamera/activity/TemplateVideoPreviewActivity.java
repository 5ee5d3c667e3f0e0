/*
 * Previews a recorded video with a placeholder frame and lets the user save or share it. onCreate
 * reads the path, the share class names and the ratio mode from the intent, binds the views and
 * creates the main-looper handler. Each onResume sizes the VideoView by ratio mode and posts
 * message 4 to load and loop the video. Save posts message 1, which has the media scanner index
 * the file, shows a toast and opens the home class; share hands the path to the class named by
 * ShareVideoActivity. trackEvent, onPreviewResume and getHomeActivityClass are empty by default
 * and can be overridden; until then getHomeActivityClass returns null.
 */
package camera.best.libkirakriacamera.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import camera.best.libkirakriacamera.R;
import org.ixvoro.image.ToastUtils;

import java.io.File;

import org.ixvoro.sys.util.ScreenUtils;

public class TemplateVideoPreviewActivity extends AppCompatActivity {

    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    /**
     * 0 fills the screen, 1 gives a 3:4 width-to-height box at screen width, and any other value
     * gives a square.
     */
    private int videoRatioMode;
    /**
     * Created in onCreate, so save clicks and onResume depend on onCreate having run first.
     */
    private Handler messageHandler;
    private int screenHeight;
    private PopupWindow popup;
    private VideoView videoView;
    private FrameLayout bottomTool;
    private String videoPath;

    private String shareActivityName, shareVideoActivityName;

    /**
     * Once true, Back skips goBack and its video pause and goes straight to the home class.
     */
    private Boolean finished = false;

    private View saveButton;
    private ImageView backImage;
    private ImageView shareImage;

    private int pendingCount = 0;
    /**
     * Only ever incremented, so the retry limit covers the whole life of the activity.
     */
    private int retryCount = 0;

    private View shareLayout;

    private void onSaveClick(View view) {
        // Reports the tap through trackEvent, then defers the save to handler message 1.
        trackEvent("videopreview_bt_save");

        messageHandler.sendEmptyMessage(1);
    }

    private void onShareClick(View view) {
        trackEvent("videopreview_bt_share");
        shareVideo();
    }

    /**
     * A player error schedules a full reload after 500 ms, for a limited number of attempts.
     */
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        // The first three errors each schedule loadVideo 500 ms later and raise retryCount to 1, 2
        // and 3; the fourth finds 3 and stops. Returning true in every case keeps VideoView from
        // showing its error dialog.
        Log.d("xlb", "video view ERROr:" + what + "   extra:" + extra);
        if (retryCount >= 3) {
            return true;
        }
        retryCount++;
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadVideo();
            }
        }, 500);
        return true;
    }

    private void loadVideo() {
        // The placeholder view is optional in the layout; when present, Glide loads the video path
        // into it as a still until the player reports info.
        ImageView i = (ImageView) findViewById(R.id.image_preview);
        if (i != null)
            com.bumptech.glide.Glide.with(this).load(videoPath).into(i);

        MediaController mc = new MediaController(this);
        // The controller is bound to the view but never attached, so no playback controls appear.
        videoView.setMediaController(null);
        mc.setMediaPlayer(videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Any info event from the player, such as the start of rendering, hides
                        // the placeholder; returning false leaves the event unconsumed.
                        if (i != null) {
                            i.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });

            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return onVideoError(mp, what, extra);
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.start();
    }

    private void initViews() {
        // Click listeners go only on the save button and the two layouts; the back and share
        // images and the bottom tool are just bound.
        saveButton = findViewById(R.id.img_save);
        saveButton.setOnClickListener(this::onSaveClick);
        backImage = (ImageView) findViewById(R.id.img_back);
        shareImage = (ImageView) findViewById(R.id.img_share);

        findViewById(R.id.ly_back).setOnClickListener(this::onBackClick);
        shareLayout = findViewById(R.id.ly_share);
        shareLayout.setOnClickListener(this::onShareClick);
        videoView = (VideoView) findViewById(R.id.vv_main_vedio);
        bottomTool = (FrameLayout) findViewById(R.id.bottom_tool);
    }

    /**
     * Mirrors the Back key in onKeyDown; only the finished branch records videopreview_bt_back,
     * and unlike goBack it does not pause the video.
     */
    private void onBackClick(View view) {
        if (!finished) {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
                popup = null;
            } else {
                goBack();
            }
        } else {
            trackEvent("videopreview_bt_back");

            Intent intent = new Intent(this, getHomeActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();

            overridePendingTransition(0, 0);
        }
    }

    /**
     * Does nothing without a video path. The file is scanned only if it exists, but the share
     * class is launched either way with the path under "uri", and finished is set only when that
     * class was found.
     */
    protected void shareVideo() {
        if (videoPath != null) {

            if (videoPath != null) {
                File videoF = new File(videoPath);
                if (videoF.exists()) {
                    Uri videoUri = Uri.fromFile(videoF);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);
                    sendBroadcast(intent);
                }
            }


            try {
                Intent intent = new Intent(this, Class.forName(shareVideoActivityName));
                intent.putExtra("uri", videoPath);

                startActivityForResult(intent, 272);
                finished = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 273 from any activity started for a result, such as the share screen opened
        // with request 272, also closes this preview; other codes and the request code are
        // ignored, and super is not called.
        if (resultCode == 273) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_kirakriavideopreview);

        screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        screenHeight = ScreenUtils.getScreenHeight(getApplicationContext());

        shareActivityName = getIntent().getStringExtra("ShareActivity");
        shareVideoActivityName = getIntent().getStringExtra("ShareVideoActivity");
        videoPath = getIntent().getStringExtra("videopath");

        videoWidth = getIntent().getIntExtra("videoW", ScreenUtils.getScreenWidth(this));
        videoHeight = getIntent().getIntExtra("videoH", ScreenUtils.getScreenHeight(this));
        videoRatioMode = getIntent().getIntExtra("videoradio", 0);

        initViews();

        //-- 处理回调 保存 、 播放
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 跳转
                    case 1:
                        // Set before the path and file checks, so Back goes straight home
                        // afterward even when no file was found.
                        finished = true;
                        // 发系统广播
                        if (videoPath != null) {
                            File videoF = new File(videoPath);
                            // A missing file ends the save silently, with no toast and no
                            // navigation.
                            if (videoF.exists() == false) {
                                return;
                            }
                            Uri videoUri = Uri.fromFile(videoF);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);
                            sendBroadcast(intent);

                            ToastUtils.showToastRes(TemplateVideoPreviewActivity.this, R.string.preview_save_done, Toast.LENGTH_SHORT);


                            Intent home_screen = new Intent(TemplateVideoPreviewActivity.this, getHomeActivityClass());
                            home_screen.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(home_screen);
                            finish();
                        }
                        break;

                    // Posted by every onResume, so the video and its placeholder reload each time
                    // the screen returns.
                    case 4:
                        loadVideo();
                        break;
                }
            }
        };

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Back key is acted on, super is never called, and false is returned for every
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!finished) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                    popup = null;
                } else {
                    goBack();
                }
            } else {
                Intent intent = new Intent(this, getHomeActivityClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The subclass hook runs before the view is sized and the video is queued.
        onPreviewResume();

        if (videoRatioMode == 0) {
            videoView.getLayoutParams().height = ScreenUtils.getScreenHeight(this);
            videoView.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
        } else if (videoRatioMode == 1) {
            videoView.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
            // Mode 1 on a 1080 px wide screen gives a height of 1080 × 4 / 3 = 1440 px; modes
            // other than 0 and 1 give a 1080 × 1080 square.
            videoView.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(this) * 4.0F / 3.0F);
        } else {
            videoView.getLayoutParams().width = ScreenUtils.getScreenWidth(this);
            videoView.getLayoutParams().height = ScreenUtils.getScreenWidth(this);
        }

        // Posted rather than called, so loading runs on a later main-loop turn, after onResume
        // returns.
        messageHandler.sendEmptyMessage(4);

    }

    protected void goBack() {
        // Unlike the finished branch of Back, this pauses a playing video before leaving for the
        // home class.
        if (videoView.isPlaying()) {
            videoView.pause();
        }

        Intent home_screen = new Intent(TemplateVideoPreviewActivity.this, getHomeActivityClass());
        home_screen.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(home_screen);

        finish();

        overridePendingTransition(0, 0);
    }

    /**
     * Empty by default; save, share and the finished Back pass their event tags here.
     */
    public void trackEvent(String eventTag) {

    }

    /**
     * Called at the start of every onResume.
     */
    public void onPreviewResume() {
    }

    /**
     * Every exit builds an Intent from this class, so it must return a real activity class.
     */
    public Class getHomeActivityClass() {
        return null;
    }

}
