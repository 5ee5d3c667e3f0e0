/*
 * Keeps a slide list, a theme and overlay lists, and turns any time in ms into one output frame.
 * locate maps the time to a slide, a time within it and a transition progress; drawFrame paints
 * that into one reused bitmap; getFilterAt picks the filter chain from the effects active at that
 * time. renderAt joins these and pushes bitmap, filter and time to the listener. play steps every
 * frame on the caller's thread for export; start runs a real-time loop on a thread of its own,
 * with a MediaPlayer for the music.
 */
package org.ixvoro.slideshow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.videoeditor.resouce.InputRes;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

/**
 * Steps a slideshow by time. The timeline is the theme's intro, then each slide (its extra time,
 * its show time, then its transition into the next slide; the last slide has no transition), then
 * the theme's transition, title and end parts. Each frame is drawn into a bitmap of the output
 * size: the slide (a picture, or for the editor's clips a video frame or a colour) with its zoom/pan
 * and fit, a cross-fade during a transition, the theme's fade in
 * and out, then the sticker images and GIFs active at that time. The bitmap goes to the listener
 * (the GL view or the recorder's renderer) with the filter to draw it through.
 */
public class PlayControl {

    /**
     * Called on whichever thread does the stepping: the caller of play, or the preview thread
     * started by start.
     */
    public interface PlayControlListener {
        void showProcessDialog();

        void hideProcessDialog();

        void onPlayFinish();

        /** The frame just handed on, counted from 0 (export). */
        void curProcessedFrameIndex(int index);

        void setFilterWithoutRecycle(GPUImageFilter filter);

        void setGpuBitmapWithoutRender(Bitmap bitmap);

        void requestRender();

        void onTimeUpdate(int time);

        /** The index of the slide now shown, when it changes. */
        void onCurPlayUpdate(int index);

        /** The time in ms at which the stickers are to be shown. */
        void showSticker(float time);

        void onAudioRefreshView(int audioStartTime, int audioEndTime, int audioDuration, int total, String audioPath, float audioVolume, float speed);
    }

    /** Receives the frame drawn for processFrame. */
    public interface ProcessCallback {
        /**
         * frame is the shared output bitmap, or null when there are no slides.
         */
        void onFrameProcessed(int code, Bitmap frame);
    }

    /** Where a time falls on the timeline. */
    static class FramePosition {
        /** Index of the slide shown (during a transition: the slide it leaves). */
        public int index = -1;
        /** Time since the slide's start, in ms. */
        public int localTime;
        /** Progress of the transition into the next slide, 0..1; -1 outside a transition. */
        public float transProgress = -1;
        /** 0 intro, 1 slides, 2 the theme's parts after the slides. */
        public int part = 1;
        /** Progress through the intro or the end part, 0..1. */
        public float partProgress;
    }

    private static final String TAG = "PlayControl";
    /**
     * Sleep after each preview frame, so at most 25 frames a second; slow drawing gives fewer
     * frames but not a slower timeline.
     */
    private static final int PREVIEW_FRAME_MS = 40;

    private final Context context;
    /**
     * Always first in any chain built by getFilterAt; null is allowed there.
     */
    private final FilterGroup filterGroup;
    private PlayControlListener listener;

    private final List<VideoImageRes> srcList = new ArrayList<>();
    private Theme theme;
    private SpecialEffectManager effectManager;
    private List<VideoImage> images;
    private List<VideoGif> gifs;

    /**
     * Output size and frame rate come from the VideoParam constants.
     */
    private final int outputWidth = VideoParam.VIDEO_WIDTH;
    private final int outputHeight = VideoParam.VIDEO_HEIGHT;
    private final int fps = VideoParam.FPS;
    private boolean autoPlay = false;

    // decoded slides, sticker images and GIF decoders, by path
    private final Map<String, Bitmap> slideCache = new HashMap<>();
    /**
     * Sticker images by path. slideCache, just above, is keyed id:imagePath:imageUri;
     * getSlideBitmap, forget and isReady must all build that key the same way.
     */
    private final Map<String, Bitmap> imageCache = new HashMap<>();
    /**
     * Keyed fileType:name, and also holds null for a GIF that failed to open, so it is not opened
     * again each frame.
     */
    private final Map<String, GifDecoder> gifDecoders = new HashMap<>();
    /**
     * One reusable frame bitmap per GIF, with the same key as gifDecoders, overwritten by each
     * seek.
     */
    private final Map<String, Bitmap> gifFrames = new HashMap<>();
    /**
     * One open retriever per video source path, kept until release.
     */
    private final Map<String, MediaMetadataRetriever> retrievers = new HashMap<>();
    /**
     * Lengths of clips without an end time, so each source is measured once.
     */
    private final Map<String, Integer> clipDurations = new HashMap<>();

    /**
     * The one output bitmap every drawFrame paints and returns; the listener gets the same object
     * each time, and the next frame overwrites it.
     */
    private Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private GPUImageFilter currentFilter;
    /**
     * The effect list currentFilter was last built from; getFilterAt compares against it to
     * rebuild only on change.
     */
    private List<SpecialEffectRes> activeEffects = new ArrayList<>();

    private volatile int curPlayTimeMs = 0;
    /**
     * Last index reported through onCurPlayUpdate; -1 makes the next render report the index
     * again.
     */
    private int curIndex = -1;
    private volatile boolean playing = false;
    private volatile boolean released = false;
    private Thread playThread;

