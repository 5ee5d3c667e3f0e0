package org.ixvoro.slideshow.utils;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

/**
 * Writes an encoder's output format and the codec's supported types and colour formats to the log,
 * to tell which codec a save used when it fails on a device.
 */
public class MediaCodecLogger {

    private static final String TAG = "MediaCodecLogger";

    public static void log(MediaFormat format, String msg, MediaCodecInfo codecInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(msg).append(" format=").append(format);
        if (codecInfo != null) {
            sb.append(" codec=").append(codecInfo.getName()).append(" encoder=").append(codecInfo.isEncoder());
            for (String type : codecInfo.getSupportedTypes()) {
                sb.append(" type=").append(type);
                try {
                    MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                    for (int colorFormat : caps.colorFormats) {
                        sb.append(" color=").append(colorFormat);
                    }
                } catch (IllegalArgumentException e) {
                    sb.append(" (no capabilities)");
                }
            }
        }
        Log.i(TAG, sb.toString());
    }
}
