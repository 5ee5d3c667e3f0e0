/*
 * Replaces MediaExtractor's methods in Robolectric tests. video and music write a file into the
 * cache dir and register its format and bytes under the file's path in a static map, which
 * setDataSource looks up. selectTrack fixes the sample size and the sample duration from the track
 * format. readSampleData, getSampleTime, advance and seekTo then step through the byte array by
 * that size from one shared position. The resetter clears the map between tests.
 */
package camera.best.libfacestickercamera;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's MediaExtractor for the record camera's tests (@Config(shadows = ClipExtractor.class)):
 * a path has the tracks registered for it. A recorded clip's video track gives one opaque sample
 * per frame with its time; a music file's audio/raw track gives its 16-bit PCM in samples of 1024
 * frames, each with its time, and seeks to the sample that holds a time.
 */
@Implements(MediaExtractor.class)
public class ClipExtractor {
    private static final int FRAMES = 1024;
    /**
     * Maps a path to its tracks, each an array holding the MediaFormat and the raw bytes;
     * registering the same path twice adds a second track.
     */
    private static final Map<String, List<Object[]>> TRACKS = new HashMap<>();

    private List<Object[]> tracks;
    private byte[] data;
    private int sampleBytes;
    private long sampleUs;
    /**
     * Byte offset of the current sample in data; every read, sample time and seek is derived from
     * it.
     */
    private int position;

    /** The host's PCM "decoder": samples pass through as they are. */
    public static void addDecoder() {
        // The lambda copies each input buffer to the output unchanged, using 8192-byte buffers on
        // both sides.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** A clip of frames video frames, frameBytes each, at 30 frames a second. */
    public static File video(String name, int frames, int frameBytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] samples = new byte[frames * frameBytes];
        for (int i = 0; i < samples.length; i++) {
            // Every byte of frame n holds n, wrapping past 255, so frames can be told apart; for
            // example, frameBytes 4 gives 0,0,0,0,1,1,1,1.
            samples[i] = (byte) (i / frameBytes);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(samples);
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        // At 30 frames a second, 60 frames give 2,000,000 us.
        format.setLong(MediaFormat.KEY_DURATION, frames * 1000000L / 30);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
        TRACKS.computeIfAbsent(file.getPath(), p -> new ArrayList<>()).add(new Object[] {format, samples});
        return file;
    }

    /** A music file of 16-bit samples. */
    public static File music(String name, short[] samples, int rate, int channels) throws IOException {
        byte[] pcm = new byte[samples.length * 2];
        // Each short becomes two little-endian bytes, so pcm is twice as long as samples.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        TRACKS.computeIfAbsent(file.getPath(), p -> new ArrayList<>()).add(new Object[] {format, pcm});
        return file;
    }

    @Resetter
    public static void reset() {
        TRACKS.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = TRACKS.get(path);
        if (tracks == null) throw new IOException("no media at " + path);
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return (MediaFormat) tracks.get(index)[0];
    }

    @Implementation
    protected void selectTrack(int index) {
        MediaFormat format = getTrackFormat(index);
        data = (byte[]) tracks.get(index)[1];
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            sampleBytes = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            sampleUs = 1000000L / 30;
        } else {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // One sample is 1024 frames of 2 bytes per channel, so stereo gives 4096 bytes; at
            // 44100 Hz a sample spans 1024000000 / 44100 = 23219 us after integer division.
            sampleBytes = FRAMES * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleUs = FRAMES * 1000000L / rate;
        }
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        // The last sample may be shorter than sampleBytes. Reading never moves position; advance
        // does, and -1 marks the end.
        int size = Math.min(sampleBytes, data.length - position);
        if (size <= 0) return -1;
        // Writing through a duplicate leaves the caller's buffer position and limit untouched.
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        target.put(data, position, size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        // Integer division rounds the position down to the start of its sample: position 8192 with
        // 4096-byte samples of 23219 us gives 46438 us.
        return position < data.length ? position / sampleBytes * sampleUs : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected boolean advance() {
        position += sampleBytes;
        return position < data.length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Floors the time to the sample that holds it, ignoring mode; for example, 50000 us with
        // 23219 us samples is sample 2. A time past the end clamps position to data.length, so
        // getSampleTime then returns -1.
        long sample = timeUs / sampleUs;
        position = (int) Math.min(sample * sampleBytes, data.length);
    }
}