    // music of the preview
    private String audioPath;
    /**
     * The music segment: audioEndTime is always audioStartTime plus audioDuration, as kept by
     * addAudio and setAudioStartTime.
     */
    private int audioStartTime;
    private int audioEndTime;
    private int audioDuration;
    private int audioTotalDuration;
    private float audioVolume = 1.0f;
    /**
     * Whether the music segment repeats when the slideshow outlasts it.
     */
    private boolean cycleAudio = true;
    private MediaPlayer audioPlayer;

    public PlayControl(Context context, FilterGroup filterGroup) {
        this.context = context;
        this.filterGroup = filterGroup;
        // Starting with the plain group means a first frame without effects keeps it.
        this.currentFilter = filterGroup;
    }

    public void setPlayControlListener(PlayControlListener listener) {
        this.listener = listener;
    }

    public void setListener(PlayControlListener listener) {
        setPlayControlListener(listener);
    }

    /** True: frames are stepped as fast as they are drawn (export); false: at real time. */
    public void setAutoPlay(boolean autoPlay) {
        // Only play reads this; the preview always runs at real time.
        this.autoPlay = autoPlay;
    }

    // ------------------------------------------------------------------ slides

    public void setSrcList(List<VideoImageRes> list) {
        // The play thread reads the list while drawing, so changes are made under the same lock.
        synchronized (this) {
            srcList.clear();
            if (list != null) {
                srcList.addAll(list);
            }
            // Makes the next render report the slide index again.
            curIndex = -1;
        }
    }

    public void addImageRes(VideoImageRes res) {
        if (res == null) {
            return;
        }
        synchronized (this) {
            srcList.add(res);
        }
    }

    /** Puts res in place of the slide with its id, and drops that slide's decoded image. */
    public void replaceImageRes(VideoImageRes res) {
        // Only the first slide with the same id is replaced; with no match nothing changes.
        if (res == null) {
            return;
        }
        synchronized (this) {
            for (int i = 0; i < srcList.size(); i++) {
                if (srcList.get(i).id == res.id) {
                    // Both keys are dropped: the new slide may share the old one's id and path
                    // while its rotation differs, and the cache key holds neither, so it must be
                    // decoded afresh.
                    forget(srcList.get(i));
                    srcList.set(i, res);
                    forget(res);
                    return;
                }
            }
        }
    }

    /** The slide was edited: takes it over and shows it at its start. */
    public void setImageRes(VideoImageRes res) {
        // After the replace the list holds res itself, which setVideoImage needs since it finds
        // slides by reference.
        replaceImageRes(res);
        setVideoImage(res);
    }

    /** Shows the first frame of the slide. */
    public void setVideoImage(VideoImageRes res) {
        // A slide not in the list gives -1 and nothing is shown.
        int start = getStartTimeOf(res);
        if (start >= 0) {
            seekTo(start);
        }
    }

