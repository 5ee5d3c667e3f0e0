/*
 * A host replacement for MediaExtractor, backed by a static map from a path to its tracks, each
 * stored as a pair of a format and PCM bytes. media writes a real WAV to the cache folder,
 * registers its tracks in the map and registers its duration with the retriever shadow.
 * setDataSource picks the path's list and selectTrack loads a track's bytes, rate and frame size.
 * Reading, timing, advancing and seeking then move one byte position forward in steps of FRAMES
 * frames. The caller must call setDataSource first and selectTrack before any read.
 */
package org.ixvoro.mediautils.audiodeal;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The host's MediaExtractor for the audio tests (@Config(shadows = PcmExtractor.class)): a path
 * has the tracks registered for it. An audio/raw track gives its 16-bit PCM in samples of 1024
 * frames, each with its time, and seeks to the sample that holds a time; other tracks hold nothing.
 */
@Implements(MediaExtractor.class)
public class PcmExtractor {
    /**
     * One sample covers 1024 frames; for 16-bit stereo that is 4096 bytes.
     */
    private static final int FRAMES = 1024;
    /**
     * Each entry is an array of a MediaFormat and a byte[]; a track's index is its place in the
     * list.
     */
    protected static final Map<String, List<Object[]>> TRACKS = new HashMap<>();

    private List<Object[]> tracks;
    private byte[] pcm;
    private int rate, frameBytes, position;

    protected static void addTrack(String path, MediaFormat format, byte[] pcm) {
        // Calls for the same path append, so tracks are indexed in the order they were added.
        TRACKS.computeIfAbsent(path, p -> new ArrayList<>()).add(new Object[] {format, pcm});
    }

    /** The host's PCM "decoder": samples pass through as they are. */
    public static void addDecoder() {
        // Both buffers are 8192 bytes, and the lambda copies each input to the output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** A file holding samples as a WAV, known to the host's extractor (after a video track, if any). */
    public static File media(String name, short[] samples, int rate, int channels, MediaFormat video) throws IOException {
        byte[] pcm = new byte[samples.length * 2];
        // The samples are written little-endian, which is the byte order of WAV data.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AudioEncoder.wavHeader(pcm.length, rate, channels));
            out.write(pcm);
        }
        // The video track, with no bytes, is added first so it takes index 0 and the audio takes
        // index 1.
        if (video != null) addTrack(file.getPath(), video, new byte[0]);
        addTrack(file.getPath(), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(samples.length / channels * 1000L / rate));
        return file;
    }

    @Resetter
    public static void reset() {
        TRACKS.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = TRACKS.get(path);
        // An unregistered path fails here, as a real extractor would for a file it can't open.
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
        pcm = (byte[]) tracks.get(index)[1];
        // Tracks without bytes stop here, before reading sample-rate and channel keys that a video
        // format would not have.
        if (pcm.length == 0) return;
        rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        frameBytes = 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        // The last sample can be short: with 10000 bytes of stereo data, samples of 4096, 4096 and
        // then 1808 bytes are returned.
        int size = Math.min(FRAMES * frameBytes, pcm.length - position);
        // Returns -1 once position has reached the end of the data, which marks the end of the
        // stream.
        if (size <= 0) return -1;
        // A duplicate is written so that the caller's buffer keeps its own position and limit.
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        target.put(pcm, position, size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        // Byte position to microseconds: 8192 bytes of 44.1 kHz stereo is 2048 frames, or 46439
        // µs.
        return position < pcm.length ? position / frameBytes * 1000000L / rate : -1;
    }

    @Implementation
    protected boolean advance() {
        // Moves one sample ahead, returning false once no data is left.
        position += FRAMES * frameBytes;
        return position < pcm.length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Rounds down to the sample holding the time: 500000 µs at 44100 Hz is frame 22050, which
        // falls in sample 21.
        long sample = timeUs * rate / 1000000L / FRAMES;
        // Clamped so that a time past the end leaves the position at the end, and the next read
        // returns -1.
        position = (int) Math.min(sample * FRAMES * frameBytes, pcm.length);
    }
}
