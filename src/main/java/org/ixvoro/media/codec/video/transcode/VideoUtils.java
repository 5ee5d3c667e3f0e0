package org.ixvoro.media.codec.video.transcode;

/**
 * The older video transcoder; ConvertService only keeps a field of this type, which it never sets
 * (VideoConverter does the work).
 */
public class VideoUtils {
}