    public void clear() {
        // Stopping first makes the preview thread end its loop, waiting up to 500 ms, before the
        // bitmaps it may be drawing are recycled.
        stop();
        synchronized (this) {
            srcList.clear();
            recycleAll(slideCache);
            curIndex = -1;
            curPlayTimeMs = 0;
        }
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public void setEffectManager(SpecialEffectManager manager) {
        this.effectManager = manager;
    }

    public void setSpecialEffectShowManager(SpecialEffectManager manager) {
        setEffectManager(manager);
    }

    /** The sticker and text images of the export, each with its time range and place. */
    public void setImages(List<VideoImage> images) {
        this.images = images;
    }

    /** The GIF stickers of the export, each with its time range and corners. */
    public void setGifs(List<VideoGif> gifs) {
        this.gifs = gifs;
    }

    // ------------------------------------------------------------------ timeline

    private int introMs() {
        // Without a theme there is no intro and no end part.
        return theme != null ? theme.introMs : 0;
    }

    private int outroMs() {
        // The end part is the theme's transition, title and end times in a row.
        return theme != null ? theme.transitionMs + theme.titleMs + theme.endMs : 0;
    }

    /** A picture shows for its time; a video clip (editor) plays its trimmed part. */
    private int slideLength(VideoImageRes res) {
        // Type 0 is a clip whose frames come from its video file through getVideoFrame.
        if (res instanceof InputRes && ((InputRes) res).type == 0) {
            InputRes clip = (InputRes) res;
            long end = clip.endTime;
            // A negative end time means up to the end of the source; its length comes from
            // VideoInfo once per path, or 0 when it cannot be read.
            if (end < 0 && clip.sourcePath != null) {
                Integer known = clipDurations.get(clip.sourcePath);
                if (known == null) {
                    VideoInfo info = VideoInfo.fromPath(clip.sourcePath);
                    known = info != null ? info.getDuration() : 0;
                    clipDurations.put(clip.sourcePath, known);
                }
                end = known;
            }
            // Example: startTime 1000 and endTime 4000 give 3000 ms; an end before the start gives
            // 0.
            return (int) Math.max(0, end - clip.startTime);
        }
        // A picture lasts its extra time plus its show time: 0 + 3000 with the defaults.
        return res.getExtraDuration() + res.getDuration();
    }

    /** Whole length in ms: the theme's parts and every slide with the transitions between them. */
    public int getDuration() {
        // The last slide's transition is not counted. Example: intro 1000, end parts 2000, two
        // slides of 3000 with a 500 ms transition on the first give 1000 + 2000 + 3000 + 500 +
        // 3000 = 9500.
        synchronized (this) {
            if (srcList.isEmpty()) {
                return 0;
            }
            int total = introMs() + outroMs();
            for (int i = 0; i < srcList.size(); i++) {
                VideoImageRes res = srcList.get(i);
                total += slideLength(res);
                if (i < srcList.size() - 1) {
                    total += res.getTransitionDuration();
                }
            }
            return total;
        }
    }

    /** Number of frames of the export at the frame rate. */
    int getTotalFrames() {
        // Widened to long before multiplying so long shows do not overflow; the result is
        // truncated. Were fps 30, 9500 ms would give 285 frames.
        return (int) ((long) getDuration() * fps / 1000);
    }

    /** Start of the slide on the timeline, -1 when it is not in the list. */
    int getStartTimeOf(VideoImageRes res) {
        // Adds up each earlier slide's length and transition after the intro. Example: intro 1000,
        // first slide 3000 with a 500 ms transition puts the second slide at 4500.
        synchronized (this) {
            int t = introMs();
            for (int i = 0; i < srcList.size(); i++) {
                VideoImageRes r = srcList.get(i);
                // Compared by reference, not by id, so an equal-looking copy is not found.
                if (r == res) {
                    return t;
                }
                t += slideLength(r) + r.getTransitionDuration();
            }
            return -1;
        }
    }

    /** Finds the slide, the time within it and the transition progress at a time. */
    FramePosition locate(int timeMs) {
        // With no slides, the default position (index -1) is returned, which callers treat as
        // nothing to draw.
        FramePosition pos = new FramePosition();
        synchronized (this) {
            if (srcList.isEmpty()) {
                return pos;
            }
            int intro = introMs();
            if (timeMs < intro) {
                pos.part = 0;
                pos.index = 0;
                // Only reached when intro is above zero, so the division is by a positive number.
                pos.partProgress = timeMs * 1.0f / intro;
                return pos;
            }
            int t = intro;
            int last = srcList.size() - 1;
            for (int i = 0; i <= last; i++) {
                VideoImageRes res = srcList.get(i);
                int show = slideLength(res);
                int trans = i < last ? res.getTransitionDuration() : 0;
                // Slide i covers [t, t + show + trans). The last slide has trans 0, so its slot
                // ends after its show time.
                if (timeMs < t + show + trans || i == last && timeMs < t + show) {
                    pos.index = i;
                    pos.localTime = timeMs - t;
                    // Example: show 3000, trans 500, localTime 3200 gives transProgress (3200 -
                    // 3000) / 500 = 0.4.
                    if (pos.localTime >= show && trans > 0) {
                        pos.transProgress = (pos.localTime - show) * 1.0f / trans;
                    }
                    return pos;
                }
                t += show + trans;
            }
            // past the slides: the theme's end part shows the last slide
            pos.index = last;
            // Past every slide the last one is held at its end, in part 2.
            pos.localTime = slideLength(srcList.get(last));
            pos.part = 2;
            int outro = outroMs();
            // Clamped at 1 past the end; without end parts the progress is 1 at once.
            pos.partProgress = outro > 0 ? Math.min(1f, (timeMs - t) * 1.0f / outro) : 1f;
            return pos;
        }
    }

    public VideoImageRes getCurImageRes() {
        // locate takes the lock on its own, so the list may change before the lock below is taken;
        // the index is checked against the size again.
        FramePosition pos = locate(curPlayTimeMs);
        synchronized (this) {
            return pos.index >= 0 && pos.index < srcList.size() ? srcList.get(pos.index) : null;
        }
    }

    public int getCurPlayTimeMs() {
        return curPlayTimeMs;
    }

    public void setCurPlayTimeMs(int curPlayTimeMs) {
        this.curPlayTimeMs = curPlayTimeMs;
    }

    // ------------------------------------------------------------------ drawing

    /** Draws the frame at a time into the reused output bitmap and returns it; null without slides. */
    Bitmap drawFrame(int timeMs) {
        // Position, drawing and overlays all use this one time, so slide and stickers stay in
        // step.
        FramePosition pos = locate(timeMs);
        if (pos.index < 0) {
            return null;
        }
        synchronized (this) {
            // Made again after release recycled it, so drawing after release makes a new bitmap.
            if (frame == null || frame.isRecycled()) {
                frame = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(frame);
            // A theme colour of 0 is treated as unset and gives black.
            int bg = theme != null && theme.backgroundColor != 0 ? theme.backgroundColor : Color.BLACK;
            canvas.drawColor(bg);
            VideoImageRes cur = srcList.get(pos.index);
            int show = slideLength(cur);
            float curAlpha = 1f;
            // Intro fades the first slide in, the end part fades the last slide out, and a slide's
            // extra time fades it in. Example: extra 1000 ms at localTime 250 gives alpha 0.25.
            if (pos.part == 0) {
                curAlpha = pos.partProgress;
            } else if (pos.part == 2) {
                curAlpha = 1f - pos.partProgress;
            } else if (cur.getExtraDuration() > 0 && pos.localTime < cur.getExtraDuration()) {
                // the extra time before a slide fades it in
                curAlpha = pos.localTime * 1.0f / cur.getExtraDuration();
            }
            // The intro, end and extra-time alpha is not used here: the leaving slide is drawn
            // fully at the end of its motion, the next slide over it at the start of its motion
            // with alpha equal to the progress.
            if (pos.transProgress >= 0) {
                VideoImageRes next = srcList.get(pos.index + 1);
                // a cross-fade: the next slide drawn over the one it replaces
                drawSlide(canvas, cur, 1f, 1f, show);
                // A time of 0 gives a next video clip its first trimmed frame.
                drawSlide(canvas, next, 0f, pos.transProgress, 0);
            } else {
                // Motion progress is clamped at 1, and a clip never gets a time past its length.
                float progress = show > 0 ? Math.min(1f, pos.localTime * 1.0f / show) : 0f;
                drawSlide(canvas, cur, progress, curAlpha, Math.min(pos.localTime, show));
            }
            drawImages(canvas, timeMs);
            drawGifs(canvas, timeMs);
            return frame;
        }
    }

    /** One slide, fitted to the output and zoomed/panned by its motion at progress 0..1. */
    private void drawSlide(Canvas canvas, VideoImageRes res, float progress, float alpha, int localTime) {
        // Fully transparent slides are skipped, so no video frame is fetched for them.
        if (alpha <= 0f) {
            return;
        }
        Bitmap videoFrame = null;
        Bitmap bmp;
        if (res instanceof InputRes && ((InputRes) res).type == 0) {
            // A new bitmap per call, recycled at the end of this method; pictures come from the
            // cache instead.
            videoFrame = getVideoFrame((InputRes) res, localTime);
            bmp = videoFrame;
        } else {
            bmp = getSlideBitmap(res);
        }
        if (bmp == null) {
            return;
        }
        int w = outputWidth, h = outputHeight;
        float bw = bmp.getWidth(), bh = bmp.getHeight();
        boolean fit = res.isSquareOutput();
        // The shared paint carries the slide's alpha and is set back to opaque after drawing,
        // since the GIFs reuse it.
        paint.setAlpha((int) (255 * Math.min(1f, alpha)));
        if (fit) {
            // the background: the slide's colour, or the slide blurred over the whole frame
            if (res.isBlurBackground()) {
                // The blurred copy and the colour rectangle both take the slide's alpha, so they
                // fade with it.
                drawBlurred(canvas, bmp, w, h);
            } else {
                Paint bgPaint = new Paint();
                bgPaint.setColor(res.getBackgroundColor());
                bgPaint.setAlpha(paint.getAlpha());
                canvas.drawRect(0, 0, w, h, bgPaint);
            }
        }
        // A fitted slide shows whole (smaller ratio), otherwise it fills the frame and is cropped
        // (larger ratio). Example: a 1000x500 picture on a 500x500 frame gives 0.5 fitted, 1.0
        // filled.
        float base = fit ? Math.min(w / bw, h / bh) : Math.max(w / bw, h / bh);
        float zoom = 1f;
        float tx = 0, ty = 0;
        if (res.motionEnabled) {
            // Linear between start and end: start 1.0, end 1.2 at progress 0.5 gives 1.1.
            zoom = res.getStartScale() + (res.getEndScale() - res.getStartScale()) * progress;
            PointF s = res.getStartTrans() != null ? res.getStartTrans() : new PointF();
            PointF e = res.getEndTrans() != null ? res.getEndTrans() : new PointF();
            // The pan fractions are turned into pixels of the output size.
            tx = (s.x + (e.x - s.x) * progress) * w;
            ty = (s.y + (e.y - s.y) * progress) * h;
        }
        float sc = base * zoom * res.scale;
        Matrix m = new Matrix();
        m.postScale(sc, sc);
        // Centres the scaled picture in the frame, then shifts it by the motion pan plus the
        // slide's fixed translation.
        m.postTranslate((w - bw * sc) / 2f + tx + res.translateX * w, (h - bh * sc) / 2f + ty + res.translateY * h);
        canvas.drawBitmap(bmp, m, paint);
        paint.setAlpha(255);
        // Cached slide bitmaps are kept; only the per-frame video bitmap is freed.
        if (videoFrame != null) {
            videoFrame.recycle();
        }
    }

    private void drawBlurred(Canvas canvas, Bitmap bmp, int w, int h) {
        // scaling down to a few pixels and back up blurs the picture
        Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() / 32), Math.max(1, bmp.getHeight() / 32), true);
        // Shrinks to 1/32 per side, at least one pixel, and stretches back over the whole frame
        // with filtering. Example: 1024x768 becomes 32x24.
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAlpha(paint.getAlpha());
        canvas.drawBitmap(small, null, new RectF(0, 0, w, h), p);
        small.recycle();
    }

