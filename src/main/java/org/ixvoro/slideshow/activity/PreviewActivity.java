/*
 * Previews a recorded video and lets the user replace its soundtrack before saving or sharing. A
 * new track is chosen either in an in-page MusicSelectView or on a separate library screen, and
 * loopPlayer plays it over the muted video. audioUnchanged records whether that choice differs
 * from the audio already in videoPath. When it does, save and share submit this activity as a
 * Runnable to a single-thread executor, which muxes the new audio with the video. onMuxerFinished
 * then points videoPath at the result, resets the audio state on the main thread and calls save or
 * share again, depending on pendingShare.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import camera.best.libfacestickercamera.activity.TemplateStickerPreviewActivity;
import camera.best.libfacestickercamera.camera.LoopAudioPlayer;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.codec.audio.EncoderConfig;
import camera.best.libfacestickercamera.codec.audio.MediaMuxerWrapper;
import camera.best.libfacestickercamera.codec.audio.VideoEncoder;
import camera.best.libfacestickercamera.util.Logger;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.sys.activity.LoadingDialog;
import org.ixvoro.sys.util.UriPathResolver;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.videoeffect.encodedetail.MvpRecordActivity;
import org.ixvoro.videoeffect.activity.VideoEffectActivity;
import org.norratec.onlinemusiclibrary.music.MusicSelectView;

public class PreviewActivity extends TemplateStickerPreviewActivity implements View.OnClickListener, MediaMuxerWrapper.OnMuxerFinishedListener, Runnable, IActivity {
    /**
     * Audio held by videoPath. isSameAudio compares against it, and onMuxerFinished replaces it
     * with pendingAudioPath.
     */
    private String audioPath;
    /**
     * Range of the most recently chosen track; run() trims pendingAudioPath to
     * audioStartMs..audioEndMs.
     */
    private int audioStartMs;
    private int audioEndMs;
    /**
     * Range of the audio that videoPath currently holds.
     */
    private int currentStartMs;
    private int currentEndMs;
    private LoopAudioPlayer loopPlayer;

    /**
     * True while the chosen audio matches what videoPath already holds. False means save and share
     * must mux first, and onPrepared mutes the video so only loopPlayer is heard.
     */
    private boolean audioUnchanged = true;
    /**
     * Track picked in applyMusic and fed to the muxer; it becomes audioPath only after a mux
     * finishes.
     */
    private String pendingAudioPath;
    /**
     * Non-null only while the in-page picker is open; onKeyDown, onPause and onPrepared change
     * their behaviour on it.
     */
    private MusicSelectView musicSelectView;
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Tells onMuxerFinished whether to continue with shareMedia (true) or showSaveDialog (false).
     */
    private boolean pendingShare = false;

    /**
     * True, the default, opens the library screen with request code 2; false overlays a
     * MusicSelectView instead.
     */
    protected boolean useMusicLibrary = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View musicBtn = findViewById(R.id.tv_music);

        musicBtn.setOnClickListener(this);

        // The music button is made visible only when there is a video to re-score.
        if (videoPath != null) {
            musicBtn.setVisibility(View.VISIBLE);
        }

        // Created on the main thread, so Runnables posted from the mux worker thread run their UI
        // work there.
        mainHandler = new Handler();

        // Starting audio and range come from the intent; the end defaults to -1. isSameAudio
        // compares against this range until a mux replaces it.
        audioPath = getIntent().getStringExtra("audio_path");
        audioStartMs = getIntent().getIntExtra("audio_start_ms", 0);
        audioEndMs = getIntent().getIntExtra("audio_end_ms", -1);
        currentStartMs = audioStartMs;
        currentEndMs = audioEndMs;

        loopPlayer = new LoopAudioPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set to null after release so onResume and onPause skip it; onMuxerFinished copies it to
        // a local before use.
        loopPlayer.release();
        loopPlayer = null;
        if (mainHandler != null) {
            // Drops any post still queued from a finished mux so it doesn't run after destruction.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (loopPlayer != null) {
            loopPlayer.loopPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (loopPlayer != null) {
            loopPlayer.pause();
        }

        if (musicSelectView != null) {
            musicSelectView.pausePlayback();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back with the picker open closes the picker and restores playback instead of leaving
            // the screen.
            if (musicSelectView != null) {
                resumePlayback();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void showExitDialog() {
        super.showExitDialog();
    }

    @Override
    protected void showDeleteDialog() {
        super.showDeleteDialog();
        logEvent("RecordPlayFunction", "Delete");
    }

    @Override
    protected void showSaveDialog() {
        // With unchanged audio, videoPath is already final, so it is marked saved, scanned and
        // followed by the effects prompt. Otherwise a mux runs with pendingShare false, and
        // onMuxerFinished calls this method again with audioUnchanged set to true.
        if (audioUnchanged) {
            saved = true;
            scanMediaFile(videoPath);

            showAddEffectsDialog();
            logEvent("RecordPlayFunction", "Save");
        } else {
            showProcessDialog();
            pendingShare = false;
            startMux();
        }
    }

    @Override
    public Class getHomeActivityClass() {
        return MvpRecordActivity.class;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_music:
                // Video and looped track are both paused so preview sound doesn't play under the
                // picker.
                videoView.pause();
                loopPlayer.pause();
                openMusicSelect();
                logEvent("RecordPlayFunction", "ChangeMusic");
                break;

            default:
                break;
        }
    }

    private void openMusicSelect() {
        if (!useMusicLibrary) {
            musicSelectView = new MusicSelectView(this);
            musicSelectView.setOnClickListener(this);
            // onBack restores playback. onPlay applies a non-null pick and always closes the
            // picker. onScanRequest opens a file browser whose result comes back with request code
            // 1.
            musicSelectView.setOnMusicSelectViewListener(new MusicSelectView.MusicSelectListener() {

                @Override
                public void onBack() {
                    resumePlayback();
                }

                @Override
                public void onPlay(String filePath, int audioStartTime, int audioEndTime) {
                    if (filePath != null) {
                        applyMusic(filePath, audioStartTime, audioEndTime);
                    }

                    // A null path closes the picker without touching the audio state.
                    removeMusicSelectView();
                }

                @Override
                public void onScanRequest() {
                    try {
                        Intent intent = new Intent(PreviewActivity.this, MusicSelectActivity.class);
                        intent.putExtra("ProcMode", 85);
                        startActivityForResult(intent, 1);
                    } catch (ActivityNotFoundException exp) {
                        exp.printStackTrace();
                    } catch (Exception e) {
                        Logger.error("Test", "onMusicSelectViewSdBtnClick error");
                        e.printStackTrace();
                    }
                }
            });

            FrameLayout addView = (FrameLayout) this.findViewById(R.id.content_container);
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) musicSelectView.getLayoutParams();
            if (param == null) {
                param = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            if (addView.indexOfChild(musicSelectView) < 0) {
                addView.addView(musicSelectView, param);
            }
            // Brings the picker over the video inside content_container.
            addView.bringChildToFront(musicSelectView);
        } else {
            // The action is resolved only inside this app's package; the chosen track returns in
            // onActivityResult under request code 2.
            Intent intent = new Intent("norratec.intent.action.MUSIC_LIBRARY");
            intent.setPackage(getPackageName());
            startActivityForResult(intent, 2);
        }
    }

    private void removeMusicSelectView() {
        if (musicSelectView != null) {
            ViewGroup parent;
            parent = (ViewGroup) musicSelectView.getParent();
            if (parent != null) {
                if (parent.indexOfChild(musicSelectView) >= 0) {
                    parent.removeView(musicSelectView);
                }
            }

            // Released and cleared so the other methods see the picker as closed.
            musicSelectView.release();
            musicSelectView = null;
        }
    }

    private void resumePlayback() {
        removeMusicSelectView();

        // With unchanged audio the video simply resumes with its own sound. Otherwise it restarts
        // at 0 and loopPlayer restarts too, so the new track lines up with the start of the video.
        if (audioUnchanged) {
            videoView.resume();
        } else {
            videoView.seekTo(0);
            videoView.resume();
            loopPlayer.loopPlayback();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 carries a song URI. Its resolved file path, or the URI string when the
        // resolver returns empty, is put into the open picker's local list.
        if (requestCode == 1 && data != null) {
            Uri selectSong = data.getData();
            if (selectSong != null) {
                String path = new UriPathResolver(this).getPath(selectSong);
                if (TextUtils.isEmpty(path)) {
                    path = selectSong.toString();
                }
                if (musicSelectView != null && path != null) {
                    ArrayList<String> pathString = new ArrayList<String>();
                    pathString.add(path);
                    musicSelectView.setLocalSdMusicList(pathString);
                }
            }
        } else if (resultCode == 2007) {
            // Result code 2007 reloads videoPath into the video view and starts it; 2008 closes
            // this screen.
            videoView.setOnPreparedListener(this);
            videoView.setVideoPath(videoPath);
            videoView.start();
        } else if (resultCode == 2008) {
            this.finish();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
            String FilePath = data.getStringExtra("filePath"); // 音乐播放路径
            int start = data.getIntExtra("startTime", 0);
            // A missing end time defaults to 0 here, whereas onCreate's intent default is -1.
            int end = data.getIntExtra("endTime", 0);
            applyMusic(FilePath, start, end);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyMusic(String FilePath, int start, int end) {
        // If the pick equals the audio already in videoPath (for example, the intent's path with
        // range 0..-1), the looped track stops and the video resumes with its own sound. Otherwise
        // the track goes into loopPlayer, loops up to the video's duration, and the video restarts
        // from 0. This activity is set as prepared listener so onPrepared can mute it.
        audioUnchanged = isSameAudio(FilePath, start, end);
        if (audioUnchanged) {
            loopPlayer.stop();
            videoView.resume();
            return;
        }

        pendingAudioPath = FilePath;
        audioStartMs = start;
        audioEndMs = end;

        loopPlayer.prepare(this, FilePath, false, start, end);
        loopPlayer.setLoopEnd(videoView.getDuration());
        loopPlayer.loopPlayback();

        videoView.seekTo(0);
        videoView.setOnPreparedListener(this);
        videoView.resume();
        logEvent("PreviewMusic", new File(FilePath).getName());
    }

    /**
     * The path is compared with audioPath and the range with currentStartMs..currentEndMs; both
     * change after a mux.
     */
    private boolean isSameAudio(String FilePath, int startTime, int endTime) {
        // For example, after a mux of song.mp3 over 2000..9000, picking the same file with
        // 2000..9000 returns true, while 0..9000 returns false.
        return TextUtils.equals(FilePath, audioPath)
                && startTime == currentStartMs
                && endTime == currentEndMs;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!audioUnchanged) {
            // Silences the video's own track while a different track previews through loopPlayer.
            mp.setVolume(0, 0);
        }
        // super.onPrepared runs only when no picker is on screen.
        if(musicSelectView == null) {
            super.onPrepared(mp);
        }
    }

    /**
     * Worker job. It builds a muxer fed with pendingAudioPath, trimmed to
     * audioStartMs..audioEndMs, and with videoPath. The result arrives in onMuxerFinished. An
     * IOException is logged and the process dialog is removed.
     */
    @Override
    public void run() {
        try {
            MediaMuxerWrapper aconfig = new MediaMuxerWrapper(this);
            aconfig.setListener(this);

            AudioEncoder audioEncoder = new AudioEncoder(aconfig, aconfig, EncoderConfig.MEDIA_PUSH,
                    pendingAudioPath, false, this);
            audioEncoder.setTimeRange(audioStartMs, audioEndMs);

            // Both encoders receive the muxer in their constructors before startRecording is
            // called.
            VideoEncoder videoEncoder = new VideoEncoder(aconfig, aconfig, EncoderConfig.MEDIA_PUSH, videoPath);

            aconfig.startRecording();
        } catch (IOException e) {
            e.printStackTrace();
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeProcessFragment();
                    }
                });
            }
        }
    }

    private void logEvent(String tag, String param) {
        // The map has one entry keyed by the tag. For example, logEvent("RecordPlayFunction",
        // "Save") sends event RecordPlayFunction with {RecordPlayFunction=Save}.
        Map<String, String> map = new HashMap<String, String>();
        map.put(tag, param);
        FlurryAgent.logEvent(tag, map);
    }

    /**
     * UI work is posted to mainHandler, which was created on the main thread in onCreate. The old
     * video file is deleted before videoPath is pointed at the result.
     */
    @Override
    public void onMuxerFinished(String result) {
        deleteVideo(videoPath);
        videoPath = result;
        audioPath = pendingAudioPath;
        currentStartMs = audioStartMs;
        // After this, isSameAudio treats the muxed track and range as the current audio.
        currentEndMs = audioEndMs;

        // Read once into a local so the null check and stop() act on the same reference.
        LoopAudioPlayer player = loopPlayer;
        if (player != null) {
            player.stop();
        }

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeProcessFragment();

                    // Set before save or share runs, so those calls take the direct branch instead
                    // of muxing again.
                    audioUnchanged = true;

                    if (pendingShare) {
                        shareMedia();
                    } else {
                    	showSaveDialog();
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ((executor != null) && !executor.isShutdown() && !executor.isTerminated()) {
            // shutdownNow drops the job if it hasn't started and interrupts the worker if it is
            // running.
            executor.shutdownNow();
        }
    }

    @Override
    protected void shareMedia() {
        // Mirrors showSaveDialog but sets pendingShare to true, so a finished mux continues with
        // sharing.
        if (audioUnchanged) {
            pendingShare = false;

            scanMediaFile(videoPath);

            super.shareMedia();
            logEvent("RecordPlayFunction", "Share");
        } else {
            showProcessDialog();
            pendingShare = true;

            startMux();
        }
    }

    /**
     * A new executor is made for each run after the previous one is shut down; onStop shuts down
     * the latest one.
     */
    private void startMux() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
    }

    private void scanMediaFile(String path) {
        try {
            // Asks the media scanner to index the file; any exception is only printed.
            MediaScannerConnection.scanFile(this, new String[] {path}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAddEffectsDialog() {
        // The positive button dismisses the dialog and opens openVideoEffect; the negative button
        // only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.prev_delete_tip);
        builder.setNegativeButton(R.string.cancel_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.prev_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openVideoEffect();
            }
        });
        builder.create().show();
    }

    private void openVideoEffect() {
        try {
            // Leaves silently when videoPath is empty or missing, or when no duration metadata can
            // be read.
            if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String duration;
            try {
                retriever.setDataSource(videoPath);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                retriever.release();
            }

            if (TextUtils.isEmpty(duration)) {
                return;
            }

            // The duration in ms is divided by 1000 with integer division. For example, "900"
            // gives 0 and shows the no-video toast, while "4500" gives 4 and continues. A
            // non-numeric value throws and is caught below.
            long videoTotalTime = Integer.parseInt(duration) / 1000;
            if (videoTotalTime == 0) {
                ToastUtils.showToastRes(this, R.string.no_video, 1);
                return;
            }

            Intent intent = new Intent( PreviewActivity.this, VideoEffectActivity.class);
            // Passes the video to VideoEffectActivity as a file URI, then closes this screen.
            intent.putExtra("videoUri", new Uri.Builder().scheme("file").path(videoPath).build());
            startActivity(intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void removeProcessFragment() {
        // Removes only the fragment tagged "process". commitAllowingStateLoss lets the removal go
        // through even after the activity state has been saved, for example when a mux ends in the
        // background.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("process");
        if (fragment != null) {
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public void showProcessDialog() {
        // Any existing "process" dialog is removed first, so at most one is added with that tag.
        removeProcessFragment();
        String text = getResources().getString(R.string.automatic_filter_dialog_processing_message);
        LoadingDialog d = LoadingDialog.newInstance(text);
        d.setLoadingStyle(LoadingDialog.LOADING_STYLE_CUSTOM);
        d.show(getSupportFragmentManager(), "process");
    }

    @Override
    public void useless() {

    }

    @Override
    public void notWork() {

    }
}
