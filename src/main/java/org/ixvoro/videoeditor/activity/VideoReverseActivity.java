/*
 * Lets the user pick a time range of a video with a two-thumb seek bar, preview that range in a
 * VideoView, write a reversed copy of it to a file through ReverseManager, and hand the outcome
 * back to the caller. onCreate checks the intent extras, binds ReverseService and builds the
 * views. Range changes update startMs and endMs, which playback, the poller and the output name
 * all read. The start button runs onStartClicked, then showQualityDialog, then startReverse; the
 * listener callbacks then call requestExit, which ends in finishWithResult. The processing,
 * succeeded and stopRequested flags are shared by the dialogs, the listener and the exit path, and
 * lastRunTime spaces out runs that follow each other closely.
 */
package org.ixvoro.videoeditor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.mediautils.video.ReverseManager;
import org.ixvoro.mediautils.video.ReverseService;
import org.ixvoro.videoeditor.R;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;

public class VideoReverseActivity extends Activity {
    DoubleSeekBar2 rangeSeekBar;
    /**
     * Non-null from startReverse until the job finishes, stops or is cancelled; onStartClicked
     * treats a non-null value as "a job is already running".
     */
    ReverseManager reverseTask;
    private TextView startLabel,endLabel, lengthLabel;
    private Bitmap startHandle;
    private Bitmap endHandle;
    VideoView videoView = null;
    /**
     * startMs, endMs and totalMs are in milliseconds; onRangeChanged rebuilds the first two from
     * the seek bar's fractions of totalMs.
     */
    private int startMs = 0;
    private int endMs = 100;
    private int totalMs = 100;
    private String inputPath = null;
    private String outputDir = null;
    /**
     * Set by onStartClicked, cleared on cancel or failure, and returned to the caller as
     * reverse_output on success.
     */
    private String outputPath = null;
    /**
     * Read from the intent and echoed back unchanged in finishWithResult.
     */
    private int insertPos = -1;
    /**
     * Shown whenever preview is paused or stopped and hidden while it plays.
     */
    private View overlayView = null;
    /**
     * True only between startReverse and the job's end or cancel; requestExit asks for
     * confirmation only while it is set.
     */
    boolean processing = false;
    boolean stopRequested = false;
    boolean succeeded = false;
    private Handler handler = new Handler();
    ProgressPoller poller = new ProgressPoller();
    boolean pendingStop = false;
    /**
     * Minimum gap in milliseconds between the end of one run and the start of the next.
     */
    public final long throttleMs = 5000;
    /**
     * Static, so the gap holds across activity instances; the initial -5 makes the first run start
     * at once, because now minus -5 is far more than 5000.
     */
    public static long lastRunTime = -5L;
    long startedAt = 0;
    /**
     * Last progress value forwarded, so repeated identical values don't trigger extra UI-thread
     * posts.
     */
    int lastProgress = -1;
    /**
     * Output height passed to ReverseManager; showQualityDialog resets it to 720 and its options
     * set 1280, 720 or 480.
     */
    private int outputHeight = 720;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_reverse);

        // Only the success flag survives recreation, so a recreated activity can still report a
        // finished run.
        if (savedInstanceState != null) {
            boolean convertSuccess = savedInstanceState.getBoolean("isConvertSuccess",false);
            if(convertSuccess) {
                succeeded = convertSuccess;
            }
        }

        Intent intent = getIntent();
        // Returning here happens before bindService, so onDestroy's unbindService call throws and
        // is caught there.
        if(intent == null) {
            finishWithFailure();
            return;
        }

        bindService(new Intent(this, ReverseService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        inputPath = intent.getStringExtra("inputFile");
        outputDir = intent.getStringExtra("outputPath");
        // Both the source file and the output folder are required; missing either ends with the
        // failure result.
        if(TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputDir)) {
            finishWithFailure();
            return;
        }

        try {
            File file = new File(inputPath);
            if(!file.exists()) {
                finishWithFailure();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishWithFailure();
            return;
        }

        try {
            File dir = new File(outputDir);
            // Folder creation errors are only logged; onStartClicked tries to create the folder
            // again before a run.
            if(!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        startMs = intent.getIntExtra("mNowStartTime",0);
        // -1 is the default, so a missing end time falls through to the clamp below and means the
        // whole video.
        endMs = intent.getIntExtra("mNowEndTime", -1);
        totalMs = intent.getIntExtra("mTotalMaxTime", 0);
        insertPos = intent.getIntExtra("mInsertPos", -1);
        if(totalMs <= 0) {
            Log.e("VideoReverse", "mTotalMaxTime : " + totalMs+" finish!");
            finishWithFailure();
            return;
        }

        // Example: totalMs 8000 with an end of -1 or 9000 gives endMs 8000; the start time is not
        // clamped here.
        if(endMs <= 0) {
            endMs = totalMs;
        } else if(endMs > totalMs) {
            endMs = totalMs;
        }

        initViews();
    }

    private void initViews() {
        findViewById(R.id.videoReverse_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView != null) {
                    try {
                        if (videoView.isPlaying()) {
                            pausePlayback();
                        } else {
                            int now = videoView.getCurrentPosition();
                            // Playback restarts from startMs when the position is outside
                            // [startMs, endMs) or less than 100 ms from the end; with startMs
                            // 2000, endMs 5000 and a position of 4950 it seeks to 2000 first.
                            if (now < startMs || now >= endMs || (endMs - now < 100)) {
                                videoView.seekTo(startMs);
                            }
                            resumePlayback();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        overlayView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        rangeSeekBar = findViewById(R.id.rang_bar);
        rangeSeekBar.setVideoDuration(totalMs);
        // The bar is given the total length and the current range; its change callback later
        // reports the range as fractions of the total, which onRangeChanged scales by totalMs.
        rangeSeekBar.setRange(startMs,endMs);

        // Bitmaps are decoded only when absent or recycled, because releaseBitmaps recycles and
        // clears both.
        if(startHandle == null || startHandle.isRecycled()) {
            startHandle =
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_left_time);
        }

        if(endHandle == null || endHandle.isRecycled()) {
            endHandle =
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_right_time);
        }
        rangeSeekBar.setBitmaps(startHandle, endHandle);
        rangeSeekBar.setOnValueChangedListener(new DoubleSeekBar2.OnValueChangedListener() {
            @Override
            public void onValueChanged(DoubleSeekBar2 bar, float min, float max, boolean fromUser) {
                onRangeChanged(min, max, fromUser);
            }
        });

        startLabel = findViewById(R.id.videoReverse_start);
        lengthLabel = findViewById(R.id.videoReverse_length);
        endLabel= findViewById(R.id.videoReverse_end);
        // startLabel shows the start time, lengthLabel the end time, and endLabel the range length
        // with the template prefix, the same layout onRangeChanged keeps.
        startLabel.setText(formatTime(startMs, false));
        lengthLabel.setText(formatTime(endMs, false));
        endLabel.setText(formatTime(endMs-startMs, true));

        videoView = findViewById(R.id.videoReverse_content);
        playPreview();

        overlayView = findViewById(R.id.videoReverse_overlay);
        findViewById(R.id.videoReverse_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the back key: flag a stop, then requestExit decides between a
                // confirm dialog and finishing.
                stopRequested = true;
                requestExit();
            }
        });

        findViewById(R.id.videoReverse_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartClicked();
            }
        });
    }

    /**
     * Used for setup errors: result code 0x301 with reverse_result false and a single-space output
     * path.
     */
    private void finishWithFailure() {
        Intent data = new Intent();
        data.putExtra("reverse_result",false);
        data.putExtra("reverse_output"," ");
        setResult(0x301,data);
        finish();
    }

    /**
     * Always RESULT_OK; success is carried in reverse_result, which is true only when an output
     * folder was given and a run succeeded or an existing file was accepted.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        if(!TextUtils.isEmpty(outputDir) && succeeded) {
            data.putExtra("reverse_result",true);
            data.putExtra("reverse_output",outputPath);
        } else {
            data.putExtra("reverse_result",false);
            data.putExtra("reverse_output"," ");
        }
        data.putExtra("mInsertPos", insertPos);
        setResult(RESULT_OK,data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the only value onCreate restores.
        if(outState != null) {
            outState.putBoolean("isConvertSuccess",succeeded);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop preview, drop pending polls, stop and release the job, close the
        // dialog, free the bitmaps, then unbind; unbindService throws when nothing is bound, hence
        // the catch.
        super.onDestroy();
        processing = false;
        if(videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cancelPoll();
        if(reverseTask != null) {
            reverseTask.stopService();
            reverseTask.release();
            reverseTask = null;
        }
        dismissProgress();
        releaseBitmaps();
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("RevseseService", "onDestroy: RevseseService un bind" );

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through requestExit, so a running job gets the confirm
        // dialog instead of the activity closing at once.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            stopRequested = true;
            requestExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if(videoView != null) {
            videoView.pause();
        }

        if(overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        cancelPoll();
        super.onPause();
    }

    /**
     * While a job runs, asks whether to stop it; otherwise finishes at once with the current
     * result.
     */
    private void requestExit() {
        if (processing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Tips");
            builder.setMessage("Is processing, Are you sure stop ？");
            builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel goes through the bound service binder, then the manager is released;
                    // stamping lastRunTime with now makes a restart within throttleMs wait in
                    // startReverse.
                    if(reverseTask != null) {
                        reverseService.cancelReverse();
                        reverseTask.release();
                        reverseTask = null;
                        lastRunTime = System.currentTimeMillis();
                    }
                    stopRequested = true;
                    dismissProgress();
                    succeeded = false;
                    processing = false;
                    outputPath = null;
                    // stopRequested was set to true just above, so this takes the else branch: the
                    // flag is cleared and the activity stays open with no output.
                    if(!stopRequested) {
                        finishWithResult();
                    } else {
                        stopRequested = false;
                    }
                }
            });
            builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Whether the choice was Yes or No, the progress dialog is shown again if a
                    // job and dialog still exist, otherwise it is cleared.
                    if(reverseTask != null && progressDialog != null) {
                        progressDialog.show();
                    } else {
                        dismissProgress();
                    }
                }
            });
            builder.show();
        } else {
            // Not processing, so the saved state decides the result; after onFinished this returns
            // the new file.
            stopRequested = false;
            finishWithResult();
        }
    }

    /**
     * min and max are fractions of totalMs; with totalMs 10000, min 0.2 and max 0.6 the labels
     * read 00:02.0, 00:06.0 and the template plus 00:04.0.
     */
    private void onRangeChanged(float min, float max, boolean fromUser) {
        startLabel.setVisibility(View.VISIBLE);
        startLabel.setText(formatTime((int)(min*totalMs),false));

        lengthLabel.setVisibility(View.VISIBLE);
        lengthLabel.setText(formatTime((int)(totalMs*max),false));
        endLabel.setText(formatTime((int)((max-min)*totalMs),true));

        if(videoView != null) {
            pausePlayback();
            int newMs;
            // Compares against the old startMs, which is updated only at the end of the method: if
            // a programmatic change left the start unchanged, the end moved, so preview jumps to
            // the new end; otherwise it jumps to the new start.
            if(!fromUser && (int)(totalMs*min) == startMs) {
                newMs = (int)(totalMs*max);
            } else {
                newMs = (int)(totalMs*min);
            }
            videoView.seekTo(newMs);
        }

        // Both bounds truncate toward zero, so 0.333 of 10000 gives 3330.
        startMs = (int)(min*totalMs);
        endMs = (int)(max*totalMs);
    }

    private void playPreview() {
        if(inputPath != null && videoView != null) {
            try {
                // Resets any earlier source before the listeners and path are set again.
                videoView.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // A start of 0 needs no seek; the overlay is hidden only on the seek
                        // branch.
                        if (mediaPlayer != null && startMs > 0) {
                            mediaPlayer.seekTo(startMs);
                            overlayView.setVisibility(View.INVISIBLE);
                        }
                        // Cancelling first keeps at most one poller queued.
                        cancelPoll();
                        schedulePoll();
                    }
                });

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        if (videoView != null) {
                            // Stops the preview. Returning false leaves VideoView's own error
                            // handling in place.
                            cancelPoll();
                            videoView.stopPlayback();
                        }
                        return false;
                    }
                });

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Posted to the handler, so the pause and rewind run after the completion
                        // callback returns; preview then waits at startMs with the overlay shown.
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                if (videoView != null) {
                                    try {
                                        overlayView.setVisibility(View.VISIBLE);
                                        videoView.pause();
                                        videoView.seekTo(startMs);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });

                videoView.start();
                videoView.setVideoPath(inputPath);
                // The first poll runs 300 ms later and reschedules itself only while the video is
                // playing.
                schedulePoll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void pausePlayback() {
        // The poller is removed so it can't reschedule itself while paused.
        cancelPoll();
        if(videoView != null) {
            videoView.pause();
        }
        overlayView.setVisibility(View.VISIBLE);
    }

    private void resumePlayback() {
        if(videoView != null) {
            videoView.start();
        }
        overlayView.setVisibility(View.INVISIBLE);
        schedulePoll();
    }

    /**
     * Builds the job for the current range and chosen height, wires its callbacks, then starts it
     * now or after the throttle delay.
     */
    private void startReverse(int outputHeight) {
        lastProgress = -1;
        reverseTask = new ReverseManager(this, inputPath,
                outputPath, startMs, endMs, true, outputHeight);
        reverseTask.setListener(new ReverseManager.ReverseListener() {
            @Override
            public void onProgress(final int progress) {
                // Only changed values are posted; each post runs setProgressValue on the UI
                // thread, since the job reports from its own thread.
                if(progress != lastProgress) {
                    lastProgress = progress;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressValue(progress);
                        }
                    });
                }
            }

            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Backdating by throttleMs means a run right after a success starts
                        // without delay.
                        lastRunTime = System.currentTimeMillis()-throttleMs;
                        ToastUtils.showToastText(VideoReverseActivity.this, "Reverse success, save :" + outputPath, Toast.LENGTH_SHORT);
                        succeeded = true;
                        processing = false;
                        if(reverseTask != null) {
                            reverseTask.release();
                            reverseTask = null;
                        }
                        dismissProgress();
                        // processing is now false, so requestExit finishes at once and returns
                        // outputPath as a success.
                        requestExit();
                    }
                });
            }

            @Override
            public void onStopped(final int error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lastRunTime = System.currentTimeMillis();
                        // Error 1 has its own message, 2 and 3 share one, and any other value
                        // gives the generic failure text.
                        if(error == 1) {
                            ToastUtils.showToastText(VideoReverseActivity.this, "The video is destroyed!", Toast.LENGTH_SHORT);
                        } else  if(error == 2) {
                            ToastUtils.showToastText(VideoReverseActivity.this, "Not Support Video Format, temporarily!", Toast.LENGTH_SHORT);
                        } else  if(error == 3) {
                            ToastUtils.showToastText(VideoReverseActivity.this, "Not Support Video Format, temporarily!", Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showToastText(VideoReverseActivity.this, "Reverse Failure!", Toast.LENGTH_SHORT);
                        }

                        succeeded = false;
                        processing = false;
                        if(reverseTask != null) {
                            reverseTask.release();
                            reverseTask = null;
                        }

                        // The partly written output is removed and outputPath cleared, so
                        // finishWithResult reports failure.
                        if(!TextUtils.isEmpty(outputPath)) {
                            try {
                                File out = new File(outputPath);
                                if(out.exists()) {
                                    out.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        outputPath = null;
                        dismissProgress();
                        // With processing false this finishes at once with reverse_result false.
                        requestExit();
                    }
                });
            }
        });

        // Flags are set before the job can start, so early callbacks and the exit path see a
        // running job.
        succeeded = false;
        processing = true;
        stopRequested = false;
        startedAt = System.currentTimeMillis();
        showProgressDialog();
        // A run that ended less than 5 s ago delays the next start
        if(System.currentTimeMillis() - lastRunTime < throttleMs) {
            // The full throttleMs is waited again, not the remainder: a run that ended 2 s ago
            // starts 5 s from now; removing first keeps a single pending start.
            lastRunTime = System.currentTimeMillis();
            handler.removeCallbacks(deferredStart);
            handler.postDelayed(deferredStart, throttleMs);
        } else {
            reverseTask.start();
        }
    }

    /**
     * Skipped when the user stopped the run or the job was released during the wait.
     */
    private Runnable deferredStart = new Runnable() {
        @Override
        public void run() {
            if (!stopRequested && reverseTask != null) {
                reverseTask.start();
            }
        }
    };

    /**
     * Null whenever no run is in progress; dismissProgress clears it and several callers check for
     * null.
     */
    ProgressDialog progressDialog = null;
    private final void setProgressValue(int progress) {
        if(progressDialog != null) {
            // The first value switches the bar from indeterminate to a fixed position.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(progress);
        }
    }
    /**
     * Builds a new dialog per run; back or the Cancel button both lead to requestExit, the button
     * also flagging a stop.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Reverse");
        progressDialog.setMessage(null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestExit();
            }
        });

        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopRequested = true;
                        requestExit();
                    }
                });
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // Sets the bar straight to a determinate 0, overriding the indeterminate flag set just
        // above.
        setProgressValue(0);
    }

    private void schedulePoll() {
        // Recreated if missing so the same instance can be removed later by cancelPoll.
        if(poller == null) {
            poller = new ProgressPoller();
        }

        handler.postDelayed(poller, 300);
    }

    /**
     * Keeps preview inside the range: at or past endMs it pauses there; within 200 ms of it it
     * schedules a one-off pause exactly when the end is reached.
     */
    class ProgressPoller implements Runnable {
        @Override
        public void run() {
            if (inputPath == null) {
                return;
            }

            try {
                if (videoView != null) {
                    int now = videoView.getCurrentPosition();
                    if (now >= endMs) {
                        videoView.pause();
                        videoView.seekTo(endMs);
                    } else {
                        if (endMs - now < 200) {
                            // Example: endMs 5000 and a position of 4850 posts a pause after 150
                            // ms; this runnable is separate from the poller, so cancelPoll does
                            // not remove it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        videoView.pause();
                                        videoView.seekTo(endMs);
                                    } catch (Exception e) {
                                    }
                                }
                            }, endMs - now);
                        }
                        if (videoView.isPlaying()) {
                            schedulePoll();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks that no job runs, derives the output path from the range, and either asks about
     * reusing an existing file or goes to the quality dialog.
     */
    private void onStartClicked() {
        try {
            videoView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        overlayView.setVisibility(View.VISIBLE);
        if(inputPath == null) {
            ToastUtils.showToastText(this, "Please a video first !", Toast.LENGTH_SHORT);
            return;
        }

        // Acts as the busy check; the progress dialog is shown again so the running job stays
        // visible.
        if(reverseTask != null) {
            ToastUtils.showToastText(this, "Is processing, please stop first!", Toast.LENGTH_SHORT);
            if(progressDialog != null) {
                progressDialog.show();
            }
            return;
        }

        try {
            File file = new File(inputPath);
            if(file.exists()) {
                String inputName = inputPath.substring(inputPath.lastIndexOf("/")+1);
                // Example: input /sdcard/a.mp4, output folder /out, range 1000 to 4000 gives
                // /out/Reverse_s1000e4000_a.mp4.
                String newOutput = outputDir+File.separator+"Reverse_s"+startMs+"e"+endMs+"_"+inputName;
                // A different range gives a different name, and the previous output is deleted
                // before it is replaced.
                if(!TextUtils.isEmpty(outputPath) && !outputPath.equals(newOutput)) {
                    try {
                        File out = new File(outputPath);
                        if(out.exists()) {
                            out.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                outputPath = newOutput;

                try {
                    File dir = new File(outputDir);
                    if(!dir.exists()) {
                        dir.mkdir();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean fileExist = false;
                try {
                    File out = new File(outputPath);
                    if(out.exists()) {
                        FileInputStream fi = new FileInputStream(out);
                        int available = fi.available();
                        fi.close();
                        // Files over 10 KiB by available() count are offered for reuse; smaller
                        // ones are deleted and the run goes ahead.
                        if(available > 10 * 1024) {
                            fileExist = true;
                        } else {
                            out.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(!fileExist) {
                    showQualityDialog();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Tips");
                    builder.setMessage("File is exist : " + outputPath+"\n"+" Is need redo ?");
                    builder.setPositiveButton("Redo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            try {
                                File out = new File(outputPath);
                                if(out.exists()) {
                                    out.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            showQualityDialog();
                        }
                    });
                    builder.setNegativeButton("Use it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Reusing the file counts as success, so finishWithResult returns this
                            // path without a new run.
                            succeeded = true;
                            processing = false;
                            finishWithResult();
                        }
                    });

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }
            } else {
                ToastUtils.showToastText(this, "File not exist !", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The height goes back to 720 each time it opens, matching the middle option, until another
     * option is tapped.
     */
    private void showQualityDialog() {
        outputHeight = 720;
        final AlertDialog dialog = new AlertDialog.Builder(VideoReverseActivity.this).create();
        // Shown before setContentView so the custom layout replaces the content the AlertDialog
        // sets up when shown.
        dialog.show();
        dialog.getWindow().setContentView(R.layout.item_dialog2);
        final View option1 = dialog.getWindow().findViewById(R.id.older_quality_option1);
        final View option2 = dialog.getWindow().findViewById(R.id.older_quality_option2);
        final View option3 = dialog.getWindow().findViewById(R.id.older_quality_option3);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option sets its height and marks only itself as selected.
                outputHeight = 1280;
                option1.setBackgroundResource(R.drawable.quality_option_selected);
                option2.setBackgroundResource(R.drawable.quality_option_normal);
                option3.setBackgroundResource(R.drawable.quality_option_normal);
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outputHeight = 720;
                option2.setBackgroundResource(R.drawable.quality_option_selected);
                option1.setBackgroundResource(R.drawable.quality_option_normal);
                option3.setBackgroundResource(R.drawable.quality_option_normal);
            }
        });

        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                outputHeight = 480;
                option3.setBackgroundResource(R.drawable.quality_option_selected);
                option1.setBackgroundResource(R.drawable.quality_option_normal);
                option2.setBackgroundResource(R.drawable.quality_option_normal);
            }
        });

        dialog.getWindow().findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The run starts with whatever height was last chosen in this dialog.
                startReverse(outputHeight);
                dialog.dismiss();
            }
        });
    }

    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cleared even when already null, so later calls and the null checks elsewhere see no
        // dialog.
        progressDialog = null;
    }

    private void cancelPoll() {
        // Removes only the pending poller, not the one-off end pauses it posts.
        handler.removeCallbacks(poller);
    }

    public void releaseBitmaps() {
        // The seek bar drops its references before the bitmaps are recycled and nulled, so
        // initViews would decode fresh ones.
        if(rangeSeekBar != null) {
            rangeSeekBar.clearBitmaps();
        }
        if(startHandle != null) {
            if(!startHandle.isRecycled()) {
                startHandle.recycle();
            }
            startHandle = null;
        }

        if(endHandle != null) {
            if(!endHandle.isRecycled()) {
                endHandle.recycle();
            }
            endHandle = null;
        }
    }

    /**
     * Turns milliseconds into MM:SS.t with a tenths digit; format adds the time_length_result
     * string in front. Example: 65432 gives 65 s, 1 min, 5 s, tenths 4, so "01:05.4". Zero or less
     * gives "00:00" with no tenths, and minutes are not capped at 59.
     */
    public String formatTime(int time, boolean format) {
        String result = null;
        String result_template = getResources().getString(R.string.time_length_result);

        if (time <= 0) {
            if (format) {
                return result_template + "00:00";
            } else {
                return "00:00";
            }
        }

        int time_total_seconds = (int) Math.floor(1.0f * time / 1000);
        int time_minutes = (int) Math.floor(1.0f * time_total_seconds / 60);
        int time_seconds = time_total_seconds - (time_minutes * 60);
        int time_tick = (int) Math.floor(1.0f * (time - (time_total_seconds * 1000)) / 100);

        String string_minutes = null, string_seconds = null, string_tick = null;
        if (time_minutes >= 10) {
            string_minutes = time_minutes + "";
        } else {
            string_minutes = "0" + time_minutes;
        }

        if (time_seconds >= 10) {
            string_seconds = time_seconds + "";
        } else {
            string_seconds = "0" + time_seconds;
        }

        if (time_tick >= 10) {
            string_tick = 0 + "";
        } else {
            string_tick = time_tick + "";
        }

        string_tick = "." + string_tick;

        if (format) {
            result = result_template + string_minutes + ":" + string_seconds + string_tick;
        } else {
            result = string_minutes + ":" + string_seconds + string_tick;
        }

        return result;
    }

    /**
     * Stores the binder on connect and clears it on disconnect; requestExit cancels a running job
     * through it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            reverseService = (ReverseService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            reverseService = null;
        }
    };
    private ReverseService.LocalBinder reverseService;
}