    private void drawImages(Canvas canvas, int timeMs) {
        if (images == null) {
            return;
        }
        for (VideoImage image : images) {
            // Both ends of the range are included.
            if (timeMs < image.i_startMSec || timeMs > image.i_endMSec) {
                continue;
            }
            Bitmap bmp = image.stickerBmp;
            if (bmp == null || bmp.isRecycled()) {
                // resType 0 reads from the app's assets, anything else from a file.
                bmp = getImage(image.imageFileName, image.resType == 0);
            }
            if (bmp == null) {
                continue;
            }
            int iw = image.i_width > 0 ? image.i_width : bmp.getWidth();
            int ih = image.i_height > 0 ? image.i_height : bmp.getHeight();
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            // i_alpha is used as transparency: 0 draws opaque, 1 not at all. Example: 0.25 gives
            // paint alpha 191. Values outside 0..1 are clamped.
            p.setAlpha((int) (255 * (1f - Math.max(0f, Math.min(1f, image.i_alpha)))));
            // Drawn at the overlay position in output pixels, at the set size or at the bitmap's
            // own size when none is set.
            canvas.drawBitmap(bmp, null, new RectF(image.i_overlayX, image.i_overlayY, image.i_overlayX + iw, image.i_overlayY + ih), p);
        }
    }

