/*
 * Converts one clip on a worker thread: start() runs convert, which opens the file, sets up the
 * H.264 encoder, EGL on the encoder's input surface and the decoder rendering into a
 * SurfaceTexture, in that order, since each step needs the surface the one before made.
 * transcodeVideo then loops: feed the decoder, draw each decoded frame through the chain in
 * drawFrame, and drain the encoder into an Mp4Writer. The writer then adds the sound: the music
 * through AudioTranscoder, or a copy of the clip's own track. Codec, EGL and extractor state live
 * in fields so that release() can free them.
 */
package org.ixvoro.media.transcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.ixvoro.gpu.filter.GifOverlayFilter;
import org.ixvoro.instafilter.GpuFilterApplier;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.lib.filter.gpu.video.ExternalFrames;
import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.overlay.OverlayFilter;
import org.ixvoro.sys.filter.gpu.util.GPURotation;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeffect.pip.blend.FrameChain;

/**
 * Converts one clip (VideoConvertParam.inputFileName, its part from startMiSec to endMiSec when
 * cuted) into an H.264 MP4 of outputWidth x outputHeight: the decoder renders each frame into a
 * texture, which GL draws into the encoder's input surface through the preview's chain (FrameChain:
 * the clip's picked filter, the PIP frame or the fit, with its blurred background, and the effects of
 * its time), with the image stickers (imags) and GIFs laid over it for their time; the sound is the
 * music of audioPath if set, else the clip's own track. Runs on a thread of its own (start) and
 * reports through the RecorderListener.
 */
public class VideoConverter {

    private static final String TAG = "VideoConverter";
    /**
     * Wait for each codec dequeue, 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Callbacks come on the conversion thread. convert calls them with no null check, so a
     * listener must be set before start. A run usually ends with one of
     * onMyRecorderNotSupportVideoFormat, NoVideoTrack, CreateDecoderFailure,
     * NotSupportAudioFormat, ProcessStoped or ProcessFinish; NoAudioTrack does not end it.
     */
    public interface RecorderListener {
        void onMyRecorderCreateDecoderFailure();

        void notSupportMimeType(String mimeType);

        void printMediaCodecAnalyzeUtil(MediaFormat outputFormat, String msg, MediaCodecInfo mediaCodecInfo);

        void onMyRecorderProcessing(float percent0to1);

        void onMyRecorderNoVideoTrack();

        void onMyRecorderNoAudioTrack();

        void onMyRecorderProcessFinish();

        void onMyRecorderProcessStoped();

        void onMyRecorderNotSupportAudioFormat();

        void onMyRecorderNotSupportVideoFormat();
    }

    private final Context context;
    private final VideoConvertParam param;
    private RecorderListener listener;
    /** The caller's scale type; the frame is fitted by the param's fitState. */
    private int mode;
    /**
     * Set by cancel() and release() from other threads, and read by the conversion loop between
     * steps.
     */
    private volatile boolean cancelled;
    private Thread thread;

    /**
     * Kept in a field so that release() can free it while or after convert runs.
     */
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private Mp4Writer writer;
    /**
     * Made by convert only when a music file exists, so cancel() can stop its mix or encoding.
     */
    private AudioTranscoder music;
    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * The stickers in the current layer. A new list is compared with it on each frame, and the
     * layer is rebuilt only when the list differs.
     */
    private List<Sticker> shownStickers = new ArrayList<>();
    private OverlayFilter stickerLayer;

    /**
     * First filter of the chain; for each frame it gets the decoder's external texture and its
     * transform.
     */
    private final ExternalFrames.CopyFilter frame = new ExternalFrames.CopyFilter();
    private final FrameChain chain;
    private GifOverlayFilter gifLayer;
    private final FloatBuffer cube = ExternalFrames.floatBuffer(GPUImageRenderer.CUBE);
    private final FloatBuffer coords = ExternalFrames.floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * Also the lock for frameAvailable, the handshake between the SurfaceTexture callback and
     * drawFrame.
     */
    private final float[] transform = new float[16];
    private EGLDisplay display;
    private EGLContext eglContext;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int texture = OpenGlUtils.NO_TEXTURE;
    private SurfaceTexture surfaceTexture;
    private Surface decoderSurface;
    private Surface encoderSurface;
    private boolean frameAvailable;
    /**
     * The last filter from the chain that got init and the output size, so a filter is sized once
     * when it first comes up.
     */
    private GPUImageFilter sizedFilter;

