/*
 * A play thread wakes every TICK_MS, turns the elapsed wall time times speed into a timeline
 * position and hands it to showAt. showAt maps that position to a clip, opens a video player or
 * loads a bitmap when the clip changes, seeks the video and builds the clip's filter chain lazily.
 * Caller threads and the play thread share curPlayMs, curPlayIndex, playing and released; showAt
 * is synchronized so their clip switches do not interleave. Set the callbacks, call init, supply
 * the texture, then the input, before start; release ends the thread and frees the players and the
 * surface.
 */
package org.ixvoro.e.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeffect.pip.blend.FrameChain;

/**
 * The editor's preview player. It plays the clips of a SlideshowManager one after the other, each
 * for its refreshLength(): a video clip is decoded into the SurfaceTexture that the GL view hands
 * over (setSurfaceTexture), a picture or a colour clip is handed over as a bitmap. The music track
 * plays alongside. The view hears of frames, sizes, clip changes and the time through the two
 * callbacks.
 */
public class SaveFlowController {

    /** What the GL view does for the decoded video. */
    public interface VideoPlayerCallback {
        /**
         * Raised by the frame listener that setSurfaceTexture puts on the texture, once for each
         * decoded video frame.
         */
        void onFrameAvailable();

        /** True when a new SurfaceTexture is wanted (the GL view makes it and calls setSurfaceTexture). */
        void onSurfaceReady(boolean glReset);

        /**
         * Sent only after openVideo has prepared a new player.
         */
        void onEnableAutoClean();

        /**
         * The width and height read by VideoInfo, sent when a video clip becomes current.
         */
        void onFirstFrameSize(int width, int height);

        /**
         * The degree is the file's stored rotation plus the clip's own, with no wrap: 270 plus 180
         * arrives as 450.
         */
        void onRotateChanged(int rotateDegree, boolean flipHorizontal, boolean flipVertical);

        /**
         * Receives fitState as it stands.
         */
        void onScaleTypeChanged(int playScaleType);

        /**
         * Sent only when there are no clips to show.
         */
        void onClearFrame();
    }

    /** What the preview shows and reports around the frames. */
    public interface PlayControlCallback {
        /**
         * Sent when the chain's filter for the time is a different object from the last one sent,
         * and by clearFilter with a plain filter.
         */
        void onFilterChanged(GPUImageFilter filter);

        void onRequestRender();

        /**
         * Sent after the new clip has been shown, not on every tick.
         */
        void onPlayIndexChanged(int index);

        void onShowMessage(String message);

        /**
         * The bitmap is null when every source in loadBitmap failed.
         */
        void onImageChanged(Bitmap bitmap);

        /**
         * Arguments are the file length, the part's length, its start, its end, the path and start
         * and end as fractions of the file: 200000, 60000, 30000, 90000, path, 0.15, 0.45.
         */
        void onAudioRefresh(int maxDu, int firstDu, int r, int pcm_r, String info, float start_percent, float current_percent);

        /**
         * Sent with onPlayTimeChanged, in this order and with the same time, on every showAt that
         * finds a clip.
         */
        void onRenderTime(int time);

        /**
         * True for a video clip; for a picture or colour clip, only when its bitmap loaded.
         */
        void onCoverStateChanged(boolean showCover);

        /**
         * True when fitState is 3 or more.
         */
        void onShowBackgroundChanged(boolean showBackground);

        void onBackgroundColorChanged(int color);

        void onPlayTimeChanged(int time);
    }

    private static final String TAG = "SaveFlowController";
    /**
     * About 25 updates a second; the time itself comes from the wall clock, so a late wake-up does
     * not add drift.
     */
    private static final int TICK_MS = 40;

    private final Context context;
    private PlayControlCallback playCallback;
    private VideoPlayerCallback videoCallback;

    /**
     * The clip list; null until an input is set, which start, indexAt and the timeline getters all
     * check.
     */
    private SlideshowManager inputOperator;
    private SpecialEffectManager effectManager;
    /** The current clip's frame chain, made anew when the clip, its fit or the effects change. */
    private FrameChain chain;
    /**
     * The last filter sent to onFilterChanged, compared by reference.
     */
    private GPUImageFilter chainFilter;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Reused while the next clip has the same sourcePath as videoPlayerPath, so clips cut from one
     * file only seek.
     */
    private MediaPlayer videoPlayer;
    private String videoPlayerPath;
    private MediaPlayer audioPlayer;

