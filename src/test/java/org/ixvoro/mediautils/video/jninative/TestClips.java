package org.ixvoro.mediautils.video.jninative;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/** Small H.264 MP4 clips of grey frames, with or without a PCM sound track, written and read back with jcodec. */
public class TestClips {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    /**
     * One solid frame per level (brightness, a multiple of 10), each lasting 1/fps s. turned: the
     * left half is dark (40) and the track is one that players turn 90 degrees clockwise.
     */
    public static File write(File file, int fps, boolean turned, int... levels) throws IOException {
        return write(file, fps, turned, null, 0, 0, levels);
    }

    /** As write, with a sound track of 16-bit PCM samples at rate in channels (none when sound is null). */
    public static File write(File file, int fps, boolean turned, short[] sound, int rate, int channels, int... levels)
            throws IOException {
        SeekableByteChannel out = NIOUtils.writableChannel(file);
        try {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(WIDTH, HEIGHT), ColorSpace.YUV420J));
            H264Encoder encoder = H264Encoder.createH264Encoder();
            for (int i = 0; i < levels.length; i++) {
                Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
                // jcodec keeps samples less 128; chroma 0 is grey
                Arrays.fill(picture.getPlaneData(0), (byte) (levels[i] - 128));
                for (int y = 0; turned && y < HEIGHT; y++) {
                    Arrays.fill(picture.getPlaneData(0), y * WIDTH, y * WIDTH + WIDTH / 2, (byte) (40 - 128));
                }
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture,
                        ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
                track.addFrame(Packet.createPacket(frame.getData(), i, fps, 1, i,
                        frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
            if (sound != null) {
                ByteBuffer pcm = ByteBuffer.allocate(sound.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                pcm.asShortBuffer().put(sound);
                muxer.addPCMAudioTrack(new AudioFormat(rate, 16, channels, true, false)).addFrame(
                        Packet.createPacket(pcm, 0, rate, sound.length / channels, 0, Packet.FrameType.KEY, null));
            }
            MovieBox movie = muxer.finalizeHeader();
            if (turned) {
                int[] matrix = movie.getVideoTrack().getTrackHeader().getMatrix();
                matrix[0] = 0;
                matrix[1] = 65536;
                matrix[3] = -65536;
                matrix[4] = 0;
            }
            muxer.storeHeader(movie);
        } finally {
            NIOUtils.closeQuietly(out);
        }
        return file;
    }

    /** The frames as they play, cropped to their size. */
    public static List<Picture> frames(File file) throws Exception {
        List<Picture> frames = new ArrayList<Picture>();
        SeekableByteChannel in = NIOUtils.readableChannel(file);
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            for (Picture picture; (picture = grab.getNativeFrame()) != null; ) {
                frames.add(picture.cloneCropped());
            }
        } finally {
            NIOUtils.closeQuietly(in);
        }
        return frames;
    }

    /** The brightness of each frame as it plays, rounded to a multiple of 10. */
    public static List<Integer> levels(File file) throws Exception {
        List<Integer> levels = new ArrayList<Integer>();
        for (Picture picture : frames(file)) {
            levels.add(Math.round(mean(picture, 0, picture.getHeight()) / 10f) * 10);
        }
        return levels;
    }

    /** The mean brightness of rows [top, bottom) of a picture. */
    public static int mean(Picture picture, int top, int bottom) {
        long sum = 0;
        byte[] luma = picture.getPlaneData(0);
        for (int i = top * picture.getWidth(); i < bottom * picture.getWidth(); i++) {
            sum += luma[i] + 128;
        }
        return (int) (sum / ((bottom - top) * picture.getWidth()));
    }
}
