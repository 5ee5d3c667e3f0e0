/*
 * Stands in for Android's MediaMuxer on the host. Each constructed muxer gets a numeric handle,
 * stored in the real object's native field, and the static native calls find the instance through
 * that handle. Tracks are added in order, so a track's index is its position in the jcodec track
 * list. Audio samples go straight into a PCM track. Video samples are held back one at a time, so
 * each can last until the next sample's time. Stop flushes the held samples, writes the movie
 * header and closes the file.
 */
package launcher;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import dalvik.system.CloseGuard;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.boxes.TrakBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's MediaMuxer: writes an MP4 with jcodec's muxer, an H.264 track from the encoder's samples
 * (Annex B, the SPS and PPS from the format's csd-0 and csd-1) and the sound as a 16-bit PCM track (the
 * host's AAC encoder passes PCM through), each sample at its time from the track's first.
 */
@Implements(MediaMuxer.class)
public class HostMuxer {
    /**
     * The first handle is 1, and each later one is one more.
     */
    private static final AtomicLong HANDLES = new AtomicLong();
    /**
     * Live muxers by handle; stop and release remove the entry, so the static calls find an
     * instance only until then.
     */
    private static final Map<Long, HostMuxer> OPEN = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer real;
    private SeekableByteChannel out;
    private MP4Muxer mp4;
    private final List<MuxerTrack> tracks = new ArrayList<>();
    /** Per video track: the sample waiting for the next one's time (its length), and the first sample's time. */
    private final Map<Integer, Object[]> waiting = new HashMap<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The format argument is not read: every file is written as MP4 through jcodec.
        out = NIOUtils.writableChannel(new File(path));
        mp4 = MP4Muxer.createMP4MuxerToChannel(out);
        long handle = HANDLES.incrementAndGet();
        OPEN.put(handle, this);
        // MediaMuxer's own Java methods work from these fields. mNativeObject carries the handle
        // that the static native methods receive, and mLastTrackIndex starts at -1, before any
        // track.
        ReflectionHelpers.setField(MediaMuxer.class, real, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, real, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, real, "mNativeObject", handle);
        ReflectionHelpers.setField(MediaMuxer.class, real, "mState", 0);
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        // keys and values are parallel arrays, and keys[i] pairs with values[i].
        Map<String, Object> format = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            format.put(keys[i], values[i]);
        }
        HostMuxer muxer = OPEN.get(handle);
        // The lock serialises track adds and sample writes that reach the same muxer from
        // different threads.
        synchronized (muxer) {
            if (((String) format.get("mime")).startsWith("video/")) {
                muxer.tracks.add(muxer.mp4.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                        new Size((Integer) format.get("width"), (Integer) format.get("height")), ColorSpace.YUV420)));
                // Both parameter sets are joined in a 4096-byte buffer; if together they are
                // larger, put throws BufferOverflowException. duplicate leaves the format's own
                // buffer positions untouched.
                ByteBuffer sets = ByteBuffer.allocate(1 << 12);
                for (String csd : new String[]{"csd-0", "csd-1"}) {
                    if (format.get(csd) != null) {
                        sets.put(((ByteBuffer) format.get(csd)).duplicate());
                    }
                }
                sets.flip();
                // Slot 0 is the held packet, slot 1 the first sample's time, and slot 2 the
                // parameter sets still to be prepended. Audio tracks get no entry, which is how
                // writes tell them apart.
                muxer.waiting.put(muxer.tracks.size() - 1, new Object[]{null, null, sets});
            } else {
                // The track is 16-bit, signed, little-endian PCM at the format's rate and channel
                // count.
                muxer.tracks.add(muxer.mp4.addPCMAudioTrack(new AudioFormat((Integer) format.get("sample-rate"), 16,
                        (Integer) format.get("channel-count"), true, false)));
            }
            return muxer.tracks.size() - 1;
        }
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                                                long timeUs, int flags) {
        HostMuxer muxer = OPEN.get(handle);
        // A video packet outlives this call, so it gets its own copy of the bytes. duplicate keeps
        // the caller's position and limit as they were.
        ByteBuffer data = ByteBuffer.allocate(size);
        ByteBuffer source = buffer.duplicate();
        source.limit(offset + size).position(offset);
        data.put(source).flip();
        synchronized (muxer) {
            Object[] video = muxer.waiting.get(track);
            try {
                if (video == null) {
                    ((PCMMP4MuxerTrack) muxer.tracks.get(track)).addSamples(data);
                    return;
                }
                if (video[2] != null) { // the first sample carries the parameter sets, which the muxer takes out
                    ByteBuffer first = ByteBuffer.allocate(((ByteBuffer) video[2]).remaining() + size);
                    first.put((ByteBuffer) video[2]).put(data).flip();
                    data = first;
                    video[2] = null;
                    // Times count from this first sample. With a first sample at 5,000,000 us and
                    // a second at 5,033,333 us, their pts become 0 and 33,333 on a timescale of
                    // 1,000,000.
                    video[1] = timeUs;
                }
                // Only the key-frame flag is carried over, and the frame number is always 0.
                muxer.add(track, Packet.createPacket(data, timeUs - (Long) video[1], 1000000, 0, 0,
                        (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Writes the waiting sample of a video track, lasting until the next one's time (or as long as the one before). */
    private void add(int track, Packet next) throws IOException {
        Object[] video = waiting.get(track);
        Packet last = (Packet) video[0];
        // When next arrives, the held packet gets next.pts - held.pts (33,333 for samples at 0 and
        // 33,333). It is then written, and next borrows that duration until its own successor
        // comes. A track's first packet starts with 1000000/30 = 33,333 us. At stop (next null),
        // the held packet keeps its borrowed duration, but no less than 1.
        if (last != null) {
            last.setDuration(next != null ? next.getPts() - last.getPts() : Math.max(1, last.getDuration()));
            tracks.get(track).addFrame(last);
            if (next != null) {
                next.setDuration(last.getDuration());
            }
        } else if (next != null) {
            next.setDuration(1000000 / 30);
        }
        video[0] = next;
    }

    @Implementation
    protected static void nativeStop(long handle) {
        // Because the entry is removed here, a later release with this handle finds nothing and
        // does nothing.
        HostMuxer muxer = OPEN.remove(handle);
        synchronized (muxer) {
            try {
                // Each held video packet is written before finalizeHeader, so the track's last
                // frame counts in its duration.
                for (int track : muxer.waiting.keySet()) {
                    muxer.add(track, null);
                }
                // the movie lasts as long as its longest track
                MovieBox movie = muxer.mp4.finalizeHeader();
                long longest = 0;
                for (TrakBox track : movie.getTracks()) {
                    longest = Math.max(longest, track.getDuration());
                }
                movie.setDuration(longest);
                muxer.mp4.storeHeader(movie);
            } catch (IOException e) {
                throw new IllegalStateException("the MP4 was not finished", e);
            } finally {
                // The channel is closed whether or not the header was stored.
                NIOUtils.closeQuietly(muxer.out);
            }
        }
    }

    /** A muxer released without stop leaves its file as far as it was written. */
    @Implementation
    protected static void nativeRelease(long handle) {
        // The lookup is null when stop has already removed the handle.
        HostMuxer muxer = OPEN.remove(handle);
        if (muxer != null) {
            NIOUtils.closeQuietly(muxer.out);
        }
    }
}
