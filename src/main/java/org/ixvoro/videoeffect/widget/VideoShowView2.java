/*
 * Wraps a VideoImageShowView around one clip. setVideoPath builds a single InputRes from the path,
 * the stored filter type and PIP, hands it to the base view and resets the cut range to the clip's
 * length. The cut range (cutStart, cutEnd) is the state that seeks, the reported start and end
 * times, the completion callback and getOutputParam all read, so a clip must be loaded before
 * setCutRange. restoreParam rebuilds this state from a VideoConvertParam and getOutputParam writes
 * it back, and two adapter listeners turn the base view's callbacks into this view's interfaces.
 */
package org.ixvoro.videoeffect.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.sys.common.callback.TaskCallback;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.pip.PIPRes;

/**
 * The effects editor's preview: plays one clip between its cut points, with its filter, PIP frame,
 * background (blur or colour), music and the sticker, text and GIF overlays on top.
 */
public class VideoShowView2 extends VideoImageShowView {

    public interface OnVideoViewListener {
        void onVideoCompletion();

        void onProgressChanged(int progress);

        void onVideoSizeChanged(int width, int height);

        void onAudioRefreshView(int vCurrent, int aCurrent, int allPosition, int position, String musicName,
                                float vProgress, float aProgress);
    }

    public interface OnStickerChangedListener {
        void onStickerIndexChanged(int index);

        void onStickerTapped(int id);

        void onEdited();

        void onCloseVisibilityChanged(boolean show);

        void onStickerSetEmpty();
    }

    /**
     * The single input built by setVideoPath; null until a clip is loaded, which setFilter, setPIP
     * and getOutputParam check before touching it.
     */
    private InputRes input;
    private String videoPath;
    /**
     * Length of the whole clip in ms, from getTotalTimeMs or, when that is 0 or less, from the
     * file's metadata; 0 if neither yields a value.
     */
    private int duration;
    /**
     * Cut bounds in ms from the clip's start; every setVideoPath resets them to 0 and duration.
     */
    private int cutStart;
    private int cutEnd;
    /**
     * Only stored here and returned by getVideoVolume; setVolumes maps 100 to 1.0.
     */
    private float videoVolume = 1.0f;
    /**
     * Kept with the start and end ms so reloadVideo and getOutputParam can reapply the music; null
     * means no music.
     */
    private String audioPath;
    private int audioStartMs;
    private int audioEndMs;
    /**
     * With NOFILTER, setVideoPath gives the new input no InstaFilter.
     */
    private GPUFilterType filterType = GPUFilterType.NOFILTER;
    private PIPRes pip;
    private InstaTextView3.ShowTextView textView;
    private OnVideoViewListener videoListener;

    public VideoShowView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoShowView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ---- source and playback ----

    /**
     * Loads the clip as the only input; the cut range becomes the whole clip.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        input = new InputRes();
        input.type = 0;
        input.sourcePath = path;
        // the player plays a clip from startTime to endTime
        input.endTime = readDuration(path);
        // A PIP chosen earlier through setPIP or restoreParam is carried into the new input; it
        // may be null.
        input.pipRes = pip;
        if (filterType != GPUFilterType.NOFILTER) {
            input.setInstaFilter(filterOf(filterType));
        }
        setInputRes(input);
        // Read after setInputRes so the base view's own total is preferred; the metadata read
        // returns 0 on a missing or unparsable value.
        duration = getTotalTimeMs();
        if (duration <= 0) {
            duration = readDuration(path);
        }
        // Any earlier cut range is dropped here, which is why restoreParam calls setCutRange after
        // loading.
        cutStart = 0;
        cutEnd = duration;
    }

    /**
     * Loads another file (e.g. after a draft is restored), keeping filter, PIP and audio.
     */
    public void reloadVideo(String path, boolean play) {
        // setVideoPath builds a fresh input, so the audio track is re-added afterwards; filter and
        // PIP carry over through the fields.
        setVideoPath(path);
        if (audioPath != null) {
            addAudioTrack(audioPath, audioStartMs, audioEndMs);
        }
        if (play) {
            start();
        }
    }

