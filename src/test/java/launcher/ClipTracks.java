package launcher;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.AudioSampleEntry;
import org.jcodec.containers.mp4.boxes.Edit;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.demuxer.PCMMP4DemuxerTrack;

/**
 * A clip's tracks as a device's MediaExtractor serves them, read with jcodec's MP4 demuxer: an H.264
 * track's access units with start codes in place of the sample table's length prefixes (its SPS and
 * PPS as csd-0 and csd-1 in the format), each with its time and sync flag; a sound track as 16-bit
 * PCM (audio/raw, for the host's PCM decoder), as it is or decoded from AAC. Other tracks are left out.
 */
final class ClipTracks {
    private static final byte[] START = {0, 0, 0, 1};

    private ClipTracks() {
    }

    /** A video track's samples, in decoding order, and the moves of an extractor's cursor over them. */
    static final class Video {
        final List<byte[]> samples = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
        final List<Boolean> sync = new ArrayList<>();

        /** Copies sample i into the buffer at offset: its size, or -1 past the end. */
        int read(int i, ByteBuffer buffer, int offset) {
            if (i >= samples.size()) {
                return -1;
            }
            ByteBuffer target = buffer.duplicate();
            target.position(offset);
            target.put(samples.get(i));
            return samples.get(i).length;
        }

        long timeUs(int i) {
            return i < samples.size() ? timesUs.get(i) : -1;
        }

        int flags(int i) {
            return i < samples.size() && sync.get(i) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** The sync sample a seek to timeUs lands on: at or before it, at or after it, or the closer of those. */
        int seek(long timeUs, int mode) {
            int before = -1, after = -1;
            for (int i = 0; i < samples.size(); i++) {
                if (!sync.get(i)) {
                    continue;
                }
                if (timesUs.get(i) <= timeUs) {
                    before = i;
                } else if (after < 0) {
                    after = i;
                }
            }
            if (before < 0) {
                return after < 0 ? samples.size() : after;
            }
            if (after < 0 || mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || timesUs.get(before) == timeUs) {
                return before;
            }
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC || timesUs.get(after) - timeUs < timeUs - timesUs.get(before)) {
                return after;
            }
            return before;
        }
    }

    /**
     * The file's H.264 and sound tracks in its order: {format, no PCM, Video} for video, {format, PCM}
     * for sound; rotation is the clip's (degrees).
     */
    static List<Object[]> read(File file, int rotation) throws IOException {
        List<Object[]> tracks = new ArrayList<>();
        SeekableByteChannel in = NIOUtils.readableChannel(file);
        try {
            MP4Demuxer demuxer = MP4Demuxer.createRawMP4Demuxer(in);
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                if (track.getType() == MP4TrackType.VIDEO && "avc1".equals(track.getFourcc())) {
                    tracks.add(video(track, rotation));
                } else if (track.getType() == MP4TrackType.SOUND) {
                    Object[] sound = sound(track, demuxer.getMovie().getTimescale());
                    if (sound != null) {
                        tracks.add(sound);
                    }
                }
            }
        } finally {
            in.close();
        }
        return tracks;
    }

    private static Object[] video(AbstractMP4DemuxerTrack track, int rotation) throws IOException {
        VideoSampleEntry entry = (VideoSampleEntry) track.getSampleEntries()[0];
        AvcCBox avcC = H264Utils.parseAVCC(entry);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, entry.getWidth(), entry.getHeight());
        format.setByteBuffer("csd-0", withStartCode(avcC.getSpsList().get(0)));
        format.setByteBuffer("csd-1", withStartCode(avcC.getPpsList().get(0)));
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration().multiplyS(1000000));
        if (rotation != 0) {
            format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        }
        Video video = new Video();
        int maxSize = 0;
        for (Packet packet; (packet = track.nextFrame()) != null; ) {
            // each NAL unit's length prefix becomes a start code
            ByteBuffer data = packet.getData();
            ByteArrayOutputStream sample = new ByteArrayOutputStream(data.remaining());
            while (data.remaining() > avcC.getNalLengthSize()) {
                int length = 0;
                for (int i = 0; i < avcC.getNalLengthSize(); i++) {
                    length = length << 8 | data.get() & 0xff;
                }
                sample.write(START, 0, START.length);
                byte[] nal = new byte[Math.min(length, data.remaining())];
                data.get(nal);
                sample.write(nal, 0, nal.length);
            }
            video.samples.add(sample.toByteArray());
            video.timesUs.add(packet.getPts() * 1000000L / packet.getTimescale());
            video.sync.add(packet.isKeyFrame());
            maxSize = Math.max(maxSize, sample.size());
        }
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        return new Object[] {format, new byte[0], video};
    }

    private static ByteBuffer withStartCode(ByteBuffer nal) {
        ByteBuffer out = ByteBuffer.allocate(START.length + nal.remaining());
        out.put(START).put(nal.duplicate());
        out.flip();
        return out;
    }

    /**
     * A PCM or AAC track as 16-bit little-endian PCM, the part its first edit plays (an AAC track's
     * priming and padding left out), or null for other sounds.
     */
    private static Object[] sound(AbstractMP4DemuxerTrack track, int movieTimescale) throws IOException {
        AudioSampleEntry entry = (AudioSampleEntry) track.getSampleEntries()[0];
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        AudioFormat format;
        if (track instanceof PCMMP4DemuxerTrack) {
            format = entry.getFormat();
            if (format.getSampleSizeInBits() != 16) {
                return null;
            }
            for (Packet packet; (packet = track.nextFrame()) != null; ) {
                append(pcm, packet.getData(), format.isBigEndian());
            }
        } else if ("mp4a".equals(track.getFourcc())) {
            AACDecoder decoder = new AACDecoder(AACUtils.getCodecPrivate(entry));
            format = null;
            for (Packet packet; (packet = track.nextFrame()) != null; ) {
                AudioBuffer frame = decoder.decodeFrame(packet.getData(), ByteBuffer.allocate(1 << 16));
                format = frame.getFormat();
                append(pcm, frame.getData(), format.isBigEndian());
            }
            if (format == null) {
                return null;
            }
        } else {
            return null;
        }
        byte[] bytes = pcm.toByteArray();
        int frameBytes = 2 * format.getChannels(), rate = format.getSampleRate();
        List<Edit> edits = track.getEdits();
        if (edits != null && !edits.isEmpty() && edits.get(0).getMediaTime() >= 0) {
            long from = edits.get(0).getMediaTime() * rate / track.getTimescale() * frameBytes;
            long to = from + edits.get(0).getDuration() * rate / movieTimescale * frameBytes;
            bytes = Arrays.copyOfRange(bytes, (int) Math.min(from, bytes.length), (int) Math.min(to, bytes.length));
        }
        MediaFormat raw = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, format.getChannels());
        raw.setLong(MediaFormat.KEY_DURATION, bytes.length / frameBytes * 1000000L / rate);
        return new Object[] {raw, bytes};
    }

    /** Appends 16-bit samples, turned little-endian. */
    private static void append(ByteArrayOutputStream pcm, ByteBuffer samples, boolean bigEndian) {
        ByteBuffer in = samples.duplicate().order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 2) {
            short s = in.getShort();
            pcm.write(s);
            pcm.write(s >> 8);
        }
    }
}
