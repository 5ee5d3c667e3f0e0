package org.ixvoro.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an MP4 of encoded video frames and one sound track. The muxer needs every track before
 * its first sample, and the music's AAC format is known only once it is encoded, so the frames wait
 * in a temporary file until finish().
 */
class Mp4Writer {

    private final String outputPath;
    private final File sampleFile;
    private FileOutputStream sampleOut;
    private MediaFormat videoFormat;
    /** Per encoded frame: size, presentation time in us, flags. */
    private final List<long[]> samples = new ArrayList<>();

    Mp4Writer(String outputPath) throws IOException {
        this.outputPath = outputPath;
        sampleFile = new File(outputPath + ".h264");
        sampleOut = new FileOutputStream(sampleFile);
    }

    void setVideoFormat(MediaFormat format) {
        videoFormat = format;
    }

    /** An encoder's output; codec config is left out (it is in the format). */
    void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size <= 0) {
            return;
        }
        byte[] bytes = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(bytes);
        sampleOut.write(bytes);
        samples.add(new long[]{info.size, info.presentationTimeUs, info.flags});
    }

    boolean hasVideo() {
        return videoFormat != null && !samples.isEmpty();
    }

    /** Time of the last frame in us. */
    long lastVideoTimeUs() {
        return samples.isEmpty() ? 0 : samples.get(samples.size() - 1)[1];
    }

    /** Length of the last frame in us, the time since the frame before it (0 with one frame). */
    long lastFrameUs() {
        return samples.size() < 2 ? 0 : lastVideoTimeUs() - samples.get(samples.size() - 2)[1];
    }

    /**
     * Writes the MP4 with the music (if not null: durationMs of it) or else the source's sound
     * track from startUs to endUs (if source is not null), shifted to start at 0. An audio format
     * that MP4 can't hold throws IllegalArgumentException.
     */
    void finish(AudioTranscoder music, int durationMs, MediaExtractor source, int sourceTrack, long startUs, long endUs)
            throws IOException {
        sampleOut.close();
        final MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        final boolean[] started = new boolean[1];
        try {
            if (music != null) {
                music.transcode(muxer, durationMs, format -> {
                    int videoTrack = muxer.addTrack(videoFormat);
                    int audioTrack = muxer.addTrack(format);
                    muxer.start();
                    started[0] = true;
                    writeVideo(muxer, videoTrack);
                    return audioTrack;
                });
            }
            if (!started[0]) {
                int videoTrack = muxer.addTrack(videoFormat);
                int audioTrack = -1;
                if (source != null) {
                    audioTrack = muxer.addTrack(source.getTrackFormat(sourceTrack));
                }
                muxer.start();
                writeVideo(muxer, videoTrack);
                if (audioTrack >= 0) {
                    copySamples(source, sourceTrack, startUs, endUs, muxer, audioTrack);
                }
            }
            muxer.stop();
        } finally {
            muxer.release();
            sampleFile.delete();
        }
    }

    /** Drops the temporary file when nothing is written. */
    void discard() {
        try {
            sampleOut.close();
        } catch (IOException e) {
            // closed already
        }
        sampleFile.delete();
    }

    private void writeVideo(MediaMuxer muxer, int track) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try (RandomAccessFile in = new RandomAccessFile(sampleFile, "r")) {
            for (long[] sample : samples) {
                byte[] bytes = new byte[(int) sample[0]];
                in.readFully(bytes);
                info.set(0, bytes.length, sample[1], (int) sample[2]);
                muxer.writeSampleData(track, ByteBuffer.wrap(bytes), info);
            }
        } catch (IOException e) {
            throw new IllegalStateException("video samples lost", e);
        }
    }

    private static void copySamples(MediaExtractor source, int track, long startUs, long endUs, MediaMuxer muxer, int muxTrack) {
        source.selectTrack(track);
        source.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = source.readSampleData(buffer, 0);
            long time = source.getSampleTime();
            if (size < 0 || time < 0 || (endUs > 0 && time > endUs)) {
                break;
            }
            if (time >= startUs) {
                info.set(0, size, time - startUs, source.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(muxTrack, buffer, info);
            }
            if (!source.advance()) {
                break;
            }
        }
    }
}