    public void play() {
        start();
    }

    public void resumePlay() {
        start();
    }

    public void releasePlayer() {
        stopPlayback();
    }

    public void releaseResources() {
        releaseVideoView();
    }

    public void destroyView() {
        releaseVideoView();
        textView = null;
        videoListener = null;
    }

    /**
     * The trim bar's report: the handle's position, then start and end in ms; an end of 0 means
     * the end of the clip. The preview shows the frame at the handle.
     */
    public void setCutRange(int progress, int start, int end) {
        cutStart = start;
        // progress goes to seekTo as an absolute time, unlike setSeekRatio and seekSticker, which
        // add cutStart. E.g. (3000, 2000, 0) on a 12000 ms clip gives the range 2000..12000 and
        // shows 3000.
        cutEnd = end > 0 ? end : duration;
        setRange(cutStart, cutEnd);
        seekTo(progress);
    }

    @Override
    public int getStartTime() {
        // These overrides report the cut range, not the clip's bounds.
        return cutStart;
    }

    @Override
    public int getEndTime() {
        return cutEnd;
    }

    /**
     * The length of the whole clip.
     */
    @Override
    public int getDuringTime() {
        return duration;
    }

    @Override
    public int getVideoCutDuration() {
        // E.g. a cut of 2000..9000 gives 7000.
        return cutEnd - cutStart;
    }

    /**
     * Seeks to a share (0..1) of the cut range.
     */
    public void setSeekRatio(float ratio) {
        // E.g. ratio 0.5 on a cut of 2000..9000 seeks to 2000 + 3500 = 5500; the cast truncates
        // and the ratio is not clamped here.
        seekTo(cutStart + (int) (ratio * getVideoCutDuration()));
    }

