/*
 * Plays a local video file through MediaPlayer on a TextureView, limited to a chosen time window,
 * with a progress bar and a cover image over it. setVideoPath creates the player, reads the
 * video's metadata and sizes the texture to fit a square of containerSize, so
 * setContainerWidthAndHeight must come first. When the surface becomes available the player is
 * attached, and on the first attach play() runs, which dereferences the listener, so
 * setOnVideoViewListener must come before that. Playback seeks into the window, posts stopRunnable
 * for the window end and polls progress every 100 ms. The window lives both in timeBundle and in
 * startPosition/endPosition, and buildConvertParam turns it into conversion parameters.
 */
package org.ixvoro.mediautils.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.mediautils.R;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.mediautils.useless.IAudio;
import org.ixvoro.slideshow.save.VideoConvertParam;

public class VideoShowView extends RelativeLayout implements TextureView.SurfaceTextureListener, IAudio {
    private Context context;
    private TextureView textureView;
    private ProgressBar progressBar;
    private ImageView coverView;
    private OnVideoViewListener listener;
    private String videoPath;
    private MediaPlayer mediaPlayer;
    /**
     * Holds the window in ms; getStartTime falls back to 0 and getEndTime to the video duration
     * when no range has been set.
     */
    private Bundle timeBundle = new Bundle();
    private static String maxTimeKey = "video_max_time";
    private static String startTimeKey = "video_start_time";
    private static String endTimeKey = "video_end_time";
    private static String audioStartTimeKey = "audio_start_time";
    private float offsetX = 0;
    private float volume = 1.0f;
    private float widthStep = 1.0f;
    private float heightStep = 1.0f;
    /**
     * Side length in px of the square the video is fitted into; if it is still 0 when setVideoPath
     * runs, the texture view gets a size of 0.
     */
    private int containerSize;
    /**
     * Set by the first play(), so a surface that is created again does not start playback on its
     * own.
     */
    private boolean started = false;
    /**
     * onPlayStarted is sent from play() only when this is true.
     */
    private boolean wasPlaying = false;
    /**
     * Set when playback reaches the window end; resetIfOutOfRange clears it and resets the bar to
     * 0.
     */
    private boolean completed = false;
    private Handler handler = new Handler();
    private VideoInfo videoInfo = null;
    /**
     * The window in ms, kept alongside timeBundle; resetIfOutOfRange and progressRunnable read
     * these fields rather than the bundle.
     */
    int startPosition = 0;
    int endPosition = 0;

