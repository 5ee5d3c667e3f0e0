/*
 * Shows a captured result either as a still bitmap, read from the static ImageState.sourceBitmap,
 * or as a looping video, depending on whether the "videopath" extra is present. onCreate reads the
 * extras and binds the views, and onResume then loads the bitmap or sizes and starts the video.
 * Save posts message 1 to a main-looper handler. For a photo that handler writes the bitmap as a
 * JPEG under DCIM; for a video it asks the media scanner to index the file; either way it then
 * opens the subclass's back activity. The finished flag is set by save, share and the editor
 * launch, and it changes Back from goBack to a direct return; keepBitmap stops onDestroy from
 * recycling the shared bitmap once the editor takes it over.
 */
package camera.best.libkirakriacamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import camera.best.libkirakriacamera.R;
import camera.best.libkirakriacamera.image.BitmapSaver;
import camera.best.libkirakriacamera.image.ImageSaver;
import camera.best.libkirakriacamera.image.ImageState;
import org.ixvoro.image.ToastUtils;

import java.io.File;

import org.ixvoro.sys.io.save.SaveDir;
import org.ixvoro.sys.util.ScreenUtils;

public abstract class TemplateStickerPreviewActivity extends AppCompatActivity {

    /**
     * When null, sharing a photo opens getShareActivityClass(); otherwise the class with this
     * fully qualified name is loaded by reflection.
     */
    private String shareActivityName;
    private int screenWidth, screenHeight;
    private Bitmap previewBitmap;
    private ImageView previewImage;
    private VideoView videoView;
    private String videoPath, savedPath;
    private PopupWindow popup;
    private View editorButton;
    private boolean keepBitmap = false;//是否保留Bitmap，不做清理
    private String shareVideoClassName;
    private boolean timeOpen = false;
    private String timeState;//时间状态
    private String timeFormat;//时间样式
    /**
     * Once true, Back no longer goes through goBack and its video pause; it just starts the back
     * activity.
     */
    private Boolean finished = false;
    private float picRatio = 1f;
    private boolean fromAlbum = false;
    /**
     * 0 gives the video preview a 9:16 width-to-height box in onResume, and any other value gives
     * 3:4.
     */
    private int videoRatioMode;