    /**
     * Times in microseconds from the start of the converted range, as drawFrame's timeUs is; endUs
     * of Long.MAX_VALUE shows it to the end.
     */
    private static class Sticker {
        int x, y;
        long startUs, endUs;
        Bitmap bitmap;
    }

    /** Sets up the frame's chain as the preview has it, and its fit to the output. */
    public VideoConverter(Context context, VideoConvertParam param) {
        this.context = context;
        this.param = param;
        SpecialEffectManager effects = new SpecialEffectManager();
        effects.setEffects(param.specialEffectLists);
        // Only the first input resource is read for the filter and the PIP frame.
        InputRes res = param.mInputResAar != null && !param.mInputResAar.isEmpty() ? param.mInputResAar.get(0) : null;
        VideoInfo info = VideoInfo.fromPath(param.inputFileName);
        InstaFilter picked = res != null ? res.getFilterRes() : null;
        // the frame, then the clip's picked filter (none: the frame as it is), as the preview draws it
        GPUImageFilter first = picked == null || picked.getFilterType() == GPUFilterType.NOFILTER ? frame
                : new FilterGroup(new ArrayList<>(Arrays.asList(frame, GpuFilterApplier.createFilter(context, picked.getFilterType()))));
        // The chain picks its filter by the fraction of the length, so effects switch with time;
        // overlays are drawn over its result.
        chain = new FrameChain(first, effects, res != null ? res.pipRes : null, info, param.fitState, param.blurSize,
                param.outputWidth, param.outputHeight);
        // The GIF layer is added first; stickers are later inserted at index 0, below it.
        if (param.gifs != null && !param.gifs.isEmpty()) {
            gifLayer = new GifOverlayFilter(context);
            gifLayer.setVideoGifs(param.gifs);
            chain.overlays.add(gifLayer);
        }
        // cube and coords are fitted once here and used for every frame. The rotation picks a
        // GPURotation by quarter turns, e.g. 270 gives index 3 and 450 gives 1. Without VideoInfo
        // the plain full quad stays.
        if (info != null) {
            ExternalFrames.fit(cube, coords, (int) info.getWidth(), (int) info.getHeight(),
                    GPURotation.values()[(int) info.getRotation() / 90 % 4], false, false,
                    param.outputWidth, param.outputHeight, param.fitState < 3);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * cancelled is cleared first so that the loop's checks begin false; convert runs on a new
     * thread.
     */
    public void start() {
        cancelled = false;
        thread = new Thread(this::convert, "VideoConverter");
        thread.start();
    }

    /**
     * The music is stopped too, since its mix and encoding run outside the video loop's checks.
     */
    public void cancel() {
        cancelled = true;
        if (music != null) {
            music.cancel();
        }
    }

    /** Frees the codecs, the GL surfaces and the extractor; callable from the listener and more than once. */
    public synchronized void release() {
        // Setting the flag first makes a running loop stop at its next check. Each resource is
        // nulled after freeing, so a second call skips it.
        cancelled = true;
        if (decoder != null) {
            stopQuietly(decoder);
            decoder = null;
        }
        if (encoder != null) {
            stopQuietly(encoder);
            encoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (surfaceTexture != null) {
            // The decoder's Surface is released before the SurfaceTexture it wraps.
            decoderSurface.release();
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before its surface and the context itself are destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglReleaseThread();
            display = EGL14.EGL_NO_DISPLAY;
        }
        // The encoder's input surface goes after the EGL window surface built on it.
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
    }

    /**
     * stop throws on a codec that was never started, e.g. when configure failed; release still
     * runs.
     */
    private static void stopQuietly(MediaCodec codec) {
        try {
            codec.stop();
        } catch (Exception e) {
            // not started
        }
        codec.release();
    }

    private void convert() {
        MediaExtractor source = new MediaExtractor();
        extractor = source;
        try {
            source.setDataSource(param.inputFileName);
        } catch (Exception e) {
            Log.e(TAG, "can't read " + param.inputFileName, e);
            listener.onMyRecorderNotSupportVideoFormat();
            return;
        }
        int videoTrack = -1;
        int audioTrack = -1;
        // The first video track and the first audio track found are used; other tracks are
        // ignored.
        for (int i = 0; i < source.getTrackCount(); i++) {
            String mime = source.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            if (videoTrack < 0 && mime.startsWith("video/")) {
                videoTrack = i;
            } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                audioTrack = i;
            }
        }
        if (videoTrack < 0) {
            listener.onMyRecorderNoVideoTrack();
            return;
        }
        // Not fatal: music may still supply the sound, otherwise the output has no sound track.
        if (audioTrack < 0) {
            listener.onMyRecorderNoAudioTrack();
        }
        MediaFormat inputFormat = source.getTrackFormat(videoTrack);
        String mime = inputFormat.getString(MediaFormat.KEY_MIME);
        // Odd sizes are rounded down to even, e.g. 721 becomes 720, since 4:2:0 encoders need even
        // sizes.
        int width = param.outputWidth / 2 * 2;
        int height = param.outputHeight / 2 * 2;
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            Log.e(TAG, "no decoder for " + mime, e);
            listener.notSupportMimeType(mime);
            listener.onMyRecorderCreateDecoderFailure();
            return;
        }
        // Order matters: the input surface can only be made after configure and before start, and
        // setUpGl builds decoderSurface, which the decoder's configure needs.
        try {
            MediaFormat format = MediaFormat.createVideoFormat(VideoParam.MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // A bit rate of 0 or less falls back to VideoParam.BPS.
            format.setInteger(MediaFormat.KEY_BIT_RATE, param.videoBPS > 0 ? param.videoBPS : VideoParam.BPS);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, param.videoFPS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, param.videoIFI);
            encoder = MediaCodec.createEncoderByType(VideoParam.MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            listener.printMediaCodecAnalyzeUtil(format, "encoder " + width + "x" + height, encoder.getCodecInfo());
            encoderSurface = encoder.createInputSurface();
            setUpGl(encoderSurface);
            encoder.start();
            // the decoder renders into the texture that GL draws from
            decoder.configure(inputFormat, decoderSurface, null, 0);
            decoder.start();
        } catch (Exception e) {
            // A smaller size may still be taken: the caller retries.
            Log.e(TAG, "no encoder at " + width + "x" + height, e);
            listener.onMyRecorderCreateDecoderFailure();
            return;
        }

        // Milliseconds to microseconds, e.g. startMiSec 1500 gives 1,500,000.
        long startUs = param.cuted ? param.startMiSec * 1000L : 0;
        // The cut end only when it lies after the start; otherwise the track's duration, or
        // Long.MAX_VALUE to read to the stream's end, in which case no progress is reported.
        long endUs = param.cuted && param.endMiSec > param.startMiSec ? param.endMiSec * 1000L
                : (inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : Long.MAX_VALUE);
        loadStickers();
        try {
            writer = new Mp4Writer(param.outputFileName);
            source.selectTrack(videoTrack);
            // Decoding starts at the key frame before startUs; frames before startUs are decoded
            // but not drawn.
            source.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            transcodeVideo(source, startUs, endUs, width, height);
            // Nothing encoded, or cancelled: the temporary frame file is dropped and the run
            // reports stopped.
            if (cancelled || !writer.hasVideo()) {
                writer.discard();
                listener.onMyRecorderProcessStoped();
                return;
            }
            // the sound lasts as long as the picture, whose last frame lasts as long as the clip's frames
            long frameUs = writer.lastFrameUs() > 0 ? writer.lastFrameUs() : 1000000 / Math.max(1, param.videoFPS);
            // E.g. last frame at 9,960,000 us and the one before at 9,920,000: frameUs is 40,000
            // and durationMs is 10,000. With one frame at 30 fps, frameUs is 33,333.
            int durationMs = (int) ((writer.lastVideoTimeUs() + frameUs) / 1000);
            MediaExtractor sound = null;
            // The music wins over the clip's own track; its temporary files go to .audio_tmp
            // beside the output.
            if (param.audioPath != null && new File(param.audioPath).exists()) {
                File parent = new File(param.outputFileName).getAbsoluteFile().getParentFile();
                music = new AudioTranscoder(param.audioPath, param.audioStartMs, param.audioEndMs, param.audioPlayAtMs,
                        param.audioTotalMSecs, param.audioCycle == 1, new File(parent, ".audio_tmp").getPath());
            } else if (audioTrack >= 0) {
                // A second extractor, so the copy reads only the sound track and not the video
                // track selected on source.
                sound = new MediaExtractor();
                sound.setDataSource(param.inputFileName);
            }
            try {
                // addTrack throws IllegalArgumentException for a sound format MP4 can't hold; the
                // partial output file is then deleted.
                writer.finish(music, durationMs, sound, audioTrack, startUs, endUs);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "sound track not supported", e);
                new File(param.outputFileName).delete();
                listener.onMyRecorderNotSupportAudioFormat();
                return;
            } finally {
                if (sound != null) {
                    sound.release();
                }
            }
            // A cancel that lands during the sound step still reports stopped.
            if (cancelled) {
                listener.onMyRecorderProcessStoped();
            } else {
                listener.onMyRecorderProcessFinish();
            }
        } catch (Exception e) {
            // Any other failure drops the temporary frame file and reports stopped.
            Log.e(TAG, "conversion failed", e);
            if (writer != null) {
                writer.discard();
            }
            listener.onMyRecorderProcessStoped();
        }
    }

    /** Decodes the range, puts each frame into the encoder and keeps what the encoder gives. */
    private void transcodeVideo(MediaExtractor source, long startUs, long endUs, int width, int height) throws Exception {
        MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
        boolean inputDone = false, decodeDone = false;
        // A field, since drainEncoder sets it; reset so that an earlier run's end doesn't end this
        // loop.
        encodeDone = false;
        // Each pass does up to three steps: feed one decoder input, take one decoder output and
        // draw it, drain one encoder output. Only the encoder's end of stream or a cancel ends the
        // loop.
        while (!encodeDone && !cancelled) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = source.readSampleData(decoder.getInputBuffer(index), 0);
                    long time = source.getSampleTime();
                    // No sample left, or a sample past the range: the decoder gets end of stream.
                    if (size < 0 || time > endUs) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, time, 0);
                        source.advance();
                    }
                }
            }
            if (!decodeDone) {
                int index = decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US);
                if (index >= 0) {
                    // A frame past endUs also ends decoding, since frames leave the decoder in
                    // presentation order.
                    boolean end = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            || decInfo.presentationTimeUs > endUs;
                    // Frames before startUs, from the seek to the earlier key frame, and empty
                    // buffers are released without rendering.
                    boolean draw = !end && decInfo.size > 0 && decInfo.presentationTimeUs >= startUs;
                    // Rendering to the surface fires onFrameAvailable, which drawFrame waits for;
                    // so this must come first.
                    decoder.releaseOutputBuffer(index, draw);
                    if (draw) {
                        // Times start at 0 in the output, e.g. startUs 2,000,000 and a frame at
                        // 2,500,000 give 500,000; with endUs 6,000,000 the fraction is 0.125.
                        long timeUs = decInfo.presentationTimeUs - startUs;
                        drawFrame(timeUs, width, height, timeUs * 1f / (endUs - startUs));
                        if (endUs != Long.MAX_VALUE && endUs > startUs) {
                            listener.onMyRecorderProcessing(timeUs * 1f / (endUs - startUs));
                        }
                    }
                    if (end) {
                        // The encoder takes input from a surface, so its end of stream is
                        // signalled here and not through an input buffer.
                        encoder.signalEndOfInputStream();
                        decodeDone = true;
                    }
                }
            }
            // Not waiting while decoding keeps the decoder fed; after that each pass waits up to
            // 10 ms until the encoder's end of stream.
            drainEncoder(decodeDone ? TIMEOUT_US : 0);
        }
    }

    private final MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();
    private boolean encodeDone;

    /**
     * Takes at most one output per call. The format change comes before any data and carries the
     * codec config, so the writer knows the video format before finish(); timeouts and other codes
     * are ignored.
     */
    private void drainEncoder(long timeoutUs) throws Exception {
        int index = encoder.dequeueOutputBuffer(encInfo, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            writer.setVideoFormat(encoder.getOutputFormat());
        } else if (index >= 0) {
            writer.writeVideo(encoder.getOutputBuffer(index), encInfo);
            encoder.releaseOutputBuffer(index, false);
            encodeDone = (encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
    }

    /**
     * EGL on the encoder's input surface, current on this thread, and the texture the decoder
     * renders into.
     */
    private void setUpGl(Surface input) {
        // The context stays current on the conversion thread, where updateTexImage and all drawing
        // later run.
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig config = ExternalFrames.recordableConfig(display);
        eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, config, input, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        texture = ExternalFrames.createExternalTexture();
        surfaceTexture = new SurfaceTexture(texture);
        // The callback may come on another thread, so the flag is set and signalled under the
        // transform lock.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                synchronized (transform) {
                    frameAvailable = true;
                    transform.notifyAll();
                }
            }
        });
        decoderSurface = new Surface(surfaceTexture);
    }

    /**
     * Takes the frame the decoder rendered (waiting for it a while) and draws it through the chain
     * at fraction of the length, with the stickers and GIFs of timeUs, into the encoder's input.
     */
    private void drawFrame(long timeUs, int width, int height, float fraction) throws InterruptedException {
        synchronized (transform) {
            // Waits up to 25 times 100 ms, 2.5 s, then goes on even with no new frame; the flag is
            // cleared either way.
            for (int i = 0; i < 25 && !frameAvailable; i++) {
                transform.wait(100);
            }
            frameAvailable = false;
        }
        // Latches the newest decoded frame into the texture; it needs the GL context current on
        // this thread.
        surfaceTexture.updateTexImage();
        // The decoder output's transform, applied by the copy filter to sample the frame the right
        // way.
        surfaceTexture.getTransformMatrix(transform);
        frame.setFrame(texture, transform);
        showStickers(timeUs, width, height);
        if (gifLayer != null) {
            gifLayer.setTimeMs(timeUs / 1000);
        }
        // The chain may return a different filter as the fraction moves into another effect's
        // time.
        GPUImageFilter filter = chain.filterAt(fraction);
        if (filter != sizedFilter) {
            filter.ifNeedInit();
            filter.onOutputSizeChanged(width, height);
            sizedFilter = filter;
        }
        // A FilterGroup also gets the decoder's texture as its second source.
        if (filter instanceof FilterGroup) {
            ((FilterGroup) filter).setFilterSourceTexture2(texture);
        }
        GLES20.glViewport(0, 0, width, height);
        // The clip's background colour, opaque, e.g. 0xFF336699 gives 0.2, 0.4, 0.6.
        GLES20.glClearColor(Color.red(param.bgColor) / 255f, Color.green(param.bgColor) / 255f,
                Color.blue(param.bgColor) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The texture argument is NO_TEXTURE; the frame reaches the chain through frame.setFrame
        // above.
        filter.onDraw(OpenGlUtils.NO_TEXTURE, cube, coords);
        // Nanoseconds: this becomes the encoded frame's presentation time, so the output keeps the
        // source's timing.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timeUs * 1000);
        // Swapping hands the drawn frame to the encoder.
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    /** The image stickers of timeUs, drawn into one layer over the frame, made anew when they change. */
    private void showStickers(long timeUs, int width, int height) {
        List<Sticker> shown = new ArrayList<>();
        for (Sticker sticker : stickers) {
            // Both bounds inclusive: a sticker ending at 2,000,000 us is still shown at that time.
            if (timeUs >= sticker.startUs && timeUs <= sticker.endUs) {
                shown.add(sticker);
            }
        }
        // The list is equal only when it holds the same Sticker objects in the same order;
        // stickers are always scanned in the same order, so an unchanged set skips the rebuild.
        if (shown.equals(shownStickers)) {
            return;
        }
        shownStickers = shown;
        // The old layer leaves the overlays and frees its GL resources before a new one is made.
        if (stickerLayer != null) {
            chain.overlays.remove(stickerLayer);
            stickerLayer.destroy();
            stickerLayer = null;
        }
        if (!shown.isEmpty()) {
            // One full-frame bitmap holds all shown stickers, each drawn with its top-left at x, y
            // in output pixels.
            Bitmap layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(layer);
            for (Sticker sticker : shown) {
                canvas.drawBitmap(sticker.bitmap, sticker.x, sticker.y, null);
            }
            stickerLayer = new OverlayFilter();
            stickerLayer.setBitmap(layer);
            // under the GIFs
            chain.overlays.add(0, stickerLayer);
        }
    }

    /** The image stickers, at their size in output pixels; one that can't be read is left out. */
    private void loadStickers() {
        stickers.clear();
        if (param.imags == null) {
            return;
        }
        for (VideoImage image : param.imags) {
            // A sticker without a file or with a size of 0 or less is left out.
            if (image.imageFileName == null || image.i_width <= 0 || image.i_height <= 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(image.imageFileName);
            if (bitmap == null) {
                continue;
            }
            Sticker sticker = new Sticker();
            sticker.x = image.i_overlayX;
            sticker.y = image.i_overlayY;
            // Milliseconds to microseconds, e.g. 2500 gives 2,500,000.
            sticker.startUs = (long) (image.i_startMSec * 1000);
            // A negative end keeps the sticker to the end of the video.
            sticker.endUs = image.i_endMSec < 0 ? Long.MAX_VALUE : (long) (image.i_endMSec * 1000);
            // Scaled once here to its output size, so each layer rebuild only draws it.
            sticker.bitmap = Bitmap.createScaledBitmap(bitmap, image.i_width, image.i_height, true);
            stickers.add(sticker);
        }
    }
}
