package org.ixvoro.mediautils.video.jninative;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.NotSupportedException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.UnsupportedFormatException;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.LanczosResampler;

/**
 * Reverses the video of a clip: decodes the frames of the range, then encodes them last first
 * (each keeping its own duration) as H.264 into an MP4 with no sound.
 * ReverseParam as the callers fill it: muteAudio marks that [startMiSec, endMiSec] is a range
 * (else the whole clip), keepOriginal that the output is scaled to frameRate x volume (width x
 * height as displayed); outputFileName is written.
 */
public class ReverseUtils {
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNSUPPORTED = 252;
    public static final int RESULT_ERROR = 253;
    public static final int RESULT_ABORTED = 254;
    /** Units per second of the written track's times. */
    private static final int TIMESCALE = 90000;
    /** Frames come in decoding order: reading goes on this long past the end for late ones. */
    private static final double REORDER_SECONDS = 0.2;

    private OnProcessListener listener;
    private volatile boolean stopped = false;

    public interface OnProcessListener {
        /** proc: 0..100 of the current run, decoding the first half, encoding the second. */
        void onReverseUtilsProcessing(int proc);
    }

    public ReverseUtils(OnProcessListener listener) {
        this.listener = listener;
    }

    /** Nothing to load: the work is done in Java. */
    public boolean initConfig(Context context) {
        return true;
    }

    /** Makes a running startProc return RESULT_ABORTED, and any later one at once. */
    public void stopProc(int mode) {
        stopped = true;
    }

    public void clearListener() {
        listener = null;
    }

    /** Blocks until the output is written: 0 ok, 252 unsupported input, 253 error, 254 aborted. */
    public int startProc(ReverseParam param) {
        List<PictureWithMetadata> frames = new ArrayList<PictureWithMetadata>();
        SeekableByteChannel in = null;
        try {
            in = NIOUtils.readableChannel(new File(param.inputFileName));
            FrameGrab grab = FrameGrab.createFrameGrab(in);
            double start = param.muteAudio ? param.startMiSec / 1000.0 : 0;
            double end = param.muteAudio ? param.endMiSec / 1000.0 : Double.MAX_VALUE;
            if (start > 0) {
                grab.seekToSecondPrecise(start);
            }
            PictureWithMetadata frame;
            while ((frame = grab.getNativeFrameWithMetadata()) != null) {
                if (stopped) {
                    return RESULT_ABORTED;
                }
                double time = frame.getTimestamp();
                if (time >= end + REORDER_SECONDS) {
                    break;
                }
                if (time >= start && time < end) {
                    // the grabber reuses its picture: keep a copy, turned upright and scaled
                    Picture picture = frame.getPicture().cloneCropped();
                    if (picture.getColor() != ColorSpace.YUV420 && picture.getColor() != ColorSpace.YUV420J) {
                        return RESULT_UNSUPPORTED;
                    }
                    // the encoder takes 4:2:0 under its full-range name only; it writes no range,
                    // so the samples go through as they are
                    picture = Picture.createPicture(picture.getWidth(), picture.getHeight(), picture.getData(),
                            ColorSpace.YUV420J);
                    picture = rotate(picture, frame.getOrientation());
                    if (param.keepOriginal) {
                        picture = scale(picture, param.frameRate, param.volume);
                    }
                    frames.add(new PictureWithMetadata(picture, time, frame.getDuration(), null));
                    if (param.muteAudio) {
                        progress((int) (50 * (time - start) / (end - start)));
                    }
                }
            }
        } catch (UnsupportedFormatException | NotSupportedException e) {
            return RESULT_UNSUPPORTED;
        } catch (Exception e) {
            e.printStackTrace();
            return RESULT_ERROR;
        } finally {
            NIOUtils.closeQuietly(in);
        }
        if (frames.isEmpty()) {
            return RESULT_ERROR;
        }
        Collections.sort(frames, new Comparator<PictureWithMetadata>() {
            @Override
            public int compare(PictureWithMetadata a, PictureWithMetadata b) {
                return Double.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
        progress(50);
        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableChannel(new File(param.outputFileName));
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            Picture first = frames.get(0).getPicture();
            MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(first.getSize(), ColorSpace.YUV420J));
            H264Encoder encoder = H264Encoder.createH264Encoder();
            long pts = 0;
            for (int n = 0; n < frames.size(); n++) {
                if (stopped) {
                    return RESULT_ABORTED;
                }
                PictureWithMetadata frame = frames.get(frames.size() - 1 - n);
                Picture picture = frame.getPicture();
                VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture,
                        ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
                long duration = Math.max(1, Math.round(frame.getDuration() * TIMESCALE));
                track.addFrame(Packet.createPacket(encoded.getData(), pts, TIMESCALE, duration, n,
                        encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                pts += duration;
                progress(50 + 50 * (n + 1) / frames.size());
            }
            muxer.finish();
        } catch (Exception e) {
            e.printStackTrace();
            return RESULT_ERROR;
        } finally {
            NIOUtils.closeQuietly(out);
        }
        return RESULT_OK;
    }

    private void progress(int proc) {
        OnProcessListener l = listener;
        if (l != null) {
            l.onReverseUtilsProcessing(proc);
        }
    }

    /** Turns a picture stored sideways upright, as a player would show it. */
    private static Picture rotate(Picture src, DemuxerTrackMeta.Orientation orientation) {
        if (orientation == null || orientation == DemuxerTrackMeta.Orientation.D_0) {
            return src;
        }
        boolean quarter = orientation != DemuxerTrackMeta.Orientation.D_180;
        int width = quarter ? src.getHeight() : src.getWidth();
        int height = quarter ? src.getWidth() : src.getHeight();
        Picture dst = Picture.create(width, height, src.getColor());
        for (int plane = 0; plane < src.getData().length; plane++) {
            byte[] from = src.getPlaneData(plane);
            byte[] to = dst.getPlaneData(plane);
            int sw = src.getPlaneWidth(plane), sh = src.getPlaneHeight(plane);
            int dw = dst.getPlaneWidth(plane), dh = dst.getPlaneHeight(plane);
            for (int y = 0; y < dh; y++) {
                for (int x = 0; x < dw; x++) {
                    int sx, sy;
                    if (orientation == DemuxerTrackMeta.Orientation.D_90) {
                        sx = y;
                        sy = sh - 1 - x;
                    } else if (orientation == DemuxerTrackMeta.Orientation.D_270) {
                        sx = sw - 1 - y;
                        sy = x;
                    } else {
                        sx = sw - 1 - x;
                        sy = sh - 1 - y;
                    }
                    to[y * dw + x] = from[Math.min(sy, sh - 1) * sw + Math.min(sx, sw - 1)];
                }
            }
        }
        return dst;
    }

    private static Picture scale(Picture src, int width, int height) {
        if (width <= 0 || height <= 0 || (src.getWidth() == width && src.getHeight() == height)) {
            return src;
        }
        Picture dst = Picture.create(width, height, src.getColor());
        new LanczosResampler(src.getSize(), new Size(width, height)).resample(src, dst);
        return dst;
    }
}
