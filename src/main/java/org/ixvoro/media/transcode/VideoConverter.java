package org.ixvoro.media.transcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.save.VideoParam;

/**
 * Converts one clip (VideoConvertParam.inputFileName, its part from startMiSec to endMiSec when
 * cuted) into an H.264 MP4 of outputWidth x outputHeight: every decoded frame is scaled into the
 * encoder's input and the image stickers (imags) are laid over it for their time; the sound is the
 * music of audioPath if set, else the clip's own track. Runs on a thread of its own (start3) and
 * reports through the RecorderListener.
 */
public class VideoConverter {

    private static final String TAG = "VideoConverter";
    private static final long TIMEOUT_US = 10000;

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
    /** 0: the frame is stretched to the output; otherwise it keeps its shape, centred on bgColor. */
    private int mode;
    private volatile boolean cancelled;
    private Thread thread;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private Mp4Writer writer;
    private AudioTranscoder music;
    private final List<Sticker> stickers = new ArrayList<>();

    private static class Sticker {
        int x, y, width, height;
        long startUs, endUs;
        int[] argb;
    }

    public VideoConverter(Context context, VideoConvertParam param) {
        this.context = context;
        this.param = param;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void start3() {
        cancelled = false;
        thread = new Thread(this::convert, "VideoConverter");
        thread.start();
    }

    public void cancel() {
        cancelled = true;
        if (music != null) {
            music.cancel();
        }
    }

    /** Frees the codecs and the extractor; callable from the listener and more than once. */
    public synchronized void release() {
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
    }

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
        if (audioTrack < 0) {
            listener.onMyRecorderNoAudioTrack();
        }
        MediaFormat inputFormat = source.getTrackFormat(videoTrack);
        String mime = inputFormat.getString(MediaFormat.KEY_MIME);
        int width = param.outputWidth / 2 * 2;
        int height = param.outputHeight / 2 * 2;
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();
        } catch (Exception e) {
            Log.e(TAG, "no decoder for " + mime, e);
            listener.notSupportMimeType(mime);
            listener.onMyRecorderCreateDecoderFailure();
            return;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(VideoParam.MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, param.videoBPS > 0 ? param.videoBPS : VideoParam.BPS);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, param.videoFPS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, param.videoIFI);
            encoder = MediaCodec.createEncoderByType(VideoParam.MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            listener.printMediaCodecAnalyzeUtil(format, "encoder " + width + "x" + height, encoder.getCodecInfo());
            encoder.start();
        } catch (Exception e) {
            // A smaller size may still be taken: the caller retries.
            Log.e(TAG, "no encoder at " + width + "x" + height, e);
            listener.onMyRecorderCreateDecoderFailure();
            return;
        }

        long startUs = param.cuted ? param.startMiSec * 1000L : 0;
        long endUs = param.cuted && param.endMiSec > param.startMiSec ? param.endMiSec * 1000L
                : (inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : Long.MAX_VALUE);
        loadStickers();
        try {
            writer = new Mp4Writer(param.outputFileName);
            source.selectTrack(videoTrack);
            source.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            transcodeVideo(source, startUs, endUs, width, height);
            if (cancelled || !writer.hasVideo()) {
                writer.discard();
                listener.onMyRecorderProcessStoped();
                return;
            }
            int durationMs = (int) (writer.lastVideoTimeUs() / 1000 + 1000 / Math.max(1, param.videoFPS));
            MediaExtractor sound = null;
            if (param.audioPath != null && new File(param.audioPath).exists()) {
                File parent = new File(param.outputFileName).getAbsoluteFile().getParentFile();
                music = new AudioTranscoder(param.audioPath, param.audioStartMs, param.audioEndMs, param.audioPlayAtMs,
                        param.audioTotalMSecs, param.audioCycle == 1, new File(parent, ".audio_tmp").getPath());
            } else if (audioTrack >= 0) {
                sound = new MediaExtractor();
                sound.setDataSource(param.inputFileName);
            }
            try {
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
            if (cancelled) {
                listener.onMyRecorderProcessStoped();
            } else {
                listener.onMyRecorderProcessFinish();
            }
        } catch (Exception e) {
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
        encodeDone = false;
        while (!encodeDone && !cancelled) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = source.readSampleData(decoder.getInputBuffer(index), 0);
                    long time = source.getSampleTime();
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
                    boolean end = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            || decInfo.presentationTimeUs > endUs;
                    if (!end && decInfo.size > 0 && decInfo.presentationTimeUs >= startUs) {
                        Image frame = decoder.getOutputImage(index);
                        int in = nextEncoderInput();
                        Image target = encoder.getInputImage(in);
                        long timeUs = decInfo.presentationTimeUs - startUs;
                        drawFrame(frame, target, timeUs);
                        frame.close();
                        encoder.queueInputBuffer(in, 0, width * height * 3 / 2, timeUs, 0);
                        if (endUs != Long.MAX_VALUE && endUs > startUs) {
                            listener.onMyRecorderProcessing(timeUs * 1f / (endUs - startUs));
                        }
                    }
                    decoder.releaseOutputBuffer(index, false);
                    if (end) {
                        encoder.queueInputBuffer(nextEncoderInput(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decodeDone = true;
                    }
                }
            }
            drainEncoder(decodeDone ? TIMEOUT_US : 0);
        }
    }

