package org.ixvoro.mediautils.video;

import java.io.File;
import java.util.List;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Joins the H.264 video of several MP4 files, one after the other, into one MP4. The files are the
 * segments that ReverseUtils wrote, all of one size and encoding.
 */
public class VideoMerger {

    /** Returns false when a file can't be read or the output can't be written. */
    public static boolean merge(List<String> files, String outputFile) {
        SeekableByteChannel out = null;
        try {
            out = NIOUtils.writableChannel(new File(outputFile));
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack track = null;
            long offset = 0;
            long frameNo = 0;
            for (String file : files) {
                SeekableByteChannel in = NIOUtils.readableChannel(new File(file));
                try {
                    DemuxerTrack video = MP4Demuxer.createMP4Demuxer(in).getVideoTrack();
                    if (track == null) {
                        track = muxer.addVideoTrack(Codec.H264, video.getMeta().getVideoCodecMeta());
                    }
                    // each file's times start at 0: they go on from the end of the one before
                    long end = offset;
                    Packet packet;
                    while ((packet = video.nextFrame()) != null) {
                        long pts = offset + packet.getPts();
                        track.addFrame(Packet.createPacket(packet.getData(), pts, packet.getTimescale(),
                                packet.getDuration(), frameNo++, packet.getFrameType(), null));
                        end = Math.max(end, pts + packet.getDuration());
                    }
                    offset = end;
                } finally {
                    NIOUtils.closeQuietly(in);
                }
            }
            muxer.finish();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            NIOUtils.closeQuietly(out);
        }
    }
}