    /**
     * Bound to the main looper so the save and the activity switch run on the UI thread; only
     * message 1 is handled, and other what values are ignored.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (videoPath != null) {
                        // Set before the file check, so Back treats the screen as finished even
                        // when the file is absent and the method returns early.
                        finished = true;

                        File videoF = new File(videoPath);
                        if (videoF.exists() == false) {
                            return;
                        }
                        Uri videoUri = Uri.fromFile(videoF);
                        // The scan broadcast makes the media store index a file that is already on
                        // disk, so saving a video makes no copy.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);
                        sendBroadcast(intent);

                        Intent home_screen = new Intent(TemplateStickerPreviewActivity.this, getBackActivityClass());
                        home_screen.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(home_screen);
                        finish();
                        // The no-animation flag together with overridePendingTransition(0, 0)
                        // after finish turns off both the opening and the closing transition.
                        overridePendingTransition(0, 0);
                    } else {
                        // Photo branch: navigation happens only inside onSaved, so the screen
                        // stays until the saver reports a written file.
                        BitmapSaver.saveBitmap(getApplicationContext(), previewBitmap, SaveDir.DCIM, Bitmap.CompressFormat.JPEG, new ImageSaver.SaveCallback() {
                            @Override
                            public void onSaved(String path, Uri uri) {
                                savedPath = path;
                                finished = true;

                                if (videoPath != null) {
                                    File videoF = new File(videoPath);
                                    if (videoF.exists() == false) {
                                        return;
                                    }

                                    Uri videoUri = Uri.fromFile(videoF);
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);
                                    sendBroadcast(intent);
                                }

                                ToastUtils.showToastRes(getApplicationContext(), R.string.preview_save_done, Toast.LENGTH_SHORT);

                                Intent home_screen = new Intent(TemplateStickerPreviewActivity.this, getBackActivityClass());
                                home_screen.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(home_screen);
                                finish();
                                overridePendingTransition(0, 0);

                            }

                            @Override
                            public void onProgress(int progress) {
                                // do nothing
                            }

                            @Override
                            public void onError(Exception e) {
                                // The bitmap is still shown and may be saved again, so it is
                                // left for onDestroy.
                            }
                        });
                    }
                    break;
            }
        }
    };
    private int playerHeight = 0;

    /**
     * For a video, the file is scanned if it exists, then the class named by the
     * ShareVideoActivity extra gets the path under "uri" with request code 272. For a photo, the
     * bitmap is saved first, and the share activity gets the content Uri string, the file path and
     * the bitmap width. finished is set only after startActivity, so a failed class lookup leaves
     * Back unchanged.
     */
    protected void shareResult() {
        if (videoPath != null) {
            File videoF = new File(videoPath);
            if (videoF.exists()) {
                Uri videoUri = Uri.fromFile(videoF);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri);
                sendBroadcast(intent);
            }

            try {
                Intent intent = new Intent(this, Class.forName(shareVideoClassName));
                intent.putExtra("uri", videoPath);
                startActivityForResult(intent, 272);
                finished = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            BitmapSaver.saveBitmap(getApplicationContext(), previewBitmap, SaveDir.DCIM, Bitmap.CompressFormat.JPEG, new ImageSaver.SaveCallback() {
                @Override
                public void onSaved(String path, Uri uri) {
                    // A null Uri from the saver ends sharing without any message, and finished
                    // stays false.
                    if (uri != null) {
                        try {
                            Intent intent;
                            if (shareActivityName == null) {
                                intent = new Intent(TemplateStickerPreviewActivity.this, getShareActivityClass());
                            } else {
                                intent = new Intent(TemplateStickerPreviewActivity.this, Class.forName(shareActivityName));
                            }
                            intent.putExtra("keyShareBmp", uri.toString());
                            intent.putExtra("keyShareBmpPath", path);
                            intent.putExtra("shareBmpWidth", previewBitmap.getWidth());
                            startActivity(intent);
                            finished = true;


                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }

                @Override
                public void onProgress(int progress) {

                }
            });
        }
    }


    /**
     * Must run after readIntentExtras and after the screen size is read, since playerHeight, the
     * time defaults and which of the editor button and the video view is hidden all depend on
     * them.
     */
    private void initViews() {
        findViewById(R.id.img_save).setOnClickListener(this::onSaveClick);
        findViewById(R.id.ly_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.ly_share).setOnClickListener(this::onShareClick);
        editorButton = findViewById(R.id.img_editor);
        editorButton.setOnClickListener(this::onEditorClick);

        previewImage = (ImageView) findViewById(R.id.img_preview);

        videoView = (VideoView) findViewById(R.id.vv_main_vedio);

        // Three quarters of the height left after a 50 dp strip; on a 1920 px screen where dip2px
        // gives 150 px, that is 3 × (1920 − 150) / 4 = 1327 px after truncation.
        playerHeight = (int) (3 * (screenHeight - ScreenUtils.dip2px(getApplicationContext(), 50)) / 4.0);//预览视频的高度;

        // 获取 时间 状态
        if (null != timeState) {
            // Only the exact string "open" turns the time on; any other non-null value turns it
            // off, and a missing extra keeps the default false.
            timeOpen = ("open".equals(timeState)) ? true : false;
        }
        if ((timeOpen) && null == timeFormat) {
            // Style "1" is the fallback when the time is on but no style was passed.
            timeFormat = "1";
        }

        // The editor (hidden by the layout) is hidden for videos, and the video view for photos.
        if (videoPath != null) {
            editorButton.setVisibility(View.GONE);
        } else {

            videoView.setVisibility(View.GONE);
        }
    }

    private void onSaveClick(View view) {
        // Posting defers the save to a later main-loop turn, and the handler chooses the photo or
        // the video path.
        messageHandler.sendEmptyMessage(1);
    }

    private void onShareClick(View view) {
        shareResult();
    }

    private void onEditorClick(View view) {
        // Disabled so a second tap cannot start another editor before this activity finishes.
        editorButton.setEnabled(false);

        // Must be set before finish so that onDestroy leaves ImageState.sourceBitmap and
        // previewBitmap unrecycled for the editor.
        keepBitmap = true;

        Intent intent = new Intent(this, getEditorActivityClass());
        intent.putExtra("isFromCameraPreview", true);
        startActivityForResult(intent, 272);

        finished = true;

        finish();
    }

    /**
     * Same decision as the Back key in onKeyDown: an open popup is only dismissed, an unfinished
     * screen goes through goBack, and a finished one starts the back activity, here without the
     * no-animation flag.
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

            // Clears the view's reference before leaving, so the bitmap that onDestroy recycles is
            // no longer attached to it.
            previewImage.setImageBitmap(null);

            Intent intent = new Intent(this, getBackActivityClass());
            startActivity(intent);
            finish();
        }

    }

    /**
     * Every input comes from the launching intent; absent extras give null strings, false, ratio 1
     * and video mode 0, and a null videopath selects photo mode.
     */
    private void readIntentExtras() {
        shareVideoClassName = getIntent().getStringExtra("ShareVideoActivity");

        fromAlbum = getIntent().getBooleanExtra("isFromAblum", false);

        timeState = getIntent().getStringExtra("time_state");//时间状态
        timeFormat = getIntent().getStringExtra("time_format");//时间样式

        picRatio = getIntent().getFloatExtra("pic_ratio", 1);
        Log.i("lucaratio", "preview pic_ratio:" + picRatio);

        videoPath = getIntent().getStringExtra("videopath");
        videoRatioMode = getIntent().getIntExtra("videoradio", 0);
    }

    /**
     * The bitmap is not carried in the intent but read from the static field, so the caller must
     * set it before launching; a null or recycled bitmap leaves the preview empty.
     */
    private void loadPreviewBitmap() {
        previewImage.setImageBitmap(null);

        previewBitmap = ImageState.sourceBitmap;
        if (null != previewBitmap && !previewBitmap.isRecycled()) {
            previewImage.setImageBitmap(previewBitmap);
        }
    }

    private void playVideo() {
        // The controller and the view are linked both ways so the controls drive this view, and
        // the prepared listener then loops playback without end.
        MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);
        mc.setMediaPlayer(videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("xlb", "video view ERROr:" + what + "   extra:" + extra);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener.
                return true;
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so the window is set up first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_kirakriapreview);

        screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        screenHeight = ScreenUtils.getScreenHeight(getApplicationContext());

        // Extras are read first, then initViews uses them, and onResume later relies on
        // playerHeight and the bound views.
        readIntentExtras();
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Recycles the shared source bitmap and this screen's reference unless keepBitmap was set;
        // previewBitmap normally points at the same object, so the second isRecycled check then
        // skips it.
        super.onDestroy();

        previewImage.setImageBitmap(null);

        if (null != ImageState.sourceBitmap && !ImageState.sourceBitmap.isRecycled() && !keepBitmap) {
            ImageState.sourceBitmap.recycle();
            ImageState.sourceBitmap = null;
        }

        // keepBitmap guards this field as well as the static reference above.
        if (null != previewBitmap && !previewBitmap.isRecycled() && !keepBitmap) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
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

                previewImage.setImageBitmap(null);

                Intent intent = new Intent(this, getBackActivityClass());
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

        if (videoPath == null) {

            loadPreviewBitmap();

        } else {

            //-- 设置预览视频比例
            if (videoRatioMode == 0) {
                // With playerHeight 1327, mode 0 gives 9 × 1327 / 16 = 746 px of width, and other
                // modes give 3 × 1327 / 4 = 995 px.
                videoView.getLayoutParams().width = (int) (9 * playerHeight / 16.0);
            } else {
                videoView.getLayoutParams().width = (int) (3 * playerHeight / 4.0);
            }
            videoView.getLayoutParams().height = playerHeight;
            videoView.requestLayout();
            playVideo();
        }
    }

    /**
     * Exit for an unfinished screen: clears the preview, pauses a playing video, then opens the
     * back activity with transitions off.
     */
    protected void goBack() {
        previewImage.setImageBitmap(null);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        Intent intent = new Intent(this, getBackActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();

        overridePendingTransition(0, 0);
    }

    /**
     * Opened by the editor button with isFromCameraPreview set and request code 272.
     */
    public abstract Class<? extends Activity> getEditorActivityClass();

    /**
     * Target of every exit from this screen: save, Back and goBack.
     */
    public abstract Class<? extends Activity> getBackActivityClass();

    /**
     * Used for photo shares only when shareActivityName is null.
     */
    public abstract Class<? extends Activity> getShareActivityClass();
}