    public float getVideoWidth() {
        // Rotation-aware through readSize, which opens the file's metadata on every call and gives
        // 0 when it cannot be read.
        return readSize(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public float getVideoHeight() {
        return readSize(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    public void setPreviewSize(int width, int height) {
        // Only the smaller side is passed on, e.g. 1080 for 1080 × 1920.
        setContainerWidthAndHeight(Math.min(width, height));
    }

    public boolean isBlurBackground() {
        return isFillEnabled();
    }

    // ---- filter, PIP, effects ----

    public void setFilter(GPUFilterType type) {
        filterType = type;
        // Before a clip is loaded only the type is stored; setVideoPath applies it.
        if (input != null) {
            input.setInstaFilter(filterOf(type));
            updateInputRes(input);
        }
    }

    public void setPIP(PIPRes pipRes) {
        pip = pipRes;
        if (input != null) {
            input.pipRes = pipRes;
            updateInputRes(input);
        }
    }

    public void refreshSpecialEffects() {
        refreshEffect();
    }

    // ---- audio ----

    public void setAudio(String path, int startMs, int endMs) {
        audioPath = path;
        audioStartMs = startMs;
        audioEndMs = endMs;
        // The track is added at once, and the fields keep it for reloadVideo and getOutputParam.
        addAudioTrack(path, startMs, endMs);
    }

    public void removeAudio() {
        audioPath = null;
        audioStartMs = 0;
        audioEndMs = 0;
        addAudioTrack(null, 0, 0);
    }

    /**
     * Volumes from 0 to 100.
     */
    public void setVolumes(int video, int audio) {
        // Float division, so 50 becomes 0.5.
        setVideoVolume(video / 100f);
        setAudioVolume(audio / 100f);
    }

    public void setVideoVolume(float volume) {
        videoVolume = volume;
    }

    @Override
    public float getVideoVolume() {
        return videoVolume;
    }

    // ---- stickers, texts and GIFs ----

    public int addSticker(Bitmap bitmap) {
        return addStickerFromBitmap(bitmap);
    }

    public int addBitmapSticker(Bitmap bitmap, float[] trans, float[] rotate, float[] scale) {
        StickerManager controller = getStickerController();
        // -1 tells the caller no sticker could be added because there is no sticker controller.
        if (controller == null) {
            return -1;
        }
        // trans, rotate and scale are applied against the sticker container's current size.
        return controller.addBitmapStickerWithMatrix(bitmap, getStickerContainerViewWidth(),
                getStickerContainerViewHeight(), trans, rotate, scale);
    }

    public Sticker addGif(int fileType, String path) {
        return createSticker(fileType, path);
    }

    public Sticker addGifSticker(Context context, int fileType, String path, float[] trans, float[] rotate,
                                 float[] scale) {
        StickerManager controller = getStickerController();
        if (controller == null) {
            return null;
        }
        return controller.loadStickerWithMatrix(context, fileType, path, getStickerContainerViewWidth(),
                getStickerContainerViewHeight(), trans, rotate, scale);
    }

    /**
     * The bitmap of the text being added or edited.
     */
    public void addTextBitmap(Bitmap bitmap) {
        // Both this and setOverlayBitmap feed the same updateStickerBitmap call.
        updateStickerBitmap(bitmap);
    }

    /**
     * The bitmap of a text restored from a draft.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        updateStickerBitmap(bitmap);
    }

    public void attachTextView(InstaTextView3.ShowTextView view) {
        textView = view;
        // The reference is kept until destroyView drops it.
        setStickerData(view);
    }

    public void clearSelectedSticker() {
        StickerManager controller = getStickerController();
        if (controller != null) {
            controller.clearSelection();
        }
    }

    /**
     * Shows the frame at ms into the cut range with the sticker id selected (-1: none).
     */
    public void seekSticker(int id, int ms) {
        // Any negative id clears the selection.
        if (id >= 0) {
            selectSticker(id);
        } else {
            clearSelectedSticker();
        }
        // ms counts from the cut start, e.g. cutStart 2000 and ms 500 seek to 2500.
        seekTo(cutStart + ms);
    }

    /**
     * Writes the overlays to PNG files in dir for the export.
     */
    public List<StickerInfo> saveStickers(Context context, String dir, String prefix, int viewWidth,
                                          int viewHeight, int outputWidth, TaskCallback callback) {
        // An empty list when there is no sticker surface, so the export gets no overlays.
        if (getSfcView_faces() == null) {
            return new ArrayList<StickerInfo>();
        }
        return getSfcView_faces().createStickersFromFile(context, dir, prefix, viewWidth, viewHeight, outputWidth,
                callback);
    }

    // ---- output and drafts ----

    @Override
    public VideoConvertParam getOutputParam() {
        // Starts from the base view's param and overrides the clip, cut, layout, background and
        // audio fields.
        VideoConvertParam param = super.getOutputParam();
        param.inputFileName = videoPath;
        param.cuted = true;
        param.startMiSec = cutStart;
        param.endMiSec = cutEnd;
        param.durationMSecs = cutEnd - cutStart;
        param.fitState = getFitState();
        param.bgColor = getBgColor();
        // 0 when the blur background is off; restoreParam reads 0 as "use bgColor".
        param.blurSize = isBlurBackground() ? getBlurSize() : 0;
        param.audioPath = audioPath;
        param.audioStartMs = audioStartMs;
        param.audioEndMs = audioEndMs;
        param.audioVolume = getAudioVolume();
        if (input != null) {
            // A new list holding only this clip's input.
            param.mInputResAar = new ArrayList<InputRes>();
            param.mInputResAar.add(input);
        }
        return param;
    }

    /**
     * Loads a draft's clip, cut range, layout, background and music.
     */
    public void restoreParam(VideoConvertParam param) {
        // Filter and PIP are taken from the draft before setVideoPath so that it applies them;
        // with no filter in the draft, the current filterType stays.
        if (param.mInputResAar != null && !param.mInputResAar.isEmpty()) {
            InputRes res = param.mInputResAar.get(0);
            pip = res.pipRes;
            if (res.filter != null) {
                filterType = res.filter.getFilterType();
            }
        }
        setVideoPath(param.inputFileName);
        // progress equals the start so the preview shows the cut's first frame; an endMiSec of 0
        // means the clip's end.
        setCutRange(param.startMiSec, param.startMiSec, param.endMiSec);
        setFitState(param.fitState);
        // Mirrors getOutputParam: a positive blur size picks the blur background, otherwise the
        // colour is used.
        if (param.blurSize > 0) {
            setBlurSize(param.blurSize);
        } else {
            setBgColor(param.bgColor);
        }
        if (param.audioPath != null) {
            setAudio(param.audioPath, param.audioStartMs, param.audioEndMs);
            // Set after setAudio; a draft without audioPath leaves the audio fields as they were.
            setAudioVolume(param.audioVolume);
        }
    }

    // ---- listeners ----

    public void setOnVideoViewListener(final OnVideoViewListener listener) {
        // Kept for destroyView to clear; the adapter below calls the captured listener, not this
        // field.
        videoListener = listener;
        setOnVideoViewListener(new VideoViewListener() {
            @Override
            public void onAudioRefreshView(int maxDu, int firstDu, int r, int pcm_r, String info, float start,
                                           float current) {
                listener.onAudioRefreshView(maxDu, firstDu, r, pcm_r, info, start, current);
            }

            @Override
            public void onCoverVisibilityChanged(boolean visible) {
            }

            @Override
            public void onPlayProgress(int index) {
            }

            @Override
            public void onLayoutSizeChanged(int w, int h) {
                listener.onVideoSizeChanged(w, h);
            }

            @Override
            public void onTimeChanged(int time) {
                // Progress is reported before the completion check, and completion fires on each
                // tick at or past cutEnd; a cutEnd of 0 never completes.
                listener.onProgressChanged(time);
                // the end of the cut range ends the play
                if (time >= cutEnd && cutEnd > 0) {
                    listener.onVideoCompletion();
                }
            }
        });
    }

    public void setOnStickerChangedListener(final OnStickerChangedListener listener) {
        setOnStickerChangedListener(new StickerManager.StickerListener() {
            @Override
            public void onStickerReleased() {
                // Released means no sticker is selected, so the close control is hidden.
                listener.onCloseVisibilityChanged(false);
            }

            @Override
            public void onStickerRemoved(int id) {
                listener.onEdited();
                // After a removal the listener hears either that none are left or that index 0 is
                // current.
                if (getStickerCount() == 0) {
                    listener.onStickerSetEmpty();
                } else {
                    listener.onStickerIndexChanged(0);
                }
            }

            @Override
            public void onStickerSelected(int id) {
                // The close control is shown before the tap is reported.
                listener.onCloseVisibilityChanged(true);
                listener.onStickerTapped(id);
            }

            @Override
            public void onStickersChanged() {
                listener.onEdited();
            }
        });
    }

    // ---- helpers ----

    private static InstaFilter filterOf(GPUFilterType type) {
        // A new InstaFilter on each call, so inputs never share one.
        InstaFilter filter = new InstaFilter();
        filter.setFilterType(type);
        return filter;
    }

    private int readDuration(String path) {
        // Metadata holds the duration in ms as a string; null or unparsable gives 0.
        String value = readMeta(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private float readSize(int key) {
        // Up to three metadata reads per call, each opening and releasing its own retriever.
        String value = readMeta(videoPath, key);
        String rotation = readMeta(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // a clip turned by 90 or 270 degrees shows its sides swapped
        if (rotation != null && (rotation.equals("90") || rotation.equals("270"))) {
            // The other dimension's key is read, e.g. a 1920 × 1080 recording with rotation 90
            // reports width 1080 and height 1920.
            value = readMeta(videoPath, key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                    ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        }
        try {
            return value == null ? 0 : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readMeta(String path, int key) {
        // A null path yields null, which the parsers turn into 0.
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release errors are swallowed so that the value already read is still returned.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
