/*
 * Shows a just-captured photo or video and offers save, delete, share, edit and back actions on
 * it. Intent extras read in onCreate pick the mode. A "videopath" extra plays that video in a
 * looping VideoView. Otherwise a bitmap is loaded from the "SelectPicturePath" content URI or read
 * from the file at "bitmapio"; it may be time-stamped on a background thread and written back to
 * that file. Background threads reach the views through a Handler with numbered messages. The
 * saved flag and savedPath link the save, share and edit actions to how delete and back behave
 * later.
 */
package camera.best.libfacestickercamera.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import camera.best.libfacestickercamera.R;
import camera.best.libfacestickercamera.util.BitmapFileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.ixvoro.sys.bitmap.AsyncBitmapLoader;
import org.ixvoro.sys.resource.BitmapCallback;
import org.ixvoro.sys.io.save.BitmapSaver;
import org.ixvoro.sys.io.save.OnSaveListener;
import org.ixvoro.sys.io.save.SaveDir;
import org.ixvoro.sys.util.ScreenUtils;

/**
 * Base activity for the preview screen. Subclasses must name the home activity. The main and
 * editor classes default to null and are used as they are unless overridden.
 */
public abstract class TemplateStickerPreviewActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener {
    private int screenHeight, screenWidth;
    private String savedPath;
    protected String videoPath;
    /**
     * Becomes true once the media has been saved, shared or sent to the editor. After that, back
     * goes straight home instead of asking first, and delete removes the saved copy.
     */
    protected Boolean saved = false;
    /**
     * Set when the preview comes from a picked image rather than from a capture. Back then returns
     * home without a dialog, whatever saved holds.
     */
    private Uri selectPictureUri;
    /**
     * timeState is compared against "open" to turn on stamping. bitmapIoPath is the file the
     * captured bitmap is read from and, when stamped, rewritten to.
     */
    private String timeState, bitmapIoPath;
    private boolean timeStamped = false;
    private String timeFormat;
    /**
     * Text drawn on the image by addWatermarkAndSave. It stays empty unless stamping is on.
     */
    private String timeText = "";
    /**
     * The bitmap held on the main thread for display and for every JPEG save. It is recycled on
     * reload, on a failed save and in onDestroy.
     */
    private Bitmap previewBitmap;
    private ImageView previewImage;
    protected VideoView videoView;
    private View saveLayout, deleteLayout, shareLayout, editorLayout;
    private PopupWindow popupWindow;
    private Handler handler;
    private int pendingState = 0;
    /**
     * Preview height in pixels, worked out in initViews. It is shared by the image and video
     * views.
     */
    private int previewSize = 0;
    /**
     * Taken from the "video_ratio" extra, with 4/3 as the default. Each view's width is the height
     * divided by this ratio.
     */
    private float videoRatio;
    private String shareActivityName, shareVideoActivityName;
    private LinearLayout bottomTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stickerpreview);
        // Screen size is read before initViews, which needs screenWidth to compute previewSize.
        screenHeight = ScreenUtils.getScreenHeight(getApplicationContext());
        screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
        shareActivityName = getIntent().getStringExtra("ShareActivity");
        videoRatio = getIntent().getFloatExtra("video_ratio", 4f / 3f);
        shareVideoActivityName = getIntent().getStringExtra("ShareVideoActivity");
        bitmapIoPath = getIntent().getStringExtra("bitmapio");
        timeState = getIntent().getStringExtra("time_state");
        timeFormat = getIntent().getStringExtra("time_format");
        selectPictureUri = getIntent().getParcelableExtra("SelectPicturePath");
        videoPath = getIntent().getStringExtra("videopath");
        // Every extra must be read before this call, since initViews chooses video or image mode
        // from them.
        initViews();
    }

    public Class getMainActivityClass() {
        return null;
    }

    /**
     * Target of every return-home path: back, delete and the exit dialog.
     */
    public abstract Class getHomeActivityClass();

    public Class getEditorActivityClass() {
        return null;
    }

    private void initViews() {
        saveLayout = findViewById(R.id.ly_save);
        // Save is routed through message 1 to the handler, which runs the save on the main thread.
        saveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handler.sendEmptyMessage(1);
            }
        });
        deleteLayout = findViewById(R.id.ly_delete);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
        findViewById(R.id.camera_setting_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same three-way choice as onKeyDown. A picked image or a saved result goes home.
                // Unsaved media first closes an open popup, or else asks before leaving.
                if (selectPictureUri != null) {
                    previewImage.setImageBitmap(null);
                    Intent intent = new Intent(TemplateStickerPreviewActivity.this, getHomeActivityClass());
                    // The same flag value and zero transitions are used on every return-home path
                    // in this class.
                    intent.setFlags(65536);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else if (!saved) {
                    if ((popupWindow != null) && (popupWindow.isShowing())) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    } else {
                        showExitDialog();
                    }
                } else {
                    previewImage.setImageBitmap(null);
                    Intent intent = new Intent(TemplateStickerPreviewActivity.this, getHomeActivityClass());
                    intent.setFlags(65536);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
        shareLayout = findViewById(R.id.ly_share);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                shareMedia();
            }
        });
        editorLayout = findViewById(R.id.ly_editor);
        editorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The editor gets a fresh JPEG copy of the current bitmap. Its URI is passed under
                // "SelectPicturePath", the key this activity also reads. A failed save opens
                // nothing and leaves saved unchanged.
                BitmapSaver.saveBitmap(getApplicationContext(),
                        previewBitmap,
                        SaveDir.PICTURESAPPDIR,
                        Bitmap.CompressFormat.JPEG,
                        new OnSaveListener() {
                            public void onSaved(String path, Uri uri) {
                                if (uri != null) {
                                    Intent intent = new Intent(TemplateStickerPreviewActivity.this, getEditorActivityClass());
                                    intent.putExtra("SelectPicturePath", uri);
                                    startActivityForResult(intent, 272);
                                    // Storing the path lets a later delete remove this JPEG
                                    // through deleteImage.
                                    saved = true;
                                    savedPath = path;
                                }
                            }

                            public void onSaveFailed(Exception e) {

                            }
                        });
            }
        });
        previewImage = (ImageView) findViewById(R.id.img_preview);
        videoView = (VideoView) findViewById(R.id.vv_main_vedio);
        bottomTool = (LinearLayout) findViewById(R.id.bottom_tool);

        //这里固定住图片的宽高
        previewSize = (int) ((screenWidth - ScreenUtils.dip2px(getApplicationContext(), 50f)) * 3 / 4.0);

        // Only the exact value "open" turns stamping on. Any other non-null value turns it off,
        // and a null value leaves it off.
        if (timeState != null) {
            if ("open".equals(timeState)) {
                timeStamped = true;
            } else {
                timeStamped = false;
            }
        }
        if (timeStamped) {
            // A missing format falls back to code "1", the year-first layout in formatTime.
            if (timeFormat == null) {
                timeFormat = "1";
            }
            timeText = formatTime(timeFormat);
        }
        if (videoPath != null) {
            // In video mode the edit action is hidden, so previewBitmap is never filled in this
            // mode.
            editorLayout.setVisibility(View.GONE);
            setupVideo();
        } else {
            videoView.setVisibility(View.GONE);
            // Example: previewSize 697 with ratio 4/3 gives width (int)(697 / 1.333...) = 522 and
            // height 697.
            previewImage.getLayoutParams().width = (int) ((float) previewSize / videoRatio);
            previewImage.getLayoutParams().height = previewSize;
            loadPreviewBitmap();
        }
        // Created on the main thread during onCreate, so every message and posted Runnable runs
        // there. That lets background threads touch the views and previewBitmap safely. Message 1
        // saves, 2 shows the stamped bitmap, 3 shows the loaded bitmap if there is one, and 4
        // starts the video.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                int i = msg.what;
                if (i == 1) {
                    // An image must first be written out as a JPEG before the dialog can report
                    // it. A video is already a file, so only the dialog is shown.
                    if (videoPath == null) {
                        BitmapSaver.saveBitmap(getApplicationContext(),
                                previewBitmap,
                                SaveDir.PICTURESAPPDIR,
                                Bitmap.CompressFormat.JPEG,
                                new OnSaveListener() {
                                    public void onSaved(String path, Uri uri) {
                                        savedPath = path;
                                        showSaveDialog();
                                    }

                                    public void onSaveFailed(Exception e) {
                                        // A failed save frees the bitmap, so previewBitmap is null
                                        // afterwards and later saves or shares get null.
                                        if ((previewBitmap != null) && (!previewBitmap.isRecycled())) {
                                            previewBitmap.recycle();
                                            previewBitmap = null;
                                        }
                                    }
                                });
                    } else {
                        showSaveDialog();
                    }
                } else if (i == 2) {
                    // Sent at the end of the stamping thread. By then the Runnable posted earlier
                    // has already swapped in the stamped copy, because both go through the same
                    // queue in order.
                    previewImage.setImageBitmap(previewBitmap);
                } else if (i == 3) {
                    if (previewBitmap != null) {
                        previewImage.setImageBitmap(previewBitmap);
                    }
                } else if (i == 4) {
                    videoView.start();
                }
            }
        };
    }

    private void loadPreviewBitmap() {
        // The view is cleared before the old bitmap is recycled, so it never draws a recycled
        // bitmap.
        previewImage.setImageBitmap(null);
        if ((previewBitmap != null) && (!previewBitmap.isRecycled())) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        if (selectPictureUri != null) {
            // Target size for the async loader. For example, a screen width of 1080 gives
            // (int)(1080 * 3 / 4f) = 810.
            int i = (int) (ScreenUtils.getScreenWidth(this) * 3 / 4f);
            AsyncBitmapLoader.loadBitmap(this, selectPictureUri, i, new BitmapCallback() {
                public void onBitmapLoaded(Bitmap bitmap) {
                    // A null or recycled result is ignored, which leaves previewBitmap null and
                    // the view empty.
                    if ((bitmap == null) || (bitmap.isRecycled())) {
                        return;
                    }
                    previewBitmap = bitmap;
                    previewImage.setImageBitmap(previewBitmap);
                }
            });
        } else {
            // This is a synchronous file read on the calling thread. If it yields nothing usable,
            // no message is sent and the view stays empty.
            previewBitmap = BitmapFileUtils.readBitmap(bitmapIoPath);
            if ((previewBitmap != null) && (!previewBitmap.isRecycled())) {
                if (timeStamped) {
                    addWatermarkAndSave();
                } else {
                    // The bitmap is shown through message 3 from a helper thread after a 500 ms
                    // sleep. initViews assigns handler only after this method returns, and the
                    // thread reads the field only once its sleep ends.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            handler.sendEmptyMessage(3);
                        }
                    }).start();
                }
            }
        }
    }

    // Draws the time stamp onto the preview bitmap and writes it back to its file.
    private void addWatermarkAndSave() {
        new Thread(new Runnable() {
            public void run() {
                // The file is read again if the bitmap was cleared or recycled between the check
                // in loadPreviewBitmap and this thread starting.
                if ((previewBitmap == null) || (previewBitmap.isRecycled())) {
                    previewBitmap = BitmapFileUtils.readBitmap(bitmapIoPath);
                }
                int width = previewBitmap.getWidth();
                int height = previewBitmap.getHeight();

                Bitmap bitmap;
                Canvas canvas;
                Paint paint;
                try {
                    // Stamping draws onto a new ARGB_8888 copy of the same size rather than
                    // changing the source bitmap.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStrokeWidth(5f);
                    paint.setColor(Color.WHITE);
                    // Text size goes up in steps with image width. Widths under 480 use 10 and
                    // widths of 1920 or more use 70. Example: width 1080 falls in the under-1200
                    // step, so the size is 40.
                    int i = 50;
                    if (width < 240) {
                        i = 10;
                    } else if (width < 480) {
                        i = 10;
                    } else if (width < 768) {
                        i = 20;
                    } else if (width < 960) {
                        i = 30;
                    } else if (width < 1200) {
                        i = 40;
                    } else if (width < 1536) {
                        i = 50;
                    } else if (width < 1920) {
                        i = 60;
                    } else {
                        i = 70;
                    }
                    paint.setTextSize(i);
                    int j = (int) paint.measureText(timeText);
                    canvas.drawBitmap(previewBitmap, 0f, 0f, paint);
                    // The text's right edge sits half a text size in from the right, and its
                    // baseline half a text size up from the bottom. Example: width 1080, height
                    // 1440, size 40 and a measured width of 300 give x = 1080 - 300 - 20 = 760 and
                    // y = 1440 - 20 = 1420.
                    canvas.drawText(timeText, width - j - i / 2, height - i / 2, paint);
                    canvas.save();
                    canvas.restore();
                    // The source is recycled only after it has been drawn into the copy. The
                    // identity check keeps the new bitmap from being recycled. The swap and the
                    // recycle run on the main thread, which also reads previewBitmap.
                    final Bitmap source = previewBitmap;
                    final Bitmap stamped = bitmap;
                    handler.post(new Runnable() {
                        public void run() {
                            if ((source != null) && (!source.isRecycled()) && (source != stamped)) {
                                source.recycle();
                            }
                            previewBitmap = stamped;
                        }
                    });
                    try {
                        // The old file is removed and then rewritten with the stamped copy.
                        // previewBitmap points to the copy whether or not the write succeeds.
                        BitmapFileUtils.deleteFile(bitmapIoPath);
                        BitmapFileUtils.writeBitmap(bitmapIoPath, bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Looks up the image in MediaStore by its _data path. If a row matches, it is deleted through
     * its content URI, and success means exactly one row was removed. With no match, the file is
     * deleted directly if it exists. Any exception gives false, and the cursor is always closed.
     */
    private boolean deleteImage(String path) {
        boolean result = false;
        Cursor cursor = null;
        try {
            ContentResolver resolver = getContentResolver();
            cursor = MediaStore.Images.Media.query(resolver,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_data=?", new String[]{path}, null);
            if (cursor.moveToFirst()) {
                long l = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, l);
                if (getContentResolver().delete(uri, null, null) == 1) {
                    result = true;
                }
            } else {
                File file = new File(path);
                if (file.exists()) {
                    result = file.delete();
                }
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player starts on preparation and loops, so the preview repeats with no user
        // controls.
        mp.start();
        mp.setLooping(true);
    }

    private void setupVideo() {
        // Sized like the image view: width is previewSize divided by videoRatio, and height is
        // previewSize.
        videoView.getLayoutParams().width = (int) (previewSize / videoRatio);
        videoView.getLayoutParams().height = previewSize;
        videoView.setVideoURI(Uri.parse(videoPath));
        MediaController mediaController = new MediaController(this);
        // The controller is bound to the view as its player, but the view itself gets no
        // controller, so no playback controls are shown.
        videoView.setMediaController(null);
        mediaController.setMediaPlayer(videoView);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and calls no completion listener.
                return true;
            }
        });
    }

    /**
     * Removes the video from the media store, or deletes the file directly when it is not indexed.
     */
    protected boolean deleteVideo(String path) {
        boolean result = false;
        Log.i("devlog", "videoPath:" + path);
        ContentResolver resolver = getContentResolver();
        // Unlike deleteImage, a null cursor here is handled by going straight to the direct file
        // delete, and there is no catch around the query.
        Cursor cursor = resolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data=?", new String[]{path}, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            long l = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, l);
            if (getContentResolver().delete(uri, null, null) == 1) {
                result = true;
            }
            Log.i("devlog", "videoPath:" + path + "  1   result:" + result);
        } else {
            File file = new File(path);
            Log.i("devlog", "videoPath:" + path + "  2");
            if (file.exists()) {
                Log.i("devlog", "videoPath:" + path + "  3");
                result = file.delete();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // If the file still exists after the attempt, a scan broadcast and a
        // MediaScannerConnection scan are both sent so the media index picks it up again.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                Intent it = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(it);
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
            }
        }
        return result;
    }

    protected void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.dialog_message);
        dialog.setTitle(R.string.dialog_prompt);
        dialog.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        returnToHome();
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

    protected void showDeleteDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setMessage(R.string.dialog_delete_message);
        dialog.setPositiveButton(R.string.dialog_ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Image mode deletes the saved JPEG only if one was made. Video mode always
                // deletes the video file. In both cases the screen then returns home.
                if (saved || videoPath != null) {
                    if (videoPath == null) {
                        deleteImage(savedPath);
                    } else {
                        deleteVideo(videoPath);
                    }
                }
                previewImage.setImageBitmap(null);

                // Playback is paused before leaving so the looping player does not keep running
                // during the transition.
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                Intent intent = new Intent(TemplateStickerPreviewActivity.this, getHomeActivityClass());
                intent.setFlags(65536);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    protected void showSaveDialog() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setMessage(R.string.dialog_save_message);
        // The confirm action sits on the negative button. Pressing it is what sets saved; leaving
        // the dialog any other way leaves saved unchanged.
        dialog.setNegativeButton(R.string.dialog_ok, new OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {

                saved = true;
                dialog.dismiss();

                // A video is made known to the media scanner only now, and only if its file still
                // exists.
                if (videoPath != null) {
                    File file = new File(videoPath);
                    if (!file.exists()) {
                        return;
                    }
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                }
            }
        });
        dialog.create().show();
    }

    protected void returnToHome() {
        previewImage.setImageBitmap(null);
        // Mirrors the delete path's cleanup: clear the image, pause any playback, and go home
        // without a transition.
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        Intent intent = new Intent(this, getHomeActivityClass());
        intent.setFlags(65536);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * A video is shared by path to the class named in "ShareVideoActivity". An image is first
     * saved as JPEG, and its path goes to the class named in "ShareActivity". If the class
     * is not found, nothing opens and saved is left unchanged.
     */
    protected void shareMedia() {
        // A scan broadcast for the video is sent before the share screen opens, if the file
        // exists.
        if (videoPath != null) {
            if (videoPath != null) {
                File file = new File(videoPath);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(intent);
                }
            }
            try {
                Intent intent = new Intent(this, Class.forName(shareVideoActivityName));
                intent.putExtra("uri", videoPath);
                startActivityForResult(intent, 272);
                // saved is set only after the share activity has started. A ClassNotFoundException
                // skips this line.
                saved = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            BitmapSaver.saveBitmap(getApplicationContext(),
                    previewBitmap,
                    SaveDir.PICTURESAPPDIR,
                    Bitmap.CompressFormat.JPEG,
                    new OnSaveListener() {
                        public void onSaved(String path, Uri uri) {
                            // Sharing an image writes a new JPEG each time. Its file path, not its
                            // URI, goes into the "uri" extra.
                            if (uri != null) {
                                try {
                                    Intent intent = new Intent(TemplateStickerPreviewActivity.this, Class.forName(shareActivityName));
                                    intent.putExtra("uri", path);
                                    startActivityForResult(intent, 272);
                                    saved = true;
                                    savedPath = path;
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        public void onSaveFailed(Exception e) {

                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request that comes back with result code 273 closes this screen and opens the main
        // activity with FLAG_ACTIVITY_CLEAR_TOP and "backhome" set to true. Every other result is
        // ignored.
        if (resultCode == 273) {
            finish();
            Intent intent = new Intent();
            intent.setClass(this, getMainActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("backhome", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is detached before recycling so it never draws a recycled bitmap.
        previewImage.setImageBitmap(null);
        if ((previewBitmap != null) && (!previewBitmap.isRecycled())) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key uses the same three-way choice as the on-screen back button. It returns
        // true so the default finish does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectPictureUri != null) {
                previewImage.setImageBitmap(null);
                Intent intent = new Intent(this, getHomeActivityClass());
                intent.setFlags(65536);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else if (!saved) {
                if ((popupWindow != null)
                        && (popupWindow.isShowing())) {
                    popupWindow.dismiss();
                    popupWindow = null;
                } else {
                    showExitDialog();
                }
            } else {
                previewImage.setImageBitmap(null);
                Intent intent = new Intent(this, getHomeActivityClass());
                intent.setFlags(65536);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause() {
        super.onPause();
        // Runs in both modes. In image mode the hidden VideoView has no video, so pausing it does
        // nothing visible.
        videoView.pause();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds five versions of the current time and picks one by formatCode. Code 1 gives
     * yyyy-MM-dd, 2 gives MM/dd/yy, 3 gives MM/dd/yyyy and 4 gives MM.dd.yyyy. Any other number
     * keeps the MM-dd-yy default. All of them use 12-hour hh:mm.
     */
    private String formatTime(String formatCode) {
        long l = System.currentTimeMillis();
        SimpleDateFormat dateFormatMdyShort = new SimpleDateFormat("MM-dd-yy hh:mm");
        SimpleDateFormat dateFormatYmd = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        SimpleDateFormat dateFormatSlashShort = new SimpleDateFormat("MM/dd/yy hh:mm");
        SimpleDateFormat dateFormatSlashLong = new SimpleDateFormat("MM/dd/yyyy hh:mm");
        SimpleDateFormat dateFormatDotLong = new SimpleDateFormat("MM.dd.yyyy hh:mm");
        GregorianCalendar calendar = new GregorianCalendar();
        String amPm;
        // The suffix is " AM" when calendar field 9 is 0 and " PM" otherwise. It is read from a
        // separate calendar, not from the millisecond value l.
        if (calendar.get(9) == 0) {
            amPm = " AM";
        } else {
            amPm = " PM";
        }
        String time = dateFormatMdyShort.format(new Date(l))
                + amPm;
        String timeCode1 = dateFormatYmd.format(new Date(l))
                + amPm;
        String timeCode2 = dateFormatSlashShort.format(new Date(l))
                + amPm;
        String timeCode3 = dateFormatSlashLong.format(new Date(l))
                + amPm;
        String timeCode4 = dateFormatDotLong.format(new Date(l))
                + amPm;
        // Integer.valueOf throws NumberFormatException for text that is not a number. Example: "3"
        // with the time 2:05 PM on March 7, 2024 gives "03/07/2024 02:05 PM".
        int i = Integer.valueOf(formatCode);
        if (i == 1) {
            time = timeCode1;
        } else if (i == 2) {
            time = timeCode2;
        } else if (i == 3) {
            time = timeCode3;
        } else if (i == 4) {
            time = timeCode4;
        }
        return time;
    }
}
