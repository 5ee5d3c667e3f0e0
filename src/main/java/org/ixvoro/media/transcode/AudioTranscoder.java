package org.ixvoro.media.transcode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.ixvoro.audio.compose.AudioComposer;
import org.ixvoro.audioutils.jninative.AudioComposeItem;
import org.ixvoro.audioutils.jninative.AudioConvertParam;

/**
 * The music track of a recorded video: the part of the music file that is used, placed on the
 * video's time line (repeated to its end if asked), mixed by AudioComposer into a 16-bit WAV as
 * long as the video, then encoded to AAC into the muxer. The first half of the progress is the
 * mix, the second half the encoding.
 */
public class AudioTranscoder {

    private static final String TAG = "AudioTranscoder";
    private static final long TIMEOUT_US = 10000;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    private static final int WAV_HEADER = 44;

    public interface ProgressListener {
        void onCodecProcessChanged(float percentage);

        void onCodecFinish();
    }

    /** Called with the AAC format before the first sample; gives the muxer's track index. */
    public interface TrackListener {
        int onAudioFormat(MediaFormat format);
    }

    private final AudioComposeItem item = new AudioComposeItem();
    private final String tempDir;
    private ProgressListener listener;
    private volatile boolean cancelled;
    private AudioComposer composer;

    /**
     * path from startMs to endMs (an end of 0 or less: the file's end), starting at playAtMs of
     * the video; totalMs is the file's length (0 or less: read from the file).
     */
    public AudioTranscoder(String path, int startMs, int endMs, int playAtMs, int totalMs, boolean loop, String tempDir) {
        item.fileName = path;
        item.mCutStartMs = startMs;
        item.mCutEndMs = endMs;
        item.composeStartMs = playAtMs;
        item.mAudioDurationMs = totalMs;
        item.isRepeat = loop;
        this.tempDir = tempDir;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
        if (composer != null) {
            composer.cancel();
        }
    }

    /**
     * Writes durationMs of music into the muxer. Returns false when nothing was written (the mix
     * failed or was cancelled, or no AAC encoder), in which case no track was asked for either.
     */
    public boolean transcode(MediaMuxer muxer, int durationMs, TrackListener trackListener) {
        File wav = new File(tempDir, "music_" + System.currentTimeMillis() + ".wav");
        AudioConvertParam param = new AudioConvertParam();
        param.audioList.add(item);
        param.durationMs = durationMs;
        param.outputFileName = wav.getPath();
        param.outputSampleRate = SAMPLE_RATE;
        param.outputChannels = CHANNELS;
        final boolean[] mixed = new boolean[1];
        composer = new AudioComposer(null, param, tempDir);
        composer.setListener(new AudioComposer.ComposeListener() {
            @Override
            public void onProgress(float progress) {
                report(progress * 0.5f);
            }

            @Override
            public void onComplete(String outputFileName) {
                mixed[0] = true;
            }

            @Override
            public void onError() {
            }
        });
        composer.startCompose();
        // The part decoded for the mix is only needed for this video.
        if (item.wavFileName != null && !item.wavFileName.equals(item.fileName)) {
            new File(item.wavFileName).delete();
        }
        boolean ok = false;
        if (mixed[0] && !cancelled) {
            try {
                ok = encode(wav, muxer, trackListener);
            } catch (Exception e) {
                Log.e(TAG, "AAC encoding failed", e);
            }
        }
        wav.delete();
        if (ok && listener != null) {
            listener.onCodecFinish();
        }
        return ok;
    }

    private boolean encode(File wav, MediaMuxer muxer, TrackListener trackListener) throws IOException {
        long pcmBytes = wav.length() - WAV_HEADER;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        InputStream in = new FileInputStream(wav);
        int track = -1;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            if (in.skip(WAV_HEADER) != WAV_HEADER) {
                return false;
            }
            byte[] chunk = new byte[4096];
            long readBytes = 0;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        buffer.clear();
                        int n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()));
                        long ptsUs = readBytes / (2 * CHANNELS) * 1000000L / SAMPLE_RATE;
                        if (n <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, n);
                            codec.queueInputBuffer(inIndex, 0, n, ptsUs, 0);
                            readBytes += n;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = trackListener.onAudioFormat(codec.getOutputFormat());
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(track, out, info);
                        report(0.5f + 0.5f * Math.min(1f, info.presentationTimeUs * (2f * CHANNELS) * SAMPLE_RATE / 1000000f / pcmBytes));
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            in.close();
            try {
                codec.stop();
            } catch (Exception e) {
                // not started
            }
            codec.release();
        }
        return track >= 0 && !cancelled;
    }

    private void report(float percentage) {
        if (listener != null) {
            listener.onCodecProcessChanged(percentage);
        }
    }
}