    private void drawGifs(Canvas canvas, int timeMs) {
        if (gifs == null) {
            return;
        }
        for (VideoGif gif : gifs) {
            if (timeMs < gif.i_startMSec || timeMs > gif.i_endMSec || gif.imageFileName == null) {
                continue;
            }
            GifDecoder decoder = getGif(gif);
            // Skips GIFs that failed to open, and zero lengths, which would break the modulo
            // below.
            if (decoder == null || decoder.getDuration() <= 0) {
                continue;
            }
            String key = gif.fileType + ":" + gif.imageFileName;
            Bitmap buffer = gifFrames.get(key);
            if (buffer == null) {
                buffer = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
                gifFrames.put(key, buffer);
            }
            // Loops the GIF: time since its start modulo its length. Example: start 2000, time
            // 5300, length 1000 gives 300.
            decoder.seekToTime((int) (timeMs - gif.i_startMSec) % decoder.getDuration(), buffer);
            // corners in GL coordinates (bottom-left, bottom-right, top-left, top-right, y up)
            float gw = buffer.getWidth(), gh = buffer.getHeight();
            // Source corners of the GIF frame in the same order as gif.coord.
            float[] src = {0, gh, gw, gh, 0, 0, gw, 0};
            float[] dst = new float[8];
            for (int j = 0; j < 8; j += 2) {
                // Maps -1..1 coordinates to pixels with y turned downward. Example: (-1, 1)
                // becomes (0, 0), the top-left corner.
                dst[j] = (gif.coord[j] + 1f) / 2f * outputWidth;
                dst[j + 1] = (1f - gif.coord[j + 1]) / 2f * outputHeight;
            }
            Matrix m = new Matrix();
            // setPolyToPoly returns false when the corners cannot be mapped; that GIF is then
            // skipped for this frame.
            if (m.setPolyToPoly(src, 0, dst, 0, 4)) {
                canvas.drawBitmap(buffer, m, paint);
            }
        }
    }

    // ------------------------------------------------------------------ loading