    private final MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();
    private boolean encodeDone;

    /** An input buffer of the encoder, taking its output meanwhile so that it can go on. */
    private int nextEncoderInput() throws Exception {
        int index;
        while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            if (cancelled) {
                throw new InterruptedException("cancelled");
            }
            drainEncoder(0);
        }
        return index;
    }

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

    /** Scales frame into target (Y, U and V planes alike) and lays the stickers of timeUs over it. */
    private void drawFrame(Image frame, Image target, long timeUs) {
        int outW = target.getWidth(), outH = target.getHeight();
        int inW = frame.getCropRect().width(), inH = frame.getCropRect().height();
        int left = frame.getCropRect().left, top = frame.getCropRect().top;
        // The picture's place in the output: all of it, or centred at its own shape.
        int dstX = 0, dstY = 0, dstW = outW, dstH = outH;
        if (mode != 0) {
            float scale = Math.min(outW * 1f / inW, outH * 1f / inH);
            dstW = Math.round(inW * scale);
            dstH = Math.round(inH * scale);
            dstX = (outW - dstW) / 2;
            dstY = (outH - dstH) / 2;
        }
        int[] yuv = rgbToYuv(param.bgColor);
        for (int p = 0; p < 3; p++) {
            Image.Plane src = frame.getPlanes()[p];
            Image.Plane dst = target.getPlanes()[p];
            int sub = p == 0 ? 1 : 2;
            ByteBuffer in = src.getBuffer(), out = dst.getBuffer();
            for (int y = 0; y < outH / sub; y++) {
                for (int x = 0; x < outW / sub; x++) {
                    int ox = x * sub - dstX, oy = y * sub - dstY;
                    byte value;
                    if (ox < 0 || oy < 0 || ox >= dstW || oy >= dstH) {
                        value = (byte) yuv[p];
                    } else {
                        int sx = (left + ox * inW / dstW) / sub, sy = (top + oy * inH / dstH) / sub;
                        value = in.get(sy * src.getRowStride() + sx * src.getPixelStride());
                    }
                    out.put(y * dst.getRowStride() + x * dst.getPixelStride(), value);
                }
            }
        }
        for (Sticker sticker : stickers) {
            if (timeUs >= sticker.startUs && timeUs <= sticker.endUs) {
                drawSticker(sticker, target);
            }
        }
    }

    private static void drawSticker(Sticker sticker, Image target) {
        Image.Plane[] planes = target.getPlanes();
        for (int y = 0; y < sticker.height; y++) {
            int ty = sticker.y + y;
            if (ty < 0 || ty >= target.getHeight()) continue;
            for (int x = 0; x < sticker.width; x++) {
                int tx = sticker.x + x;
                if (tx < 0 || tx >= target.getWidth()) continue;
                int color = sticker.argb[y * sticker.width + x];
                int alpha = Color.alpha(color);
                if (alpha == 0) continue;
                int[] yuv = rgbToYuv(color);
                for (int p = 0; p < 3; p++) {
                    int sub = p == 0 ? 1 : 2;
                    if (p > 0 && (tx % 2 != 0 || ty % 2 != 0)) continue;
                    ByteBuffer buffer = planes[p].getBuffer();
                    int at = ty / sub * planes[p].getRowStride() + tx / sub * planes[p].getPixelStride();
                    int old = buffer.get(at) & 0xFF;
                    buffer.put(at, (byte) ((yuv[p] * alpha + old * (255 - alpha)) / 255));
                }
            }
        }
    }

    /** BT.601 limited range, as the encoders take it. */
    private static int[] rgbToYuv(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return new int[]{
                ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16,
                ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128,
                ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128};
    }

    /** The image stickers, at their size in output pixels; one that can't be read is left out. */
    private void loadStickers() {
        stickers.clear();
        if (param.imags == null) {
            return;
        }
        for (VideoImage image : param.imags) {
            if (image.imageFileName == null || image.i_width <= 0 || image.i_height <= 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(image.imageFileName);
            if (bitmap == null) {
                continue;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, image.i_width, image.i_height, true);
            Sticker sticker = new Sticker();
            sticker.x = image.i_overlayX;
            sticker.y = image.i_overlayY;
            sticker.width = image.i_width;
            sticker.height = image.i_height;
            sticker.startUs = (long) (image.i_startMSec * 1000);
            sticker.endUs = image.i_endMSec < 0 ? Long.MAX_VALUE : (long) (image.i_endMSec * 1000);
            sticker.argb = new int[image.i_width * image.i_height];
            scaled.getPixels(sticker.argb, 0, image.i_width, 0, 0, image.i_width, image.i_height);
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
            stickers.add(sticker);
        }
    }
}