    /**
     * Volatile because the play thread reads these flags while callers write them.
     */
    private volatile boolean playing = false;
    private volatile boolean released = false;
    private Thread playThread;
    private volatile int curPlayMs = 0;
    /**
     * -1 makes the next showAt treat its clip as new, reopening it and rebuilding the chain.
     */
    private int curPlayIndex = -1;
    private int rangeStart = 0;
    /**
     * -1, 0 or anything from the total up means the end of the timeline; see rangeEnd().
     */
    private int rangeEnd = -1;
    private float speed = 1.0f;
    private boolean loop = false;

    private String audioPath;
    private int audioStartMs;
    private int audioEndMs;
    private float audioVolume = 1.0f;
    private float videoVolume = 1.0f;
    /**
     * When false the music plays its part once and is not restarted after the timeline passes its
     * length.
     */
    private boolean cycleAudio = true;

    /**
     * Stored only; nothing here reads them.
     */
    private int viewWidth, viewHeight;
    private int outputWidth = 720, outputHeight = 720;
    /**
     * Values from 3 up turn the background on, in showRes and updateLayout.
     */
    private int fitState = 3;
    /**
     * Used only while fillEnabled is true; otherwise 0 goes to the chain and the export.
     */
    private int blurSize = 0;
    private boolean fillEnabled = true;
    private int bgColor = 0xff000000;

    public SaveFlowController(Context context) {
        this.context = context;
    }

    public void setPlayControlCallback(PlayControlCallback callback) {
        this.playCallback = callback;
    }

    public void setVideoPlayerCallback(VideoPlayerCallback callback) {
        this.videoCallback = callback;
    }

    /** Asks the GL view for a SurfaceTexture to decode into. */
    public void init() {
        // Clearing released lets start run again after a release.
        released = false;
        if (videoCallback != null) {
            videoCallback.onSurfaceReady(true);
        }
    }