    /**
     * Runs at the window end: shows the cover, stops polling, pauses, fills the bar to the full
     * window length and sends a tick. Then, 200 ms later, it seeks back to the window start while
     * paused, so the next play begins there.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                coverView.setVisibility(View.VISIBLE);
                cancelProgressUpdate();

                completed = true;

                pauseIfPlaying();

                if (progressBar != null) {
                    progressBar.setProgress(getEndTime() - getStartTime());
                }

                if (listener != null) {
                    listener.onProgressTick();
                }

                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                seekAndPause(getStartTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 200);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * While the player is playing, sets the bar to the position relative to the window start and
     * posts itself again 100 ms later; once it is not playing, it stops reposting and sends a
     * single tick. An exception hands over to stopRunnable after 10 ms.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isPlaying()) {
                    int position = getCurrentPosition();
                    progressBar.setProgress(position - startPosition);
                    scheduleProgressUpdate();
                } else {
                    if (listener != null) {
                        listener.onProgressTick();
                    }
                }

            } catch (Exception e) {
                handler.postDelayed(stopRunnable, 10);
                e.printStackTrace();
            }
        }
    };

    public void setBgVisibility(boolean visible) {
    }

    public VideoShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        initViews();
    }

    public VideoShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context.getApplicationContext();
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.video_show_view, this, true);

        textureView = findViewById(R.id.video_texture_view);

        textureView.setSurfaceTextureListener(this);

        progressBar = findViewById(R.id.progress_bar);

        coverView = findViewById(R.id.cover_view);

        textureView.getSurfaceTexture();
    }

    private void cancelStopTask() {
        handler.removeCallbacks(stopRunnable);
    }

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 100);
    }

    private void cancelProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
    }

    public void pauseIfPlaying() {
        try {
            if (isPlaying()) {
                pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when there is no player or when the query throws.
     */
    public int getCurrentPosition() {
        int position = 0;

        if (mediaPlayer != null) {
            try {
                position = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return position;
    }

    /**
     * videoInfo is set only by a successful setVideoPath, so this getter and the other videoInfo
     * getters need that call first.
     */
    public int getDuringTime() {
        return videoInfo.getDuration();
    }

    public int getEndTime() {
        return timeBundle.getInt(endTimeKey, videoInfo.getDuration());
    }

    public int getStartTime() {
        return timeBundle.getInt(startTimeKey, 0);
    }

    public float getVideoAngle() {
        return videoInfo.getRotation();
    }

    public float getVideoHeight() {
        return videoInfo.getHeight();
    }

    public float getVideoVolume() {
        return volume;
    }

    public float getVideoWidth() {
        return videoInfo.getWidth();
    }

    public void onDestroy() {
        releasePlayer();
    }

    public void onResume() {

    }

    /** After onDestroy: drops the listener (the screen) and the selected window. */
    public void onClear() {
        listener = null;
        timeBundle.clear();
    }

    /**
     * Marks playback as started, then moves into the window if needed and starts the player.
     */
    public void play() {
        started = true;
        resetIfOutOfRange();
        if (wasPlaying) {
            listener.onPlayStarted();
        }
    }

    /**
     * When the window is the whole video, cuted is set to false; otherwise an end of -1 means the
     * duration. Example: duration 10000 with a window of 0..10000 gives cuted false, while
     * 2000..-1 becomes 2000..10000.
     */
    public VideoConvertParam buildConvertParam(String dstFile, String token) {
        int startMilSec = getStartTime();
        int endMilSec = getEndTime();

        VideoConvertParam videoConvertParam = new VideoConvertParam();

        if (startMilSec == 0 && endMilSec == getDuringTime()) {
            videoConvertParam.cuted = false;
        } else {
            if (endMilSec == -1) {
                endMilSec = getDuringTime();
            }
        }

        videoConvertParam.inputFileName = videoPath;
        videoConvertParam.outputFileName = dstFile;
        videoConvertParam.startMiSec = startMilSec;
        videoConvertParam.endMiSec = endMilSec;

        return videoConvertParam;
    }

    public void clearAudioStartTime() {
        timeBundle.putInt(audioStartTimeKey, 0);
    }

    /**
     * A null or empty path returns at once and changes nothing but videoPath; any exception while
     * loading shows the not-supported toast and returns before the window is reset.
     */
    public void setVideoPath(String videoPath) {
        try {
            this.videoPath = videoPath;
            if (videoPath != null && videoPath.length() > 0) {
                File file = new File(this.videoPath);
                Uri uri = Uri.fromFile(file);
                // MediaPlayer.create returns a player that is already prepared, or null on
                // failure; null leads to an exception below and so to the toast.
                mediaPlayer = MediaPlayer.create(context.getApplicationContext(), uri);

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        return false;
                    }
                });

                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        return false;
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                    }
                });

                videoInfo = VideoInfo.fromPath(this.videoPath);

                float ratio = 0.0f;
                float videoWidth = 0;
                float videoHeight = 0;

                // Swap the dimensions when the video is rotated by 90 or 270 degrees
                if (videoInfo.getRotation() / 90.0f % 2 > 0) {
                    videoWidth = videoInfo.getHeight();
                    videoHeight = videoInfo.getWidth();
                } else {
                    videoWidth = videoInfo.getWidth();
                    videoHeight = videoInfo.getHeight();
                }

                // Fitting: portrait or square video fills the container height, and landscape
                // fills the width. Example: containerSize 1080 with 1920x1080 gives ratio 1.78, so
                // width 1080 and height 607.
                ratio = videoWidth / videoHeight;

                int width = 0;
                int height = 0;

                if (ratio <= 1) {
                    height = containerSize;
                    width = (int) (height * ratio);
                } else {
                    width = containerSize;
                    height = (int) (width / ratio);
                }

                // The cast needs the texture view's parent in the layout to be a FrameLayout;
                // anything else throws and ends up in the toast.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
                params.width = width;
                params.height = height;

                textureView.setLayoutParams(params);

                if (ratio <= 1) {
                    // Example: containerSize 1080 and width 540 give scale 2, offsetX 270,
                    // widthStep (540 - 270) / 50 = 5.4 and heightStep (1080 - 540) / 50 = 10.8.
                    float scale = containerSize / (1.0f * width);
                    offsetX = (int) (width / scale);
                    widthStep = (width - offsetX) / 50.0f;
                    heightStep = (containerSize - width) / 50.0f;
                } else {
                    float scale = containerSize / (1.0f * height);
                    offsetX = (int) (height / scale);
                    widthStep = (height - offsetX) / 50.0f;
                    heightStep = (containerSize - height) / 50.0f;
                }
            } else {
                return;
            }

        } catch (Exception e) {
            ToastUtils.showToastRes(context, R.string.not_support_video, Toast.LENGTH_LONG);
            return;
        }

        // A new video resets the window to the whole file and the bar's maximum to the duration.
        startPosition = 0;
        endPosition = videoInfo.getDuration();

        progressBar.setMax(endPosition);

        timeBundle.putInt(maxTimeKey, endPosition);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!started) {
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        play();
                        listener.onPrepared();
                    }
                });
                listener.onPreparing();
                // MediaPlayer.create has prepared the player already: a second prepare() throws.
                play();
                listener.onPrepared();
            }

            int position = getCurrentPosition();

            mediaPlayer.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // A lost surface pauses playback and reports onStopped(true); the player itself is kept.
        if (mediaPlayer != null) {
            pauseIfPlaying();
            listener.onStopped(true);
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp > 0) {

        }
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

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }

        return false;
    }

    /**
     * Besides pausing, this shows the cover, reports onStopped(true) and cancels the pending stop
     * and progress tasks, so startPlayback later reposts them with fresh delays.
     */
    public void pausePlayback() {
        coverView.setVisibility(View.VISIBLE);
        listener.onStopped(true);

        cancelStopTask();
        try {
            cancelProgressUpdate();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes both pending tasks before releasing, so none of them runs against a released player;
     * afterwards isPlaying returns false.
     */
    public void releasePlayer() {
        try {
            if (handler != null) {
                handler.removeCallbacks(stopRunnable);
                handler.removeCallbacks(progressRunnable);
            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One value serves as both width and height of the square container.
     */
    public void setContainerWidthAndHeight(int width) {
        containerSize = width;
    }

    public void setOnVideoViewListener(OnVideoViewListener listener) {
        this.listener = listener;
    }

    /**
     * Pauses before seeking, so the player lands on the new position paused.
     */
    public void seekAndPause(int startMiSec) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(startMiSec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRange(int startMiSec, int endMiSec) {
        timeBundle.putInt(startTimeKey, startMiSec);
        timeBundle.putInt(endTimeKey, endMiSec);
        // The bar counts from 0 to the window length, not in absolute video time.
        progressBar.setMax(endMiSec - startMiSec);
        progressBar.setProgress(0);

        startPosition = startMiSec;
        endPosition = endMiSec;
    }

    /**
     * Pauses first, which shows the cover, cancels the tasks and notifies the listener; then it
     * seeks and stores the new window.
     */
    public void seekAndSetRange(int seekMiSec, int startMiSec, int endMiSec) {
        if (isPlaying()) {
            pausePlayback();
        }
        seekAndPause(seekMiSec);
        setRange(startMiSec, endMiSec);
    }

    public void resetIfOutOfRange() {
        int position = getCurrentPosition();
        // A position equal to endPosition counts as outside the window. Example: window 2000..5000
        // at position 5000 seeks back to 2000 and resets the bar.
        if (position < startPosition || position >= endPosition) {
            seekAndPause(startPosition);
            progressBar.setProgress(0);
        }

        if (completed) {
            completed = false;

            progressBar.setProgress(0);
        }

        startPlayback();
    }

    public void startPlayback() {
        try {
            // After releasePlayer a new player is created from videoPath.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(videoPath);
            }

            coverView.setVisibility(View.INVISIBLE);

            // Stop automatically once the end of the selected range is reached
            handler.postDelayed(stopRunnable, getEndTime() - getCurrentPosition());

            // Removes any pending progress task before the new one is scheduled below, so only one
            // polling chain runs.
            handler.removeCallbacks(progressRunnable);

            mediaPlayer.start();

            mediaPlayer.setLooping(false);

            scheduleProgressUpdate();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onStopped is called with true from pausePlayback and from surface loss, and onProgressTick
     * from the stop and progress tasks.
     */
    public interface OnVideoViewListener {
        public void onPrepared();

        public void onPreparing();

        public void onStopped(boolean paused);

        public void onPlayStarted();

        public void onProgressTick();
    }
}
