/*
 * Drives the screen shown after a slideshow or audio render: it either receives a finished file
 * path in the "uri" extra, or a VideoConvertParam in the "param" extra, which it hands to
 * ConvertService unless the output already exists. Progress flows from the service's broadcasts
 * through ConvertReceiver into progressHandler, which updates the bar and, on the value 111 sent
 * by onConvertDone, switches to the finished state. A watchdog, convertCheckTask, polls every 2
 * seconds and treats a vanished service as a failure. Afterwards the user can share, save, open,
 * preview or set a ringtone; each path resolves a content URI once through ensureOutputUri.
 * Results return codes 2007 or 2008 with an "isSaved" extra.
 */
package org.ixvoro.slideshow.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritec.photoeditor.videoeditor.ad.AdConfig;
import com.zenritec.photoeditor.videoeditor.ad.AdmobNaitveAd;

import java.io.File;
import java.util.List;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.kirakriarecord.activity.StarLighPicVideoActivity;
import org.ixvoro.kirakriarecord.activity.StarLightPreviewActivity;
import org.ixvoro.rate.FeedbackMailer;
import org.ixvoro.rate.RateManager;
import org.ixvoro.rate.RatePrefs;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.ad.ShareRec;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.save.ConvertService;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.slideshow.utils.ConfirmDialog;
import org.ixvoro.slideshow.utils.DraftStorage;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.share.SaveTargets;
import org.ixvoro.sys.util.ScreenUtils;
import org.norratec.ringtone.media.MediaPathResolver;

/**
 * The flags converting, stopRequested and exitRequested, together with convertingOverlay's
 * visibility, are shared by the receiver, the watchdog and the click handlers; they decide which
 * result code and "isSaved" value the activity finishes with.
 */
public class ShareActivity extends FragmentActivityTemplate_two implements IActivity
{