    /** The GL view's texture: video clips are decoded into it and each frame is reported. */
    public void setSurfaceTexture(SurfaceTexture texture) {
        surfaceTexture = texture;
        // The old surface is released before a new one wraps the new texture; a null texture
        // leaves no surface.
        if (surface != null) {
            surface.release();
        }
        surface = texture == null ? null : new Surface(texture);
        if (texture != null) {
            texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    if (videoCallback != null) {
                        videoCallback.onFrameAvailable();
                    }
                }
            });
        }
        // A player already open keeps decoding, now into the new texture.
        if (videoPlayer != null) {
            videoPlayer.setSurface(surface);
        }
    }

    // ------------------------------------------------------------------ input

    public SlideshowManager getInputOperator() {
        return inputOperator;
    }

    public void setInputOperator(SlideshowManager operator) {
        // Pausing first stops the play thread before the list under it is swapped.
        pause();
        inputOperator = operator;
        if (inputOperator != null) {
            inputOperator.updateDuration();
        }
        // With the index cleared, showAt(0) opens the first clip anew even when the index matches.
        curPlayIndex = -1;
        curPlayMs = 0;
        showAt(0);
    }

    /** Takes the manager's list over where it stands, keeping the time. */
    public void updateInputOperator(SlideshowManager operator) {
        // Unlike setInputOperator this does not pause, so playback goes on.
        inputOperator = operator;
        if (inputOperator != null) {
            inputOperator.updateDuration();
        }
        curPlayIndex = -1;
        // The time is clamped to the new total: at 15000 with a new total of 12000 the frame at
        // 12000, in the last clip, is shown.
        showAt(Math.min(curPlayMs, getTotalTimeMs()));
    }

    public void addInput(SlideshowManager operator) {
        setInputOperator(operator);
    }

    /** A single clip to play on its own. */
    public void setInputRes(InputRes res) {
        // A null clip gives an empty list, which showAt turns into onClearFrame.
        List<InputRes> list = new ArrayList<>();
        if (res != null) {
            list.add(res);
        }
        setInputOperator(new SlideshowManager(list));
    }

    public void addInputRes(InputRes res) {
        if (res == null) {
            return;
        }
        if (inputOperator == null) {
            setInputRes(res);
            return;
        }
        // A clip already in the list is not added twice; the frame is refreshed either way.
        if (inputOperator.getResList() != null && !inputOperator.contains(res)) {
            inputOperator.getResList().add(res);
        }
        refresh();
    }

    /** The clip changed: its length is taken again and it is shown anew if it is the current one. */
    public void updateInputRes(InputRes res) {
        if (res != null) {
            // The length is taken before refresh sums the durations again; clearing the index when
            // this is the current clip makes showAt reload its picture or player and chain.
            res.refreshLength();
            if (inputOperator != null && inputOperator.indexOf(res) == curPlayIndex) {
                curPlayIndex = -1;
            }
        }
        refresh();
    }

    /** Durations taken again and the frame at the current time shown. */
    public void refresh() {
        if (inputOperator != null) {
            // Queued list edits run before the durations are summed, so the total counts them.
            inputOperator.runPendingTasks();
            inputOperator.updateDuration();
        }
        curPlayIndex = -1;
        showAt(Math.min(curPlayMs, getTotalTimeMs()));
    }

    public VideoInfo getMediaInfo() {
        if (inputOperator == null) {
            return null;
        }
        // The first video clip (type 0) with a path wins; pictures and colour clips are skipped,
        // and null comes back when there is none.
        for (int i = 0; i < inputOperator.getResCount(); i++) {
            InputRes res = inputOperator.getResAtIndex(i);
            if (res != null && res.type == 0 && !TextUtils.isEmpty(res.sourcePath)) {
                return VideoInfo.fromPath(res.sourcePath);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ timeline

    public int getTotalTimeMs() {
        // Asks the manager's updateDuration on every call.
        return inputOperator != null ? inputOperator.updateDuration() : 0;
    }

    public int getCurPlayMs() {
        return curPlayMs;
    }

    public int getCurPlayIndex() {
        return curPlayIndex;
    }

    /** Start of the clip at an index: the lengths of the clips before it. */
    public int getStartTimeOf(int index) {
        // Counting stops at the clip count, so an index past the end gives the whole length and 0
        // or less gives 0; lengths 3000, 5000, 2000 give 8000 for index 2.
        int t = 0;
        for (int i = 0; i < index && inputOperator != null && i < inputOperator.getResCount(); i++) {
            t += inputOperator.getResAtIndex(i).refreshLength();
        }
        return t;
    }

    /** The clip index at a time; the last clip for a time past the end, -1 without clips. */
    private int indexAt(int timeMs) {
        if (inputOperator == null || inputOperator.getResCount() == 0) {
            return -1;
        }
        // Each clip covers a half-open span: with lengths 3000 and 5000, time 2999 is clip 0, 3000
        // is clip 1, and 8000 or more falls to the last clip.
        int t = 0;
        int n = inputOperator.getResCount();
        for (int i = 0; i < n; i++) {
            t += inputOperator.getResAtIndex(i).refreshLength();
            if (timeMs < t) {
                return i;
            }
        }
        return n - 1;
    }

    public void setRange(int startMs, int endMs) {
        // Only the start is clamped; the end is read through rangeEnd().
        rangeStart = Math.max(0, startMs);
        rangeEnd = endMs;
    }

    public void setSpeed(float speed) {
        // Zero or a negative speed falls back to normal speed.
        this.speed = speed > 0 ? speed : 1.0f;
    }

    public void setLoopPlayback(boolean loop) {
        this.loop = loop;
    }

    private int rangeEnd() {
        int total = getTotalTimeMs();
        // With a total of 10000, an end of 6000 stays 6000, while -1 or 12000 gives 10000.
        return rangeEnd > 0 && rangeEnd < total ? rangeEnd : total;
    }

    // ------------------------------------------------------------------ showing

    /** Shows the clip at a time (and the video frame at that point) and reports the time. */
    private synchronized void showAt(int timeMs) {
        // list edits queued on the manager take effect here, on the player's thread
        if (inputOperator != null) {
            // Runs on whichever thread calls showAt, the play thread included.
            inputOperator.runPendingTasks();
        }
        // Stored even when there is no clip, so the time survives an empty list.
        curPlayMs = timeMs;
        int index = indexAt(timeMs);
        if (index < 0) {
            if (videoCallback != null) {
                videoCallback.onClearFrame();
            }
            return;
        }
        InputRes res = inputOperator.getResAtIndex(index);
        // Time inside the clip: 7000 on a timeline whose clip starts at 5000 gives 2000.
        int local = timeMs - getStartTimeOf(index);
        boolean changed = index != curPlayIndex;
        if (changed) {
            curPlayIndex = index;
            // The chain belongs to one clip, so it is dropped for showChain to build again.
            chain = null;
            showRes(res);
            if (playCallback != null) {
                playCallback.onPlayIndexChanged(index);
            }
        }
        if (res.type == 0 && videoPlayer != null) {
            try {
                // A running player at normal speed moves on by itself, so it is seeked only on a
                // clip change, when stopped, or when the combined speed is not 1.
                if (changed || !videoPlayer.isPlaying() || speed * res.speed != 1.0f) {
                    // File position is the clip's startTime plus the local time scaled by its
                    // speed: 2000 + 1500 × 2 = 5000.
                    videoPlayer.seekTo((int) (res.startTime + local * res.speed));
                }
            } catch (IllegalStateException e) {
                // A player in the wrong state is logged and the frame is still drawn.
                Log.e(TAG, "seek: " + e);
            }
        }
        // Runs on every tick, so effects follow the time even within one clip.
        showChain(res, timeMs);
        if (playCallback != null) {
            playCallback.onRenderTime(timeMs);
            playCallback.onPlayTimeChanged(timeMs);
        }
    }

    /**
     * The frame goes through the clip's chain as the export draws it (FrameChain): the clip's picked
     * filter, a video clip's PIP frame or blurred fit, then the effects whose range holds the time in
     * the played range.
     */
    private void showChain(InputRes res, int timeMs) {
        // Built once per clip and kept until a clip, layout, background or effect change sets it
        // to null.
        if (chain == null) {
            boolean video = res.type == 0 && !TextUtils.isEmpty(res.sourcePath);
            InstaFilter picked = res.getFilterRes();
            // With no picked filter the chain starts with a plain GPUImageFilter.
            GPUImageFilter first = picked != null ? GpuFilterApplier.createFilter(context, picked.getFilterType()) : new GPUImageFilter();
            chain = new FrameChain(first, effectManager, res.pipRes, video ? VideoInfo.fromPath(res.sourcePath) : null,
                    fitState, fillEnabled ? blurSize : 0, outputWidth, outputHeight);
        }
        // The chain gets the position within the played range: range 2000 to 12000 at time 7000
        // gives 0.5; an empty or negative range gives 0.
        int length = rangeEnd() - rangeStart;
        GPUImageFilter filter = chain.filterAt(length > 0 ? (timeMs - rangeStart) * 1.0f / length : 0);
        // The view hears only of a different filter object, not on every tick.
        if (filter != chainFilter && playCallback != null) {
            chainFilter = filter;
            playCallback.onFilterChanged(filter);
        }
    }

    private void showRes(InputRes res) {
        // Only a video with a path uses the player; pictures, colour clips and videos without a
        // path close it.
        if (res.type == 0 && !TextUtils.isEmpty(res.sourcePath)) {
            openVideo(res);
            // VideoInfo may be null, and then only the clip's own rotation is sent.
            VideoInfo info = VideoInfo.fromPath(res.sourcePath);
            if (videoCallback != null) {
                if (info != null) {
                    videoCallback.onFirstFrameSize((int) info.getWidth(), (int) info.getHeight());
                    videoCallback.onRotateChanged((int) info.getRotation() + res.rotation, res.flipHorizontal, res.flipVertical);
                } else {
                    videoCallback.onRotateChanged(res.rotation, res.flipHorizontal, res.flipVertical);
                }
                videoCallback.onScaleTypeChanged(fitState);
            }
            if (playCallback != null) {
                playCallback.onCoverStateChanged(true);
                playCallback.onShowBackgroundChanged(fitState >= 3);
            }
        } else {
            closeVideo();
            Bitmap bitmap = loadBitmap(res);
            if (playCallback != null) {
                playCallback.onImageChanged(bitmap);
                // No cover when the bitmap could not be loaded.
                playCallback.onCoverStateChanged(bitmap != null);
                playCallback.onRequestRender();
            }
        }
    }

    /** A picture clip decoded to the output size, or a colour clip filled with its colour. */
    Bitmap loadBitmap(InputRes res) {
        // Colour clips are painted at the output size, at least 1×1, since createBitmap rejects a
        // zero size.
        if (res.type == 2) {
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, outputWidth), Math.max(1, outputHeight), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(res.backgroundColor);
            return bmp;
        }
        // Sources in turn: the manager's bitmap, then its synchronous load when it has a loader,
        // then a decode of imagePath or sourcePath bounded by the longer output side.
        Bitmap bmp = inputOperator != null ? inputOperator.getResBitmap(res) : null;
        if (bmp == null && inputOperator != null && inputOperator.loader != null) {
            bmp = inputOperator.getResImageSync(context, res);
        }
        if (bmp == null) {
            String path = res.imagePath != null ? res.imagePath : res.sourcePath;
            if (path != null) {
                bmp = BitmapLoader2.decodeBitmap(path, Math.max(outputWidth, outputHeight));
            }
        }
        return bmp;
    }

    private void openVideo(InputRes res) {
        // Same file and a live player: nothing is reopened and showAt only seeks.
        if (res.sourcePath.equals(videoPlayerPath) && videoPlayer != null) {
            return;
        }
        closeVideo();
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(res.sourcePath);
            // Without a surface yet, setSurfaceTexture attaches it later.
            if (surface != null) {
                mp.setSurface(surface);
            }
            // Blocks the calling thread, which may be the play thread, until the file is ready.
            mp.prepare();
            // A clip with sound off plays muted; otherwise at videoVolume.
            mp.setVolume(res.soundEnabled ? videoVolume : 0, res.soundEnabled ? videoVolume : 0);
            videoPlayer = mp;
            videoPlayerPath = res.sourcePath;
            if (videoCallback != null) {
                videoCallback.onEnableAutoClean();
            }
        } catch (Exception e) {
            Log.e(TAG, "video " + res.sourcePath + ": " + e);
            // videoPlayer is assigned only after prepare succeeds, so a failed player is released
            // here and videoPlayer stays null.
            if (mp != null && mp != videoPlayer) {
                mp.release();
            }
            if (playCallback != null) {
                playCallback.onShowMessage("Cannot play " + res.sourcePath);
            }
        }
    }

    private void closeVideo() {
        if (videoPlayer != null) {
            // A failing release is ignored and the fields are cleared anyway, so the next
            // openVideo starts afresh.
            try {
                videoPlayer.release();
            } catch (Exception ignored) {
            }
            videoPlayer = null;
            videoPlayerPath = null;
        }
    }

    // ------------------------------------------------------------------ playback

    public boolean isPlaying() {
        return playing;
    }

    /** Plays from the current time (from the range start when at the range end). */
    public void start() {
        // Does nothing while already playing, after release or without clips.
        if (playing || released || inputOperator == null || inputOperator.getResCount() == 0) {
            return;
        }
        // A time outside the range restarts at its start: range 2000 to 8000 at 9000 plays from
        // 2000.
        if (curPlayMs >= rangeEnd() || curPlayMs < rangeStart) {
            curPlayMs = rangeStart;
        }
        playing = true;
        final int from = curPlayMs;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The wall-clock base, reset on every loop pass.
                long base = System.currentTimeMillis();
                int startMs = from;
                showAt(startMs);
                startMedia(startMs);
                while (playing && !released) {
                    try {
                        Thread.sleep(TICK_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // Elapsed wall time times speed: from 1000 at speed 2, 400 ms later gives
                    // 1800.
                    int t = startMs + (int) ((System.currentTimeMillis() - base) * speed);
                    int end = rangeEnd();
                    // At the end a looping player jumps back to the range start and restarts the
                    // media; otherwise it shows the end frame, clears playing and pauses.
                    if (t >= end) {
                        if (loop) {
                            base = System.currentTimeMillis();
                            startMs = rangeStart;
                            // Forces the first clip of the range to be reopened and its player
                            // seeked.
                            curPlayIndex = -1;
                            showAt(startMs);
                            startMedia(startMs);
                            continue;
                        }
                        showAt(end);
                        playing = false;
                        pauseMedia();
                        break;
                    }
                    // The media restart only when the clip changed; within a clip the players keep
                    // running.
                    int before = curPlayIndex;
                    showAt(t);
                    if (curPlayIndex != before) {
                        startMedia(t);
                    }
                }
            }
        }, "SaveFlowController");
        playThread.start();
    }

    /**
     * Called with timeline time, so the music position follows the slideshow, not the clip.
     */
    private void startMedia(int timeMs) {
        try {
            if (videoPlayer != null) {
                videoPlayer.start();
            }
            if (audioPlayer != null) {
                int len = audioEndMs - audioStartMs;
                if (len > 0 && (cycleAudio || timeMs < len)) {
                    // The position wraps in the part: part 10000 to 40000 at time 45000 gives
                    // 10000 + 15000 = 25000.
                    audioPlayer.seekTo(audioStartMs + timeMs % len);
                    audioPlayer.start();
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "start: " + e);
        }
    }

    /**
     * Only players that are running are paused.
     */
    private void pauseMedia() {
        try {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "pause: " + e);
        }
    }

    public void pause() {
        // Cleared first so the loop stops at its next check.
        playing = false;
        Thread t = playThread;
        // Waits up to 500 ms for the thread, but not when the play thread pauses itself.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        playThread = null;
        pauseMedia();
    }

    public void stop() {
        pause();
        // Moves the time to the range start without showing a frame; reset shows one.
        curPlayMs = rangeStart;
        curPlayIndex = -1;
    }

    public void stopPlayback() {
        stop();
        // Also drops the video player, so the next video clip opens a new one.
        closeVideo();
    }

    /** Shows the frame at a time; keeps playing from there if it was playing. */
    public void seekTo(int timeMs) {
        // Pausing first keeps the play thread from overwriting the new time; start then resumes
        // from it.
        boolean wasPlaying = playing;
        if (wasPlaying) {
            pause();
        }
        // Clamped to 0 up to the total before showing.
        showAt(Math.max(0, Math.min(timeMs, getTotalTimeMs())));
        if (wasPlaying) {
            start();
        }
    }

    /** Back to the start, stopped, the first clip shown. */
    public void reset() {
        stop();
        curPlayMs = 0;
        showAt(0);
    }

    public void release() {
        // Set before pause so a running loop ends even if the join times out.
        released = true;
        pause();
        closeVideo();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        surfaceTexture = null;
    }

    // ------------------------------------------------------------------ music

    /** The music: the file and the part of it (start and end in ms) to play. */
    public void addAudioTrack(String path, int startMs, int endMs) {
        // An end at or before the start means up to the file's end: start 5000, end 0 in a 180000
        // file gives 180000.
        audioPath = path;
        audioStartMs = startMs;
        audioEndMs = endMs;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        // Stays 0 for an empty path or a file that fails to open, and then both fractions sent are
        // 0.
        int total = 0;
        if (!TextUtils.isEmpty(path)) {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setDataSource(path);
                mp.prepare();
                mp.setVolume(audioVolume, audioVolume);
                total = mp.getDuration();
                if (audioEndMs <= audioStartMs) {
                    audioEndMs = total;
                }
                audioPlayer = mp;
            } catch (Exception e) {
                Log.e(TAG, "audio " + path + ": " + e);
                // A player that failed before being kept is released; audioPlayer stays null.
                if (mp != null && mp != audioPlayer) {
                    mp.release();
                }
            }
        }
        if (playCallback != null) {
            int duration = audioEndMs - audioStartMs;
            playCallback.onAudioRefresh(total, duration, audioStartMs, audioEndMs, audioPath,
                    total > 0 ? audioStartMs * 1.0f / total : 0, total > 0 ? audioEndMs * 1.0f / total : 0);
        }
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(float volume) {
        // Applied at once to the running music; openVideo reads videoVolume for each new video.
        audioVolume = volume;
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume, volume);
        }
    }

    public void setCycleAudio(boolean cycle) {
        cycleAudio = cycle;
    }

    // ------------------------------------------------------------------ layout and background

    public void setViewSize(int width, int height) {
        // Stored only; the size reaches the view through its own code.
        viewWidth = width;
        viewHeight = height;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // Colour clips and chains built later use the new size.
        if (inputOperator != null) {
            inputOperator.setOutputSize(width, height);
        }
    }

    public void setFitState(int fitState) {
        // Takes effect on updateLayout or the next chain built.
        this.fitState = fitState;
    }

    public void setBlurSize(int blurSize, boolean fill) {
        // The current chain keeps the old values until something drops it.
        this.blurSize = blurSize;
        this.fillEnabled = fill;
    }

    public void setBgColor(int color) {
        bgColor = color;
    }

    public void applyBgColor(int color, boolean render) {
        // Sends the colour even when render is false; the frame is only redrawn when asked.
        bgColor = color;
        if (playCallback != null) {
            playCallback.onBackgroundColorChanged(color);
            if (render) {
                playCallback.onRequestRender();
            }
        }
    }

    public void applyBackground(boolean useFill, int blurSize, int bgColor) {
        this.fillEnabled = useFill;
        this.blurSize = blurSize;
        // Dropped so the next showChain builds it with the new blur and fill.
        chain = null;
        applyBgColor(bgColor, true);
    }

    /** Layout changed: the scale type and background go to the view, and the frame is drawn again. */
    public void updateLayout() {
        // Rebuilt at once for the current clip with the current fit, not at the next tick.
        chain = null;
        if (curPlayIndex >= 0) {
            showChain(inputOperator.getResAtIndex(curPlayIndex), curPlayMs);
        }
        if (videoCallback != null) {
            videoCallback.onScaleTypeChanged(fitState);
        }
        if (playCallback != null) {
            playCallback.onBackgroundColorChanged(bgColor);
            playCallback.onShowBackgroundChanged(fitState >= 3);
            playCallback.onRequestRender();
        }
    }

    // ------------------------------------------------------------------ filters and output

    public void setSpecialEffectShowManager(SpecialEffectManager manager) {
        // The current chain is dropped so the new effects apply from the next frame.
        effectManager = manager;
        chain = null;
    }

    public void clearFilter() {
        // the chain goes back to the view at the next frame shown
        chainFilter = null;
        if (playCallback != null) {
            // A fresh plain filter shows the frame unfiltered until the chain's filter is sent
            // again.
            playCallback.onFilterChanged(new GPUImageFilter());
        }
    }

    /** The export parameters of what plays: the clips, the music, the fit and the effects. */
    public void fillOutputParam(VideoConvertParam param) {
        if (inputOperator != null && inputOperator.getResList() != null) {
            // Both lists are copies, so later edits to the manager's list do not reach the export.
            param.mInputResAar = new ArrayList<>(inputOperator.getResList());
            param.mSrcLists = new ArrayList<VideoImageRes>(inputOperator.getResList());
            param.durationMSecs = getTotalTimeMs();
            // An export already cut keeps its end; otherwise it runs to the full length.
            if (!param.cuted) {
                param.endMiSec = param.durationMSecs;
            }
        }
        param.audioPath = audioPath;
        param.audioStartMs = audioStartMs;
        param.audioEndMs = audioEndMs;
        param.audioVolume = audioVolume;
        // Sent as 1 or 0.
        param.audioCycle = cycleAudio ? 1 : 0;
        param.fitState = fitState;
        param.bgColor = bgColor;
        // Matches the chain: no blur while fill is off.
        param.blurSize = fillEnabled ? blurSize : 0;
        param.outputWidth = outputWidth;
        param.outputHeight = outputHeight;
        // Without effects, specialEffectLists is left as the caller set it.
        if (effectManager != null && effectManager.size() > 0) {
            ArrayList<SpecialEffectRes> effects = new ArrayList<>();
            for (int i = 0; i < effectManager.size(); i++) {
                effects.add(effectManager.getEffect(i));
            }
            param.specialEffectLists = effects;
        }
    }
}