    /** The clip's frame at a time within its trimmed part, turned and flipped as set. */
    private Bitmap getVideoFrame(InputRes clip, int localTime) {
        // With no source path there is nothing to read, so the slide is not drawn.
        if (clip.sourcePath == null) {
            return null;
        }
        MediaMetadataRetriever retriever = retrievers.get(clip.sourcePath);
        try {
            if (retriever == null) {
                retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(clip.sourcePath);
                } catch (RuntimeException e) {
                    // Released before rethrowing so a failed retriever is neither kept nor cached;
                    // the catch below turns the failure into null and the next frame tries again.
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
                retrievers.put(clip.sourcePath, retriever);
            }
            // The retriever takes microseconds; OPTION_CLOSEST asks for the frame nearest that
            // time rather than the nearest sync frame.
            Bitmap bmp = retriever.getFrameAtTime((clip.startTime + localTime) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            // Without rotation or flip, the frame is returned as decoded.
            if (bmp == null || clip.rotation % 360 == 0 && !clip.flipHorizontal && !clip.flipVertical) {
                return bmp;
            }
            Matrix m = new Matrix();
            // Rotates, then mirrors by scaling with -1; createBitmap places the result in a new
            // bitmap of the transformed size.
            m.postRotate(clip.rotation);
            m.postScale(clip.flipHorizontal ? -1 : 1, clip.flipVertical ? -1 : 1);
            Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // Only a new bitmap lets the source go.
            if (turned != bmp) {
                bmp.recycle();
            }
            return turned;
        } catch (RuntimeException e) {
            // The error is logged and null returned, so the slide is left out of this frame
            // instead of stopping playback.
            Log.e(TAG, "video " + clip.sourcePath + ": " + e);
            return null;
        }
    }

    private Bitmap getSlideBitmap(VideoImageRes res) {
        // Rotation is not part of the key, so a change of rotation needs forget to take effect.
        String key = res.id + ":" + res.imagePath + ":" + res.imageUri;
        Bitmap bmp = slideCache.get(key);
        if (bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        // Type 2 is a colour clip: a 1x1 bitmap of the slide's background colour, which drawSlide
        // scales up.
        if (res instanceof InputRes && ((InputRes) res).type == 2) {
            // a colour clip
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(res.getBackgroundColor());
            slideCache.put(key, bmp);
            return bmp;
        }
        // Decoded bounded by the larger output side.
        int max = Math.max(outputWidth, outputHeight);
        if (!TextUtils.isEmpty(res.imagePath)) {
            bmp = BitmapLoader2.decodeBitmap(res.imagePath, max);
        }
        // The uri is the fallback when the path is empty or cannot be decoded.
        if (bmp == null && !TextUtils.isEmpty(res.imageUri)) {
            bmp = BitmapLoader2.loadBitmap(context, Uri.parse(res.imageUri), max);
        }
        if (bmp != null && res.getRotation() % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(res.getRotation());
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (rotated != bmp) {
                bmp.recycle();
            }
            bmp = rotated;
        }
        // Failures are not cached, so they are tried again on the next frame.
        if (bmp != null) {
            slideCache.put(key, bmp);
        }
        return bmp;
    }

    private Bitmap getImage(String path, boolean fromAssets) {
        if (path == null) {
            return null;
        }
        Bitmap bmp = imageCache.get(path);
        if (bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        if (fromAssets) {
            // The asset stream is closed by try-with-resources; a read error leaves no image.
            try (InputStream is = context.getAssets().open(path)) {
                bmp = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                bmp = null;
            }
        } else if (new File(path).exists()) {
            bmp = BitmapFactory.decodeFile(path);
        }
        if (bmp != null) {
            imageCache.put(path, bmp);
        }
        return bmp;
    }

    private GifDecoder getGif(VideoGif gif) {
        String key = gif.fileType + ":" + gif.imageFileName;
        // containsKey rather than get, so a stored null counts as already tried.
        if (gifDecoders.containsKey(key)) {
            return gifDecoders.get(key);
        }
        GifDecoder decoder = null;
        try {
            if (gif.fileType == 0) {
                decoder = new GifDecoder(new InputSource.AssetSource(context.getAssets(), gif.imageFileName));
            } else {
                decoder = new GifDecoder(new InputSource.FileSource(gif.imageFileName));
            }
        } catch (IOException e) {
            Log.e(TAG, "gif " + gif.imageFileName + ": " + e);
        }
        gifDecoders.put(key, decoder);
        return decoder;
    }

    private void forget(VideoImageRes res) {
        // Same key as getSlideBitmap; the bitmap is recycled, so nothing may still hold it.
        String key = res.id + ":" + res.imagePath + ":" + res.imageUri;
        Bitmap bmp = slideCache.remove(key);
        if (bmp != null) {
            bmp.recycle();
        }
    }

    private static void recycleAll(Map<String, Bitmap> cache) {
        for (Bitmap b : cache.values()) {
            // Recycles every bitmap, then empties the map so no recycled bitmap is handed out
            // again.
            if (b != null) {
                b.recycle();
            }
        }
        cache.clear();
    }

    /** True once every slide is decoded. */
    public boolean isReady() {
        synchronized (this) {
            for (VideoImageRes res : srcList) {
                // Video clips are not checked, since their frames are read while drawing.
                if (res instanceof InputRes && ((InputRes) res).type == 0) {
                    continue;
                }
                Bitmap bmp = slideCache.get(res.id + ":" + res.imagePath + ":" + res.imageUri);
                if (bmp == null || bmp.isRecycled()) {
                    return false;
                }
            }
            return true;
        }
    }

    private void preload() {
        synchronized (this) {
            for (VideoImageRes res : srcList) {
                // Decodes under the lock, so drawing waits until all slides are loaded.
                if (res instanceof InputRes && ((InputRes) res).type == 0) {
                    continue;
                }
                getSlideBitmap(res);
            }
        }
    }

    // ------------------------------------------------------------------ effects

    /** The special effects whose range (fractions of the whole length) holds the time. */
    private List<SpecialEffectRes> effectsAt(int timeMs) {
        // An empty list when there is no manager or no length.
        List<SpecialEffectRes> list = new ArrayList<>();
        int duration = getDuration();
        if (effectManager == null || duration <= 0) {
            return list;
        }
        // Each effect's getIntensity and getRatio bound its range as fractions of the whole
        // length. Example: length 10000 and 0.2 to 0.5 make it active from 2000 to 5000 ms, both
        // ends included.
        float f = timeMs * 1.0f / duration;
        for (int i = 0; i < effectManager.size(); i++) {
            SpecialEffectRes eff = effectManager.getEffect(i);
            if (eff != null && eff.getFilter() != null && f >= eff.getIntensity() && f <= eff.getRatio()) {
                list.add(eff);
            }
        }
        return list;
    }

    /** The filter to draw the frame through: the shared group, followed by the active effects. */
    GPUImageFilter getFilterAt(int timeMs) {
        // Builds the effect list fresh for every frame.
        List<SpecialEffectRes> effects = effectsAt(timeMs);
        // List equals compares element by element, so a new FilterGroup is built only when the set
        // of active effects changes.
        if (!effects.equals(activeEffects)) {
            activeEffects = effects;
            if (effects.isEmpty()) {
                currentFilter = filterGroup;
            } else {
                List<GPUImageFilter> chain = new ArrayList<>();
                if (filterGroup != null) {
                    chain.add(filterGroup);
                }
                for (SpecialEffectRes eff : effects) {
                    chain.add(eff.getFilter());
                }
                // A new group for each change, with the shared group first and the effects in
                // manager order.
                currentFilter = new FilterGroup(chain);
            }
            return currentFilter;
        }
        return currentFilter;
    }

    // ------------------------------------------------------------------ stepping

    /** Draws the frame at a time and hands it on; returns the slide index shown. */
    private int renderAt(int timeMs, boolean firstFrame) {
        // Remembered so the filter goes to the listener only on the first frame or when it
        // changed.
        GPUImageFilter before = currentFilter;
        GPUImageFilter filter = getFilterAt(timeMs);
        // drawFrame and locate each take the lock on their own; the list is expected to stay the
        // same between them.
        Bitmap bmp = drawFrame(timeMs);
        FramePosition pos = locate(timeMs);
        if (listener != null) {
            if (firstFrame || filter != before) {
                listener.setFilterWithoutRecycle(filter);
            }
            if (bmp != null) {
                listener.setGpuBitmapWithoutRender(bmp);
                // A render is requested only when a frame was drawn.
                listener.requestRender();
            }
            listener.showSticker(timeMs);
            listener.onTimeUpdate(timeMs);
            // onCurPlayUpdate fires only when the slide index changes.
            if (pos.index != curIndex) {
                listener.onCurPlayUpdate(pos.index);
            }
        }
        curIndex = pos.index;
        return pos.index;
    }

    /**
     * Export: hands every frame of the timeline on in order, on the calling thread. Returns 0 when
     * the last frame was handed on, -1 when released before, or when there is nothing to play.
     */
    public int play() {
        // -1 when there are no slides or the show is shorter than one frame.
        int total = getTotalFrames();
        if (total <= 0) {
            return -1;
        }
        playing = true;
        long started = System.currentTimeMillis();
        for (int i = 0; i < total; i++) {
            // Checked before each frame so release from another thread stops the export.
            if (released) {
                playing = false;
                return -1;
            }
            // Frame time in ms from the frame number, widened to long. Were fps 30, frame 45 would
            // be at 1500 ms.
            int t = (int) ((long) i * 1000 / fps);
            curPlayTimeMs = t;
            renderAt(t, i == 0);
            if (listener != null) {
                listener.curProcessedFrameIndex(i);
            }
            // Waits until the frame's time on the wall clock; when drawing falls behind, there is
            // no wait.
            if (!autoPlay) {
                long wait = started + t - System.currentTimeMillis();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop early, but finish is still reported and 0
                        // returned.
                        break;
                    }
                }
            }
        }
        playing = false;
        if (listener != null) {
            listener.onPlayFinish();
        }
        return 0;
    }

    /** Preview: plays from the current time at real time on a thread of its own. */
    public void start() {
        // A second start while playing, after release or without slides does nothing.
        if (playing || released || srcList.isEmpty()) {
            return;
        }
        playing = true;
        // Starting at or past the end begins again at 0.
        final int from = curPlayTimeMs >= getDuration() ? 0 : curPlayTimeMs;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Missing slides are decoded on this thread behind the process dialog, so the UI
                // thread does not wait.
                if (!isReady()) {
                    if (listener != null) {
                        listener.showProcessDialog();
                    }
                    preload();
                    if (listener != null) {
                        listener.hideProcessDialog();
                    }
                }
                startAudio(from);
                // The clock base is set back by the start time, so t below is elapsed time plus
                // from.
                long base = System.currentTimeMillis() - from;
                boolean first = true;
                // The length is taken once; changes to the list during playback do not move the
                // end.
                int duration = getDuration();
                while (playing && !released) {
                    int t = (int) (System.currentTimeMillis() - base);
                    // At the end the time is held at the full length, the music paused and the
                    // listener told.
                    if (t >= duration) {
                        curPlayTimeMs = duration;
                        playing = false;
                        stopAudio();
                        if (listener != null) {
                            listener.onPlayFinish();
                        }
                        break;
                    }
                    curPlayTimeMs = t;
                    // Each frame's time comes from the clock, so a slow frame skips ahead rather
                    // than slowing the show.
                    renderAt(t, first);
                    keepAudioInSegment();
                    first = false;
                    try {
                        Thread.sleep(PREVIEW_FRAME_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "PlayControl");
        playThread.start();
    }

    /** From the start of the slideshow. */
    public void startSlideshow() {
        stop();
        curPlayTimeMs = 0;
        start();
    }

    public void pause() {
        playing = false;
        Thread t = playThread;
        // Not joined from the play thread itself, which would wait on its own end; otherwise it
        // waits up to 500 ms for the loop to see playing is false.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        playThread = null;
        pauseAudio();
    }

    public void stop() {
        pause();
        stopAudio();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Shows the frame at a time; playback goes on from there if it was playing. */
    public void seekTo(int timeMs) {
        // A playing show is paused, moved, and started again from the new time on a new thread.
        boolean wasPlaying = playing;
        if (wasPlaying) {
            pause();
        }
        // Clamped to 0..length. Example: -200 gives 0; 12000 on a 9500 ms show gives 9500.
        curPlayTimeMs = Math.max(0, Math.min(timeMs, getDuration()));
        // First-frame mode sends the filter again along with the frame.
        renderAt(curPlayTimeMs, true);
        if (wasPlaying) {
            start();
        }
    }

    /** To the start of the next slide. */
    public void skipForward() {
        FramePosition pos = locate(curPlayTimeMs);
        // Nothing happens on the last slide or without slides.
        if (pos.index >= 0 && pos.index + 1 < srcList.size()) {
            seekTo(getStartTimeOf(srcList.get(pos.index + 1)));
        }
    }

    /** To the start of the slide shown, or of the one before when already at its start. */
    public void skipBackward() {
        FramePosition pos = locate(curPlayTimeMs);
        if (pos.index < 0) {
            return;
        }
        int start = getStartTimeOf(srcList.get(pos.index));
        // Within 500 ms of a slide's start, goes to the slide before. Example: a slide starting at
        // 4000 and a time of 4300 go back a slide.
        if (curPlayTimeMs - start < 500 && pos.index > 0) {
            start = getStartTimeOf(srcList.get(pos.index - 1));
        }
        seekTo(start);
    }

    /** Draws the frame at the current time and hands it to the callback. */
    public void processFrame(int code, ProcessCallback callback) {
        // Draws at the stored time without pushing anything to the listener; the bitmap is the
        // shared one and null without slides.
        Bitmap bmp = drawFrame(curPlayTimeMs);
        if (callback != null) {
            callback.onFrameProcessed(code, bmp);
        }
    }

    /** Back to the start, stopped. */
    public void reset() {
        stop();
        curPlayTimeMs = 0;
        curIndex = -1;
    }

    public void release() {
        // Set first so a running export or preview loop stops; it is never cleared, so start and
        // play do nothing afterward.
        released = true;
        stop();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        synchronized (this) {
            recycleAll(slideCache);
            recycleAll(imageCache);
            recycleAll(gifFrames);
            // Null entries are left by GIFs that failed to open.
            for (GifDecoder d : gifDecoders.values()) {
                if (d != null) {
                    d.recycle();
                }
            }
            gifDecoders.clear();
            for (MediaMetadataRetriever r : retrievers.values()) {
                try {
                    r.release();
                } catch (Exception ignored) {
                }
            }
            retrievers.clear();
            if (frame != null) {
                frame.recycle();
                frame = null;
            }
        }
    }

    // ------------------------------------------------------------------ music

    /** The music of the preview: the file, where in it to start and how long to play. */
    public void addAudio(String path, int startTime, int duringTime) {
        audioPath = path;
        audioStartTime = startTime;
        audioDuration = duringTime;
        // The end is derived here and kept in step by setAudioStartTime.
        audioEndTime = startTime + duringTime;
        audioTotalDuration = 0;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        // The player is prepared on the calling thread; on failure the error is logged and no
        // player is kept, so playback is silent.
        if (!TextUtils.isEmpty(path)) {
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                mp.setDataSource(path);
                mp.prepare();
                audioTotalDuration = mp.getDuration();
                mp.setVolume(audioVolume, audioVolume);
                audioPlayer = mp;
            } catch (Exception e) {
                Log.e(TAG, "audio " + path + ": " + e);
                if (mp != null) {
                    mp.release();
                }
            }
        }
        if (listener != null) {
            // The speed passed on is always 1.0.
            listener.onAudioRefreshView(audioStartTime, audioEndTime, audioDuration, getDuration(), audioPath, audioVolume, 1.0f);
        }
    }

    private void startAudio(int timeMs) {
        MediaPlayer mp = audioPlayer;
        // No player or a zero-length segment means no music.
        if (mp == null || audioDuration <= 0) {
            return;
        }
        // Past a segment that does not repeat, the music stays silent.
        if (timeMs >= audioDuration && !cycleAudio) {
            return;
        }
        try {
            mp.setLooping(false);
            // Seeks into the segment at the show time modulo its length. Example: start 10000,
            // length 30000, time 45000 give 10000 + 15000 = 25000.
            mp.seekTo(audioStartTime + timeMs % audioDuration);
            mp.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "audio start: " + e);
        }
    }

    /** Keeps the music within its segment: back to the segment start when cycling, else paused. */
    private void keepAudioInSegment() {
        MediaPlayer mp = audioPlayer;
        if (mp == null || audioDuration <= 0) {
            return;
        }
        try {
            // The segment counts as ended when the player has stopped or passed the segment end.
            boolean ended = !mp.isPlaying() || mp.getCurrentPosition() >= audioEndTime;
            if (ended && cycleAudio) {
                mp.seekTo(audioStartTime);
                mp.start();
            } else if (ended && mp.isPlaying()) {
                mp.pause();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private void pauseAudio() {
        MediaPlayer mp = audioPlayer;
        try {
            if (mp != null && mp.isPlaying()) {
                mp.pause();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private void stopAudio() {
        // Stopping only pauses, so the prepared player can start again later.
        pauseAudio();
    }

    public String getAudioPath() {
        return audioPath;
    }

    public int getAudioStartTime() {
        return audioStartTime;
    }

    public void setAudioStartTime(int audioStartTime) {
        this.audioStartTime = audioStartTime;
        // The end moves with the start, keeping the segment length.
        this.audioEndTime = audioStartTime + audioDuration;
    }

    public int getAudioEndTime() {
        return audioEndTime;
    }

    public int getAudioDuration() {
        return audioDuration;
    }

    public int getAudioTotalDuration() {
        return audioTotalDuration;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
        // Applied at once to a player that is already prepared.
        if (audioPlayer != null) {
            audioPlayer.setVolume(audioVolume, audioVolume);
        }
    }

    public void setCycleAudio(boolean cycle) {
        this.cycleAudio = cycle;
    }
}