    /**
     * Takes a percentage in msg.arg1. The receiver clamps real progress to 0..99, so only the
     * value 111 posted by onConvertDone enters the finish branch. It is created during field
     * initialisation, so it binds to the looper of the thread that constructs the activity.
     */
    public Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (stopped) return;
            int progress = msg.arg1;
            boolean isFinish = false;
            // A value of 0 leaves the initial process dialog up; the first positive step removes
            // it.
            if (progress > 0)
            {
                dismissProcessDialog();
            }
            progressBar.setProgress(progress);
            // Reached only through onConvertDone, because ConvertReceiver caps real progress at
            // 99.
            if (progress > 100)
            {
                isFinish = true;
                progressText.setText("" + getResources().getString(R.string.share_tip_ok));
                progressText.setTextColor(getResources().getColor(R.color.color_FFA400));
                findViewById(R.id.tv_set_as_ringtone).setVisibility(View.VISIBLE);

                // Keeps the text after the last '/', so "/sdcard/Out/a.mp4" gives "a.mp4"; a path
                // with no slash is kept whole, since lastIndexOf returns -1.
                String name = outputPath.substring(outputPath.lastIndexOf('/') + 1);
                String replace = getResources().getString(R.string.save_status_saved_to) + " : "
                        + getResources().getString(R.string.app_company_name) + "/\n" + name;
                ToastUtils.showToastText(ShareActivity.this, replace, Toast.LENGTH_LONG);
                progressText.setVisibility(View.VISIBLE);
                //slideshow rate 评分
                RatePrefs.incrementInshareSaved(ShareActivity.this);
                new RateManager(false).tryShowRate(ShareActivity.this);
                try
                {
                    // The thumbnail is bounded at 80 dp converted to pixels; thumbnail is bound in
                    // setupRecommendations and is checked for null before use.
                    int max = ScreenUtils.dip2px(ShareActivity.this, 80);
                    Bitmap bitmap = DraftStorage.loadBitmap(outputPath, max, true);
                    if (bitmap!=null && !bitmap.isRecycled() && thumbnail!=null)
                        thumbnail.setImageBitmap(bitmap);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // For example, a prefix of "Processing" and a progress of 42 give "Processing :
                // 42%".
                String text = progressPrefix + " : " + progress + "%";
                progressText.setText(text);
            }
            if (isFinish)
            {
                try
                {
                    // The field is nulled after unregistering so that onDestroy does not
                    // unregister the same receiver a second time.
                    if (convertReceiver != null)
                    {
                        unregisterReceiver(convertReceiver);
                        convertReceiver = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Once the output is complete, a service that is still running is stopped here
                // rather than left until onDestroy.
                if (isConvertServiceRunning())
                {
                    try
                    {
                        Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                        stopService(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Carries the watchdog, the deferred start of conversion, the preview ticks and the ringtone
     * preview reset; every pending callback is removed in onDestroy.
     */
    Handler uiHandler = new Handler();
    
    /**
     * Scheduled first by startConvert 2 seconds after launch, it reposts itself every 2 seconds
     * while converting is true. A normal FINISHED broadcast clears converting, so the chain then
     * ends quietly. If the service disappears while converting is still set, the render is treated
     * as failed.
     */
    private Runnable convertCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            dismissProcessDialog();
            // A stop or exit chosen by the user ends polling; those paths finish through the
            // receiver's SERVER_FINISH or STOPPED branches instead.
            if (stopRequested || exitRequested) return;
            if (converting)
            {
                boolean stillRunning;
                {
                    stillRunning = isConvertServiceRunning();
                }
                // Service gone with no FINISHED broadcast: the user sees an audio or video error,
                // the partial file is deleted, and the activity finishes with code 2007 and
                // isSaved false.
                if (!stillRunning)
                {
                    converting = false;
                    {
                        // proc modes 0, 3 and 4 produce a video, the others audio
                        if (convertParam.procMode != 0 //
                                && convertParam.procMode != 3 //
                                && convertParam.procMode != 4)
                        {
                            ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.output_audio_error), Toast.LENGTH_LONG);
                        }
                        else
                        {
                            ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.output_video_error), Toast.LENGTH_LONG);
                        }
                        if (outputPath != null)
                        {
                            try
                            {
                                File file = new File(outputPath);
                                if (file.exists())
                                {
                                    file.delete();
                                }
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        Intent intent = new Intent();
                        intent.putExtra("isSaved", false);
                        setResult(2007, intent);
                        finish();
                    }
                    return;
                }
                else
                {
                    // Still running, so it checks again in 2 seconds; the chain stops once
                    // converting is false or a stop is requested.
                    uiHandler.postDelayed(convertCheckTask, 2000);
                }
            }
        }
    };
    
    private ImageView thumbnail;
    /**
     * Comes from the "uri" extra or from convertParam.outputFileName; every later file check,
     * share and deletion works on this path.
     */
    private String outputPath;
    private boolean audioOnly = false;
    /**
     * Content URI found by the media scan and cached here; it stays null until a scan reports a
     * non-null URI.
     */
    private Uri outputUri;
    /**
     * True while a media scan is in flight; ensureOutputUri drops any request made during that
     * time.
     */
    private boolean scanning;
    private String progressPrefix;
    /**
     * Set when conversion is scheduled; cleared by the FINISHED, STOPPED and SERVER_FINISH
     * branches or by the watchdog.
     */
    private boolean converting = false;
    private VideoConvertParam convertParam;
    /**
     * Restored from the saved instance state, so a recreated activity treats the output as done
     * and does not render again.
     */
    private boolean alreadySaved = false;
    /**
     * True when launched with a "uri" extra. convertParam is then not loaded, so branches test
     * this flag before reading procMode.
     */
    private boolean fromExternalUri = false;
    /**
     * Its visibility doubles as the busy flag read by checkBusy.
     */
    private FrameLayout convertingOverlay;
    private ProgressBar progressBar;
    private TextView progressText;
    private ViewGroup adContainer;
    private boolean stopped = false;
    private boolean stopRequested = false;
    private boolean exitRequested = false;
    /**
     * Set just before the system write-settings screen opens, so onActivityResult knows to retry
     * setting the ringtone.
     */
    private boolean waitingWriteSettings = false;

    private ShareRec shareRec;
    
    /**
     * Three outcomes. A cached URI is delivered at once on the caller's thread. A scan already in
     * progress drops this callback without ever calling it. Otherwise a scan starts on a new
     * thread and onFileScanned later posts the result to the UI thread.
     */
    private void ensureOutputUri(UriCallback callback)
    {
        if (outputUri != null)
        {
            callback.onUri(outputUri);
            return;
        }
        if (scanning)
        {
            return;
        }
        scanning = true;
        new Thread(() -> scanOutputFile(callback)).start();
    }

    /**
     * Moves the preview and relabels the time as mm:ss; 75000 ms, for example, gives 75 s and
     * shows "01:15".
     */
    private void seekPreview(int msec)
    {
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.seekTo(msec);
                timeText.setText(String.format("%02d:%02d", msec / 1000 / 60,//
                        msec / 1000 % 60));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the ringtone-type chooser. The checked radio button maps to a RingtoneManager type,
     * and any id other than the ringtone or notification buttons falls to TYPE_ALARM; that
     * includes -1, when nothing is checked.
     */
    private void showRingtoneDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.my_progress_dialog);
        final View view = View.inflate(this, R.layout.activity_store_ringtone_dia, null);
        dialog.setContentView(view);
        final RadioGroup rg = view.findViewById(R.id.rg_ringtone_type);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // All three labels are reset to the plain colour first, so only the newly checked
                // one stays highlighted.
                view.<RadioButton> findViewById(R.id.rb_ringtone_type_ringtone).setTextColor(getResources().getColor(R.color.text_color_b6));
                view.<RadioButton> findViewById(R.id.rb_ringtone_type_notification).setTextColor(getResources().getColor(R.color.text_color_b6));
                view.<RadioButton> findViewById(R.id.rb_ringtone_type_alarm).setTextColor(getResources().getColor(R.color.text_color_b6));
                view.<RadioButton> findViewById(checkedId).setTextColor(getResources().getColor(R.color.color_FFFF5F));
            }
        });
        view.findViewById(R.id.tv_ringtone_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_ringtone_comfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int checkedRadioButtonId = rg.getCheckedRadioButtonId();
                int ring = RingtoneManager.TYPE_RINGTONE;
                if (checkedRadioButtonId == R.id.rb_ringtone_type_ringtone)
                {
                    ring = RingtoneManager.TYPE_RINGTONE;
                }
                else if (checkedRadioButtonId == R.id.rb_ringtone_type_notification)
                {
                    ring = RingtoneManager.TYPE_NOTIFICATION;
                }
                else
                {
                    ring = RingtoneManager.TYPE_ALARM;
                }
                // The type is passed on as the request code, so onActivityResult can recover it
                // after the permission screen.
                setAsRingtoneWithPermission(ShareActivity.this, ring);
                dialog.dismiss();
            }
        });
        dialog.show();
        // Size and gravity are applied after show(), giving a centred 300 by 260 dp window.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.color_99212121);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ScreenUtils.dip2px(this, 300);
        lp.height = ScreenUtils.dip2px(this, 260);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * If the media store already knows the file, only the matching IS_ flag is set on its row and
     * it becomes the default for that type. Otherwise the file is scanned first as audio/mpeg and
     * updateRingtoneMedia fills in the row from the scan callback.
     */
    private void setAsRingtone(int type)
    {
        ContentValues cv;
        Uri uri = MediaPathResolver.findMediaUri(this, outputPath);
        if (uri != null)
        {
            // Only the one flag for the chosen type is written; other columns of the existing row
            // are left as they were.
            cv = new ContentValues(1);
            if (type == RingtoneManager.TYPE_RINGTONE)
            {
                cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            }
            else if (type == RingtoneManager.TYPE_NOTIFICATION)
            {
                cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            }
            else if (type == RingtoneManager.TYPE_ALARM)
            {
                cv.put(MediaStore.Audio.Media.IS_ALARM, true);
            }
            getContentResolver().update(uri, cv, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            ToastUtils.showToastText(this, "Set success!", Toast.LENGTH_SHORT);
        }
        else
        {
            // Size and title are captured before the asynchronous scan so the callback can write
            // them into the new media row.
            File file = new File(outputPath);
            long fSize = file.length();
            String title = getResources().getText(R.string.app_company_name).toString();
            String mimeType = "audio/mpeg";
            MediaScannerConnection.scanFile(getApplicationContext(), new String[] { outputPath }, //
                    new String[] { mimeType }, (path, uri1) -> updateRingtoneMedia(file, fSize, title, mimeType, type, path, uri1));
        }
    }

    /**
     * From API 23, changing the default ringtone needs the write-settings grant. Without it the
     * system settings screen opens for this package, and the ringtone type doubles as the request
     * code so onActivityResult can finish the job. Earlier versions set the ringtone directly. Any
     * exception is printed and ignored.
     */
    private void setAsRingtoneWithPermission(final Activity context, final int requestCode)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (Settings.System.canWrite(context))
                {
                    setAsRingtone(requestCode);
                }
                else
                {
                    waitingWriteSettings = true;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivityForResult(intent, requestCode);
                }
            }
            else
            {
                setAsRingtone(requestCode);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file to one target package. The MIME type follows procMode: 0, 3 and 4 give
     * video/mp4; other modes give audio/mp3 or audio/wav depending on isSaveAsMp3. External-URI
     * launches always count as video. If no activity can take the intent, a failure toast is
     * shown.
     */
    private void shareToPackage(String packageName, Uri uri)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage(packageName);
        if (fromExternalUri)
        {
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, "Share Video");
        }
        else
        {
            {
                if (convertParam.procMode == 0 //
                        || convertParam.procMode == 3 //
                        || convertParam.procMode == 4)
                {
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_TITLE, "Share Video");
                }
                else
                {
                    if (convertParam.isSaveAsMp3)
                        intent.setType("audio/mp3");
                    else
                        intent.setType("audio/wav");
                    intent.putExtra(Intent.EXTRA_TITLE, "Share Audio");
                }
            }
        }
        String author = getResources().getString(R.string.app_company_name) + "";
        intent.putExtra(Intent.EXTRA_TEXT, author);
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            ToastUtils.showToastText(this, getResources().getString(R.string.share_tip_fail), Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds the audio preview dialog. It binds playButton, seekBar and timeText, which
     * preparePreview, ProgressTicker and seekPreview rely on, so those fields hold usable views
     * only once this dialog exists. Dismissing the dialog releases the player.
     */
    private void showPreviewDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.my_progress_dialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.activity_preview_dia, null);
        dialog.setContentView(view);
        String fileName = outputPath.substring(outputPath.lastIndexOf('/') + 1);
        String replace = getResources().getString(R.string.save_status_saved_to) + " : "
                + getResources().getString(R.string.app_company_name) + "/\n" + fileName;
        ((TextView) view.findViewById(R.id.tv_preview_info)).setText(replace);
        playButton = view.findViewById(R.id.iv_preview_play);
        seekBar = view.findViewById(R.id.sb_play_progress_bar);
        timeText = view.findViewById(R.id.tv_time_show);
        // The button's selected state stands for "playing". Starting playback also starts a fresh
        // ProgressTicker chain 100 ms later.
        view.findViewById(R.id.rl_play_btn_bg).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (playButton.isSelected())
                        {
                            playButton.setSelected(false);
                            pausePreview();
                        }
                        else
                        {
                            playButton.setSelected(true);
                            playPreview();
                            uiHandler.postDelayed(new ProgressTicker(), 100);
                        }
                    }
                });
            }
        });
        // userSeeking tells user drags apart from the ticker's own setProgress calls, so
        // programmatic updates never trigger a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                userSeeking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                userSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (userSeeking)
                {
                    seekPreview(progress);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (mediaPlayer != null)
                {
                    try
                    {
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.pause();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The player is prepared before show() so that the duration and the seek bar maximum are
        // already set when the dialog appears.
        preparePreview();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.color_99212121);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ScreenUtils.dip2px(this, 300);
        lp.height = ScreenUtils.dip2px(this, 170);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Opens the system share sheet with no target package, but only if the output file exists; the
     * URI comes from the shared scan cache.
     */
    private class ShareRecipientClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (outputPath == null) return;
            if (!new File(outputPath).exists()) return;
            ensureOutputUri(uri -> shareUri(uri));
        }
    }

    private class ShareClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (audioOnly)
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (!fromExternalUri && (convertParam.procMode != 0 //
                        && convertParam.procMode != 3 //
                        && convertParam.procMode != 4))
                {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share Audio");
                    String author = getResources().getString(R.string.app_company_name) + "";
                    intent.putExtra(Intent.EXTRA_TEXT, "Audio create by " + author);
                }
                else
                {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share Video");
                    String author = getResources().getString(R.string.app_company_name) + "";
                    intent.putExtra(Intent.EXTRA_TEXT, "Video create by " + author);
                }
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outputPath)));
                intent.setType("plain/text");
                startActivityForResult(Intent.createChooser(intent, "share"), 10001);
            }
            else
            {
                if (new File(outputPath).exists())
                {
                    saveTo(SaveTargets.SHARE_TARGET);
                }
                else
                {
                    ToastUtils.showToastText(ShareActivity.this, "Save failed,Please contect us!", Toast.LENGTH_SHORT);
                    FeedbackMailer objMailer = new FeedbackMailer(ShareActivity.this);
                    objMailer.setContactUrl("mailto:feedback@example.com");
                    objMailer.send();
                }
            }
        }
    }

    /**
     * Shares to the SaveTargets.SAVE_COPY package through saveTo.
     */
    private class SaveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            saveTo(SaveTargets.SAVE_COPY);
        }
    }

    /**
     * Picks SAVE_DEFAULT for audio-only output and SAVE_ALT otherwise.
     */
    private class SaveVariantClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (audioOnly)
            {
                saveTo(SaveTargets.SAVE_DEFAULT);
            }
            else
            {
                saveTo(SaveTargets.SAVE_ALT);
            }
        }
    }

    /**
     * Modes 1 and 2 go to the ringtone dialog; other outputs are shared to a package target chosen
     * by audioOnly.
     */
    private class ExportClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // proc modes 1 and 2 produce a ringtone
            if (convertParam != null && (convertParam.procMode == 1 || convertParam.procMode == 2))
            {
                showRingtoneDialog();
            }
            else if (audioOnly)
            {
                saveTo(SaveTargets.SAVE_EXPORT);
            }
            else
            {
                saveTo(SaveTargets.SAVE_DEFAULT);
            }
        }
    }

    private void openVideo(Uri uri)
    {
        try
        {
            if (uri != null)
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                {
                    intent.setDataAndType(uri, "video/*");
                }
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The watchdog is posted before the service starts, so a service that never comes up is still
     * caught after 2 seconds. On API 26 and above the service must be started as a foreground
     * service. The screen is kept on until clearKeepScreenOn runs on completion or failure.
     */
    private void startConvert()
    {
        uiHandler.postDelayed(convertCheckTask, 2000);
        Intent startIntent = new Intent(getApplicationContext(), ConvertService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param", convertParam);
        startIntent.putExtras(bundle);
        keepScreenOn();
        if (Build.VERSION.SDK_INT >= 26)
        {
            startForegroundService(startIntent);
        }
        else
        {
            startService(startIntent);
        }
    }

    /**
     * Marks stopRequested before stopping, so the later STOPPED or SERVER_FINISH broadcast
     * finishes with code 2008. It does nothing when the service is not running.
     */
    private void stopConvertService()
    {
        if (isConvertServiceRunning())
        {
            stopRequested = true;
            try
            {
                stopService(new Intent(this, ConvertService.class));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private interface UriCallback
    {
        void onUri(Uri uri);
    }
    
    /**
     * While the service runs, stopping it leaves finishing to its broadcasts. The activity
     * finishes directly only if stopService throws or the service has already gone.
     */
    private void cancelConvert()
    {
        if (isConvertServiceRunning())
        {
            try
            {
                stopService(new Intent(this, ConvertService.class));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                finishWithResult();
            }
        }
        else
        {
            finishWithResult();
        }
    }

    private void keepScreenOn()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Used when the output already exists, either launched with an external URI or restored as
     * saved. It mirrors the finish branch of progressHandler but leaves the receiver and the
     * service alone.
     */
    private void showFinishedState()
    {
        //slideshow rate 评分
        RatePrefs.incrementInshareSaved(this);
        new RateManager(false).tryShowRate(this);
        findViewById(R.id.tv_set_as_ringtone).setVisibility(View.VISIBLE);
        progressText.setText("" + getResources().getString(R.string.share_tip_ok));
        progressText.setTextColor(getResources().getColor(R.color.color_FFA400));
        String fileName = outputPath.substring(outputPath.lastIndexOf('/') + 1);
        String replace = getResources().getString(R.string.save_status_saved_to) + " : "
                + getResources().getString(R.string.app_company_name) + "/\n" + fileName;
        ToastUtils.showToastText(ShareActivity.this, replace, Toast.LENGTH_LONG);
        try
        {
            int max = ScreenUtils.dip2px(ShareActivity.this, 80);
            Bitmap bitmap = DraftStorage.loadBitmap(outputPath, max, true);
            if (bitmap != null && !bitmap.isRecycled() && thumbnail != null)
                thumbnail.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * During conversion, a confirmation cancels the render and sets deleteOnDestroy so onDestroy
     * removes the partial file. Otherwise, after confirmation, it finishes with isSaved true and
     * code 2007.
     */
    private void handleBackPressed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Logs an analytics event and closes the process dialog on the UI thread; the
                // confirmation dialogs below are built right away on the calling thread.
                FlurryEventUtils.logEvent(ShareActivity.this,"share_page","share_page","back_click");
                dismissProcessDialog();
            }
        });

        if (converting)
        {
            new ConfirmDialog(new ConfirmDialog.ConfirmListener()
            {
                @Override
                public void onConfirm()
                {
                    // exitRequested is set once the user confirms. From here on the watchdog
                    // stops, and a SERVER_FINISH broadcast finishes the activity with isSaved
                    // false.
                    exitRequested = true;
                    deleteOnDestroy = true;
                    if (converting)
                        cancelConvert();
                    else
                    {
                        Intent intent = new Intent();
                        if (deleteOnDestroy)
                            intent.putExtra("isSaved", false);
                        else
                            intent.putExtra("isSaved", true);
                        setResult(2007, intent);
                        finish();
                    }
                }
            }, ShareActivity.this, getString(R.string.share_cancel_message)).show();
        }
        else
        {
            boolean exist = true;
            // Paths of three characters or fewer skip the check and are treated as existing.
            if (outputPath != null && outputPath.length() > 3)
            {
                exist = new File(outputPath).exists();
            }
            if (!exist)
            {
                SlideShowApplication app = (SlideShowApplication) getApplication();
                if (app != null)
                {
                    String pendingMessage = app.pendingMessage;
                    if (pendingMessage != null && pendingMessage.length() > 0)
                    {
                    }
                }
            }
            new ConfirmDialog(new ConfirmDialog.ConfirmListener()
            {
                @Override
                public void onConfirm()
                {
                    Intent intent = new Intent();
                    intent.putExtra("isSaved", true);
                    setResult(2007, intent);
                    finish();
                }
            }, ShareActivity.this, getString(R.string.share_save_back_message)).show();
        }
    }
    
    /**
     * Always reports isSaved true with "share_home". The code is 2008 after a stop request from
     * the home button or a recommendation, and 2007 otherwise. It also finishes the two earlier
     * screens held in static instance fields, so the back stack does not return to them.
     */
    private void finishWithResult()
    {
        boolean exist = true;
        if (outputPath != null && outputPath.length() > 3)
        {
            exist = new File(outputPath).exists();
        }
        if (!exist)
        {
            SlideShowApplication app = (SlideShowApplication) getApplication();
            if (app != null)
            {
                String pendingMessage = app.pendingMessage;
                if (pendingMessage != null && pendingMessage.length() > 0)
                {
                }
            }
        }
        Intent intent = new Intent();
        intent.putExtra("share_home", true);
        intent.putExtra("isSaved", true);
        if (stopRequested)
        {
            setResult(2008, intent);
        }
        else
        {
            setResult(2007, intent);
        }
        if (StarLightPreviewActivity.instance != null)
        {
            StarLightPreviewActivity.instance.finish();
        }
        if (StarLighPicVideoActivity.instance != null)
        {
            StarLighPicVideoActivity.instance.finish();
        }
        finish();
    }
    
    /**
     * Shows and loads the native ad only when the config enables it, the unit id is non-empty and
     * the layout holds the view; otherwise the view keeps its layout visibility.
     */
    private void loadAd()
    {
        AdmobNaitveAd naitveAd = findViewById(R.id.naitve_ad);
        String id = AdConfig.getNativeShareAdId();
        boolean show = AdConfig.shouldShowNativeShareAd();
        if (show && !TextUtils.isEmpty(id) && naitveAd != null)
        {
            naitveAd.setVisibility(View.VISIBLE);
            naitveAd.setOid(id);
            naitveAd.loadAd();
        }
    }
    
    /**
     * Sizes two banners to their asset's aspect ratio once layout has run (hence post). For
     * example, a width of 1000 px and a 1080x540 image give a ratio of 2.0 and a height of 500.
     * Only a negative width falls back to the screen width minus 40 dp. Each recommendation click
     * stops conversion and returns to HomeActivity with a "home_jump" index.
     */
    private void setupRecommendations()
    {
        final int contentWidth = ScreenUtils.getScreenWidth(this) - ScreenUtils.dip2px(this, 40);
        final View bigPicOneView = findViewById(R.id.big_pic_one_new);
        bigPicOneView.post(new Runnable()
        {
            @Override
            public void run()
            {
                int width = bigPicOneView.getWidth();
                if(width<0)
                    width = contentWidth;
                Bitmap bitmap = BitmapLoader2.loadAssetBitmap(getResources(), "rec/share_rec_big_pic_one.png");
                if (bitmap!=null && !bitmap.isRecycled())
                {
                    float ratio = (float)bitmap.getWidth() / bitmap.getHeight();
                    int hei = (int) (width / ratio);
                    ViewGroup.LayoutParams lps = bigPicOneView.getLayoutParams();
                    if(lps!=null)
                    {
                        lps.width = width;
                        lps.height = hei;
                        bigPicOneView.setLayoutParams(lps);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        bigPicOneView.setBackground(drawable);
                    }
                }
            }
        });
        final View bigPicTwoView = findViewById(R.id.big_pic_two_new);
        bigPicTwoView.post(new Runnable()
        {
            @Override
            public void run()
            {
                int width = bigPicTwoView.getWidth();
                if(width<0)
                    width = contentWidth;
                Bitmap bitmap = BitmapLoader2.loadAssetBitmap(getResources(), "rec/share_rec_big_pic_two.png");
                if (bitmap!=null && !bitmap.isRecycled())
                {
                    float ratio = (float)bitmap.getWidth() / bitmap.getHeight();
                    int hei = (int) (width / ratio);
                    ViewGroup.LayoutParams lps = bigPicTwoView.getLayoutParams();
                    if(lps!=null)
                    {
                        lps.width = width;
                        lps.height = hei;
                        bigPicTwoView.setLayoutParams(lps);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        bigPicTwoView.setBackground(drawable);
                    }
                }
            }
        });
        findViewById(R.id.small_pic_fun).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // checkBusy shows a message and blocks navigation while the converting overlay is
                // visible.
                if(checkBusy())
                    return;
                FlurryEventUtils.logEvent(ShareActivity.this,"share_page","share_page","slideshow_click");
                stopConvertService();
                Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
                // CLEAR_TOP brings back an existing HomeActivity instance and drops the activities
                // above it, including this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra( "home_jump", 1);
                startActivity(intent);
            }
        });
        bigPicOneView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkBusy())
                    return;
                FlurryEventUtils.logEvent(ShareActivity.this,"share_page","share_page","theme_click");
                stopConvertService();
                Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra( "home_jump", 1 );
                startActivity(intent);
            }
        });
        bigPicTwoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkBusy())
                    return;
                FlurryEventUtils.logEvent(ShareActivity.this,"share_page","share_page","effect_click");
                stopConvertService();
                Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("home_jump", 2);
                startActivity(intent);
            }
        });
        // The small tile's image depends on the recommendation type: 1 gives the gif artwork, any
        // other type the video-editor artwork.
        ImageView ad = findViewById(R.id.rec_small_pic_share);
        if(shareRec!=null)
        {
            if( shareRec.getType() == 1)
                ad.setImageResource(R.drawable.rec_share_gif);
            else
                ad.setImageResource(R.drawable.rec_share_videoeditor);
        }
        ad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a recommendation present, RecActivity opens without the busy check; only
                // the fallback jump to the home screen is blocked during conversion.
                if( shareRec != null )
                {
                    Intent intent = new Intent(ShareActivity.this, RecActivity.class);
                    intent.putExtra("shareRec", shareRec);
                    startActivity(intent);
                }
                else
                {
                    if(checkBusy())
                        return;
                    FlurryEventUtils.logEvent(ShareActivity.this,"share_page","share_page","videoeditor_click");
                    stopConvertService();
                    Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("home_jump", 3);
                    startActivity(intent);
                }
            }
        });
        TextView pathTv = findViewById(R.id.path_tv);
        pathTv.setText(outputPath);
        // thumbnail is bound here, before any finished-state path can need it, because onCreate
        // calls this before showFinishedState or loadParamsFromIntent.
        thumbnail = findViewById(R.id.thumbnail);
    }
    
    /**
     * Compares each running service's class name with the given string and stops at the first
     * match. An empty or null list gives false. On API 26 and above, getRunningServices lists only
     * the caller's own services.
     */
    public boolean isServiceRunning(Context context, String servicePckName)
    {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
        if (runningService == null || runningService.size() <= 0)
        {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++)
        {
            if (runningService.get(i).service.getClassName().toString().equals(servicePckName))
            {
                return true;
            }
        }
        return false;
    }
    
    private boolean isConvertServiceRunning()
    {
        // A match requires ConvertService.ACTION_INTENT_RECEIVER to equal the service's fully
        // qualified class name, because that constant is what the service list is compared
        // against.
        return isServiceRunning(this, ConvertService.ACTION_INTENT_RECEIVER);
    }

    /**
     * Handles ConvertService broadcasts by their "state" extra: progress, a finished file, stops
     * with a reason, or the service ending (SERVER_FINISH). Each terminal branch sets the result
     * and the converting flag so that the watchdog and later broadcasts agree.
     */
    public class ConvertReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int state = intent.getIntExtra("state", -1);
            if (state == ConvertService.INTENT_RECEIVER_STATE_DOING)
            {
                int progress = intent.getIntExtra("step", 0);
                // Clamps progress to 0..99, so a step of 150 shows as 99 and the finish value 111
                // can only come from onConvertDone.
                if (progress < 0) progress = 0;
                if (progress >= 100)
                {
                    progress = 99;
                }
                Message message = new Message();
                message.arg1 = progress;
                progressHandler.sendMessage(message);
            }
            else if (state == ConvertService.INTENT_RECEIVER_STATE_FINISHED)
            {
                Log.i("Test", "ConvertService.INTENT_RECEIVER_STATE_FINISHED !");
                // A repeated FINISHED broadcast is ignored, because converting is already false
                // after the first.
                if (!converting) return;
                converting = false;
                // onConvertDone runs at once; the scan still runs so a content URI is cached.
                onConvertDone(outputUri);
                // The empty callback only fills the outputUri cache, so later share and open
                // actions need no new scan.
                ensureOutputUri(uri -> { });
            }
            else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED//
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY//
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_AUDIO_DESTROY//
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC//
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC)
            {
                // Each stop reason picks its own toast; in every case the partial file is then
                // deleted and the activity finishes with isSaved false.
                if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY)
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.video_down_error), Toast.LENGTH_LONG);
                    try
                    {
                        SlideShowApplication app = (SlideShowApplication) getApplication();
                        if (app != null)
                        {
                            String pendingMessage = app.pendingMessage;
                            if (pendingMessage != null && pendingMessage.length() > 0)
                            {
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_AUDIO_DESTROY)
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.default_error), Toast.LENGTH_LONG);
                }
                else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC)
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.default_error), Toast.LENGTH_LONG);
                }
                else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC)
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.create_no_audio), Toast.LENGTH_LONG);
                }
                else
                {
                    boolean exist = true;
                    if (outputPath != null && outputPath.length() > 3)
                    {
                        exist = new File(outputPath).exists();
                    }
                    if (!exist)
                    {
                        SlideShowApplication app = (SlideShowApplication) getApplication();
                        if (app != null)
                        {
                            String pendingMessage = app.pendingMessage;
                            if (pendingMessage != null && pendingMessage.length() > 0)
                            {
                            }
                        }
                    }
                }
                if (outputPath != null)
                {
                    try
                    {
                        File file = new File(outputPath);
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                converting = false;
                clearKeepScreenOn();
                Intent data = new Intent();
                data.putExtra("isSaved", false);
                // 2008 marks a stop the user asked for from home navigation; 2007 marks any other
                // stop or failure.
                if (stopRequested)
                {
                    ShareActivity.this.setResult(2008, data);
                }
                else
                {
                    ShareActivity.this.setResult(2007, data);
                }
                finish();
            }
            else if (state == ConvertService.INTENT_RECEIVER_STATE_SERVER_FINISH)
            {
                // The service ended after a stop or exit the user confirmed: finish with isSaved
                // false and no error toast.
                if (stopRequested || exitRequested)
                {
                    Intent data = new Intent();
                    data.putExtra("isSaved", false);
                    if (stopRequested)
                    {
                        ShareActivity.this.setResult(2008, data);
                    }
                    else
                    {
                        ShareActivity.this.setResult(2007, data);
                    }
                    finish();
                    return;
                }
                // The service ended while converting was still true, so no FINISHED arrived; this
                // is a failed render. If converting is already false, the normal finish ran first
                // and nothing happens.
                if (converting)
                {
                    converting = false;
                    {
                        if (convertParam.procMode != 0 //
                                && convertParam.procMode != 3//
                                && convertParam.procMode != 4)
                        {
                            ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.output_audio_error), Toast.LENGTH_LONG);
                        }
                        else
                        {
                            try
                            {
                                SlideShowApplication app = (SlideShowApplication) getApplication();
                                if (app != null)
                                {
                                    String pendingMessage = app.pendingMessage;
                                    if (pendingMessage != null && pendingMessage.length() > 0)
                                    {
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.output_video_error), Toast.LENGTH_LONG);
                        }
                        Intent data = new Intent();
                        data.putExtra("isSaved", false);
                        if (stopRequested)
                        {
                            ShareActivity.this.setResult(2008, data);
                        }
                        else
                        {
                            ShareActivity.this.setResult(2007, data);
                        }
                        finish();
                        return;
                    }
                }
            }
            else
            {
                try
                {
                    SlideShowApplication app = (SlideShowApplication) getApplication();
                }
                catch (Exception e)
                {
                }
            }
        }
        
        /**
         * Sets the static isInitialized, which onSaveInstanceState stores as "isAlreadySaved", so
         * a recreated activity will not render again. It hides the busy overlay and sends 111 to
         * run the finish branch of progressHandler.
         */
        private void onConvertDone(Uri uri)
        {
            SlideShowApplication.isInitialized = true;
            convertingOverlay.setVisibility(View.INVISIBLE);
            Message message = new Message();
            message.arg1 = 111;
            progressHandler.sendMessage(message);
            clearKeepScreenOn();
        }
    }

    int unusedIntA = 0;
    int unusedIntB = 0;
    long unusedLong = 0;

    /**
     * Listens for ConvertService.ACTION_INTENT_RECEIVER; progressHandler unregisters it on finish
     * and onDestroy on teardown.
     */
    private void registerConvertReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        convertReceiver = new ConvertReceiver();
        intentFilter.addAction(ConvertService.ACTION_INTENT_RECEIVER);
        registerReceiver(convertReceiver, intentFilter);
    }
    
    /**
     * Loads the render parameters. A null param shows a toast and finishes. "saved" is true from
     * the intent extra or the restored alreadySaved flag, then turns false again if the output
     * file is missing; an intent saying saved with a deleted file, for example, renders again. The
     * receiver is registered after this choice, while the service start is still deferred.
     */
    private void loadParamsFromIntent()
    {
        convertParam = getIntent().getParcelableExtra("param");
        if (convertParam == null)
        {
            ToastUtils.showToastText(this, "video param is nulll", Toast.LENGTH_LONG);
            finish();
        }
        else
        {
            {
                if (convertParam.procMode == 1//
                        || convertParam.procMode == 2)
                {
                    // Modes 1 and 2 select the export button, whose listener then opens the
                    // ringtone chooser.
                    findViewById(R.id.iv_btn_share_export).setSelected(true);
                }
            }
            outputPath = convertParam.outputFileName;
            boolean saved = getIntent().getBooleanExtra("isSaved", false);
            if (alreadySaved)
            {
                saved = true;
            }
            if (saved)
            {
                try
                {
                    if (!new File(convertParam.outputFileName).exists())
                    {
                        saved = false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    saved = false;
                }
            }
            if (!saved)
            {
                stopped = false;
                {
                    if (convertParam.procMode == 0 //
                            || convertParam.procMode == 3 //
                            || convertParam.procMode == 4)
                    {
                        progressPrefix = getResources().getString(R.string.video_out_processing);
                    }
                    else
                    {
                        progressPrefix = getResources().getString(R.string.audio_out_processing);
                    }
                }
                // The bar starts at 0% with the overlay shown and converting set before the
                // service exists, so checkBusy and back navigation already treat the screen as
                // busy.
                progressText.setText(progressPrefix + " : 0%");
                progressBar.setVisibility(View.VISIBLE);
                convertingOverlay.setVisibility(View.VISIBLE);
                converting = true;
                showProcessDialog();
                // startConvert is deferred 100 ms through uiHandler, so registerConvertReceiver
                // below has run before the service is started.
                uiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startConvert();
                    }
                }, 100);
            }
            else
            {
                showFinishedState();
                progressText.setVisibility(View.VISIBLE);
            }
        }
        registerConvertReceiver();
    }
    
    /**
     * Same MIME rules as shareToPackage, but setPackage(null) lets the system offer any matching
     * app.
     */
    private void shareUri(Uri uri)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage(null);
        if (fromExternalUri)
        {
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, "Share Video");
        }
        else
        {
            {
                if (convertParam.procMode == 0 //
                        || convertParam.procMode == 3 //
                        || convertParam.procMode == 4)
                {
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_TITLE, "Share Video");
                }
                else
                {
                    if (convertParam.isSaveAsMp3)
                        intent.setType("audio/mp3");
                    else
                        intent.setType("audio/wav");
                    intent.putExtra(Intent.EXTRA_TITLE, "Share Audio");
                }
            }
        }
        String author = getResources().getString(R.string.app_company_name) + "";
        intent.putExtra(Intent.EXTRA_TEXT, author);
        startActivity(intent);
    }

    /**
     * Runs on the scanner's callback thread. A non-null URI is cached and handed to the callback
     * on the UI thread; a null URI drops the callback. scanning is cleared in both cases so later
     * calls can scan again. The log uses an Exception to record the calling stack.
     */
    private void onFileScanned(UriCallback callback, String path, Uri uri)
    {
        if (uri != null)
        {
            if(callback!=null)
                runOnUiThread(() -> callback.onUri(uri));
            outputUri = uri;
        }
        scanning = false;
        Log.e("ShareActivity", "scanFileSys:", new Exception("path = " + path + "\n uri = " + uri));
    }

    private void scanOutputFile(UriCallback callback)
    {
        try
        {
            // A null MIME array lets the scanner infer the type from the file extension.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[] { outputPath },//
                    null, (path, uri) -> onFileScanned(callback, path, uri));
        }
        catch (Exception e)
        {
            // If starting the scan throws, the cache and the in-flight flag are reset so a later
            // call can try again.
            outputUri = null;
            scanning = false;
        }
    }

    /**
     * Fills the new media row for the ringtone. DURATION is endMiSec minus startMiSec, so a clip
     * from 5000 to 35000 ms records 30000. Exactly one of the three ringtone flags is true. A null
     * URI from the scan means failure.
     */
    private void updateRingtoneMedia(File file, long fSize, String title, String mimeType, int type, String path, Uri uri)
    {
        ContentValues cv;
        if (uri != null)
        {
            cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.TITLE, file.getName());
            cv.put(MediaStore.MediaColumns.SIZE, fSize);
            cv.put(MediaStore.Audio.Media.ARTIST, title);
            cv.put(MediaStore.Audio.Media.DURATION, convertParam.endMiSec - convertParam.startMiSec);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            cv.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            cv.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
            getContentResolver().update(uri, cv, null, null);
        }
        if (uri == null)
        {
            ToastUtils.showToastText(ShareActivity.this, "Set failed!", Toast.LENGTH_SHORT);
        }
        else
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            ToastUtils.showToastText(ShareActivity.this, "Set success!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * The target string from saveTo is used directly as the package name for the share.
     */
    private void shareUriToPackage(String packageName, Uri uri)
    {
        shareToPackage(packageName, uri);
    }
    
    /**
     * Busy means the converting overlay is visible. The message uses audio wording when
     * convertParam is null or procMode is not 0, 3 or 4; it uses video wording for external URIs
     * and video modes.
     */
    private boolean checkBusy()
    {
        boolean busy = convertingOverlay != null && convertingOverlay.getVisibility() == View.VISIBLE;
        if (busy)
        {
            if (fromExternalUri)
            {
                ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.doing_convert), Toast.LENGTH_LONG);
            }
            else
            {
                if (convertParam == null)
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.audio_is_proceeding), Toast.LENGTH_LONG);
                }
                else
                {
                    if (convertParam.procMode == 0 //
                            || convertParam.procMode == 3 //
                            || convertParam.procMode == 4)
                    {
                        ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.doing_convert), Toast.LENGTH_LONG);
                    }
                    else
                    {
                        ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.audio_is_proceeding), Toast.LENGTH_LONG);
                    }
                }
            }
        }
        return busy;
    }
    
    /**
     * Reposts itself every 100 ms while playing and at least 100 ms remain. For example, with a
     * duration of 30000 and a position of 29950, 30050 is not below 30000, so it stops, clears the
     * play state and seeks to the end. A paused player ends the chain; pressing play starts a new
     * one.
     */
    class ProgressTicker implements Runnable
    {
        @Override
        public void run()
        {
            if (mediaPlayer != null)
            {
                try
                {
                    if (mediaPlayer.isPlaying())
                    {
                        int duration = mediaPlayer.getCurrentPosition();
                        if (duration + 100 < ShareActivity.this.duration)
                        {
                            uiHandler.postDelayed(new ProgressTicker(), 100);
                            seekBar.setProgress(duration);
                            timeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
                        }
                        else
                        {
                            playButton.setSelected(false);
                            seekPreview(ShareActivity.this.duration);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void pausePreview()
    {
        if (mediaPlayer != null)
        {
            try
            {
                if (mediaPlayer.isPlaying())
                {
                    // Volume goes to zero before pause; playPreview restores it to full before
                    // starting.
                    mediaPlayer.setVolume(0, 0);
                    mediaPlayer.pause();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (mediaPlayer != null)
                {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }
    
    /**
     * When set, onDestroy deletes the output file; it is set only when the user confirms leaving
     * during conversion.
     */
    boolean deleteOnDestroy = false;
    Bitmap cachedBitmap = null;
    MediaPlayer mediaPlayer = null;
    /**
     * Preview length in milliseconds from preparePreview; it is the seek bar maximum and the
     * end-of-clip test in ProgressTicker.
     */
    int duration = 0;
    ImageView playButton = null;
    SeekBar seekBar = null;
    TextView timeText = null;
    boolean userSeeking = false;
    
    /**
     * Starts from the current position and restores the volume zeroed by pausePreview. On failure
     * the player is released and nulled, so later calls do nothing.
     */
    private void playPreview()
    {
        
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (mediaPlayer != null)
                {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * Opens the output only after conversion, and only if the file exists; the view intent waits
     * for the URI from the scan cache.
     */
    private void openOutputVideo()
    {
        if (converting) return;
        if (outputPath == null) return;
        File outputFile = new File(outputPath);
        if (!outputFile.exists()) return;
        ensureOutputUri(uri -> openVideo(uri));
    }

    private void clearKeepScreenOn()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The format string is a SaveTargets value passed on as the package name to share to. Null or
     * empty values are ignored. A missing file leads to a feedback mail; otherwise any leftover
     * service is stopped before the URI lookup.
     */
    public void saveTo(final String format)
    {
        if (format != null && format.length() > 0)
        {
            if (outputPath == null) return;
            File outputFile = new File(outputPath);
            if (!outputFile.exists())
            {
                ToastUtils.showToastText(ShareActivity.this, "Save failed,Please contect us!", Toast.LENGTH_SHORT);
                FeedbackMailer objMailer = new FeedbackMailer(ShareActivity.this);
                objMailer.setContactUrl("mailto:feedback@example.com");
                objMailer.send();
            }
            else
            {
                if (isConvertServiceRunning())
                {
                    try
                    {
                        Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                        stopService(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                ensureOutputUri(uri -> shareUriToPackage(format, uri));
            }
        }
    }
    
    /**
     * Replaces any earlier player. MediaPlayer.create returns null when the file cannot be
     * prepared, so the next call throws and the catch takes over, leaving the field null. On
     * completion, after 100 ms the bar, button and position reset to the start.
     */
    public void preparePreview()
    {
        try
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(this, Uri.parse(convertParam.outputFileName));
            duration = mediaPlayer.getDuration();
            mediaPlayer.setVolume(1, 1);
            seekBar.setMax(duration);
            timeText.setText(String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    uiHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            seekBar.setProgress(0);
                            playButton.setSelected(false);
                            seekPreview(0);
                        }
                    }, 100);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                if (mediaPlayer != null)
                    mediaPlayer.release();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Binds the controls and views that loadParamsFromIntent and showFinishedState use
     * (progressText, progressBar, convertingOverlay), so onCreate calls it first.
     */
    @SuppressLint("WrongViewCast")
    public void bindViews()
    {
        findViewById(R.id.rl_share_home_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleBackPressed();
            }
        });
        findViewById(R.id.iv_share_home_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both branches set stopRequested once the user confirms, so the resulting finish
                // uses code 2008.
                FlurryEventUtils.logEvent(ShareActivity.this,"share_page","share_page","tohome_click");
                // stopRequested is set once the user confirms, so results then use code 2008.
                if (converting)
                {
                    new ConfirmDialog(new ConfirmDialog.ConfirmListener()
                    {
                        @Override
                        public void onConfirm()
                        {
                            stopRequested = true;
                            if (converting)
                                cancelConvert();
                            else
                                finishWithResult();
                        }
                    }, ShareActivity.this, getString(R.string.button_to_home)).show();
                }
                else
                {
                    new ConfirmDialog(new ConfirmDialog.ConfirmListener()
                    {
                        @Override
                        public void onConfirm()
                        {
                            stopRequested = true;
                            finishWithResult();
                        }
                    }, ShareActivity.this, getString(R.string.sharehome_save_back_message)).show();
                }
            }
        });
        findViewById(R.id.rl_btn_share_export).setOnClickListener(new ExportClickListener());
        findViewById(R.id.rl_btn_share_save_as).setOnClickListener( new SaveVariantClickListener());
        findViewById(R.id.rl_share_save).setOnClickListener(new SaveClickListener());
        findViewById(R.id.rl_share_share).setOnClickListener(new ShareClickListener());
        findViewById(R.id.rl_share_to_other).setOnClickListener(new ShareRecipientClickListener());
        View recView = findViewById(R.id.rl_rec_layout);
        ViewGroup.LayoutParams lp = recView.getLayoutParams();
        // The recommendation panel is set to 85% of the screen width; a 1080 px screen gives 918
        // px.
        lp.width = (int) (ScreenUtils.getScreenWidth(this) * 0.85f);
        adContainer = findViewById(R.id.ad_layout);
        initExtraViews();
        progressBar = findViewById(R.id.share_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        convertingOverlay = findViewById(R.id.converting_overlay);
        // The visible overlay takes taps and shows the video or audio "still processing" message,
        // using the same mode test as checkBusy.
        convertingOverlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!fromExternalUri && (convertParam.procMode != 0//
                        && convertParam.procMode != 3//
                        && convertParam.procMode != 4))
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.audio_is_proceeding), Toast.LENGTH_LONG);
                }
                else
                {
                    ToastUtils.showToastText(ShareActivity.this, getResources().getString(R.string.doing_convert), Toast.LENGTH_LONG);
                }
            }
        });
        convertingOverlay.setVisibility(View.INVISIBLE);
        progressText = findViewById(R.id.tv_share_progress);
        progressText.setText(getResources().getString(R.string.share_tip_ok));
        View content = findViewById(R.id.rl_show_result_content);
        content.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // During conversion, or with no param, only an external-URI launch opens the file.
                // Otherwise modes 1 and 2 open the audio preview and the rest open the video.
                if (convertParam == null || converting)
                {
                    if (fromExternalUri)
                    {
                        openOutputVideo();
                    }
                }
                else
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (convertParam.procMode == 1 || convertParam.procMode == 2)
                            {
                                showPreviewDialog();
                            }
                            else
                            {
                                openOutputVideo();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The request code doubles as the ringtone type, for example RingtoneManager.TYPE_NOTIFICATION
     * (2). The flag is cleared before the retry, so other results, such as the share chooser's
     * 10001, are not treated as ringtone requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (waitingWriteSettings)
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                waitingWriteSettings = false;
                if (Settings.System.canWrite(this))
                {
                    int type = requestCode;
                    setAsRingtone(type);
                }
                else
                {
                    ToastUtils.showToastRes(this, R.string.need_permission, Toast.LENGTH_SHORT);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * requestWindowFeature must come before setContentView. The flags are reset for each creation
     * and alreadySaved is restored from saved state. A service left over from earlier is stopped,
     * the views are bound, and then the "uri" extra chooses between the render path and the
     * finished path for an external file.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);
        setWindowMode(WINDOW_MODE_IMMERSIVE);
        alreadySaved = false;
        stopRequested = false;
        exitRequested = false;
        deleteOnDestroy = false;
        if (savedInstanceState != null)
        {
            alreadySaved = savedInstanceState.getBoolean("isAlreadySaved", false);
        }
        if (isConvertServiceRunning())
        {
            Intent intent = new Intent(this, ConvertService.class);
            stopService(intent);
        }
        bindViews();
        outputPath = getIntent().getStringExtra("uri");
        shareRec = ShareRec.getRec(this);
        setupRecommendations();
        if (TextUtils.isEmpty(outputPath))
        {
            loadParamsFromIntent();
        }
        else
        {
            fromExternalUri = true;
            showFinishedState();
        }
        FlurryEventUtils.logEvent(this,"share_page","share_page","share_page_show");
        loadAd();
    }

    /**
     * Releases resources in order: the process dialog, the cached bitmap, the partial file when
     * deleteOnDestroy is set, the player, the receiver and any running service. Pending handler
     * callbacks, including the watchdog and preview ticks, are removed after super.onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        dismissProcessDialog();
        if (cachedBitmap != null)
        {
            if (!cachedBitmap.isRecycled())
            {
                cachedBitmap.recycle();
            }
            cachedBitmap = null;
        }
        if (deleteOnDestroy)
        {
            deleteOnDestroy = false;
            if (outputPath != null)
            {
                try
                {
                    File file = new File(outputPath);
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
        try
        {
            if (mediaPlayer != null)
            {
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if (convertReceiver != null)
            {
                unregisterReceiver(convertReceiver);
                convertReceiver = null;
            }
            if (isConvertServiceRunning())
            {
                Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                stopService(intent);
            }
        }
        catch (Throwable e)
        {
        }
        super.onDestroy();
        if (uiHandler != null)
        {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (progressHandler != null)
        {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Non-null only while registered; progressHandler and onDestroy null it after unregistering.
     */
    private ConvertReceiver convertReceiver = null;
    
    /**
     * The back key goes to the confirmation flow. The method returns false for every key and never
     * calls the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            {
                handleBackPressed();
            }
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Hook called from bindViews after the ad container lookup; empty here.
     */
    protected void initExtraViews()
    {
    }

    /**
     * Stores the static flag set by onConvertDone, so onCreate restores it as alreadySaved and
     * does not render again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (outState != null)
        {
            outState.putBoolean("isAlreadySaved", SlideShowApplication.isInitialized);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void notWork()
    {
        
    }
    
    @Override
    public void useless()
    {
        
    }
    
}
