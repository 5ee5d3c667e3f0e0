package org.ixvoro.mediautils.audiodeal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a file of raw 16-bit little-endian PCM into a WAV file: a 44-byte RIFF header, then the
 * samples as they are.
 */
public class AudioEncoder {

    public interface EncodeProgressCallback {
        /** Share of the PCM copied so far, 0 to 1. */
        void onProgress(float progress);
    }

    private EncodeProgressCallback callback;
    private volatile boolean stopped = false;

    /** Each call gives a new writer, so a stop only ends the job of the one it is called on. */
    public static AudioEncoder getInstance() {
        return new AudioEncoder();
    }

    public void setProgressCallback(EncodeProgressCallback callback) {
        this.callback = callback;
    }

    /** Ends a pcmToWav in progress on another thread; that call then returns false. */
    public void stop() {
        stopped = true;
    }

    /**
     * bufSize is the copy buffer in bytes (AudioRecord's minimum buffer size at the callers). Returns
     * false when the PCM cannot be read, the WAV cannot be written, or stop() was called; the
     * partial WAV is then deleted.
     */
    public boolean pcmToWav(String pcmPath, String wavPath, int sampleRate, int bufSize, int channels) {
        File pcm = new File(pcmPath);
        long dataLength = pcm.length();
        boolean ok = false;
        try (InputStream in = new FileInputStream(pcm);
             OutputStream out = new FileOutputStream(wavPath)) {
            out.write(wavHeader(dataLength, sampleRate, channels));
            byte[] buffer = new byte[Math.max(bufSize, 4096)];
            long done = 0;
            int n;
            while (!stopped && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (callback != null) {
                    callback.onProgress(done * 1.0f / dataLength);
                }
            }
            ok = !stopped;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!ok) {
            new File(wavPath).delete();
        }
        return ok;
    }

    /** The canonical 44-byte header of a 16-bit PCM WAV holding dataLength bytes of samples. */
    public static byte[] wavHeader(long dataLength, int sampleRate, int channels) {
        int byteRate = sampleRate * channels * 2;
        byte[] h = new byte[44];
        putText(h, 0, "RIFF");
        putInt(h, 4, (int) (dataLength + 36));
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = (byte) channels;
        putInt(h, 24, sampleRate);
        putInt(h, 28, byteRate);
        h[32] = (byte) (channels * 2);
        h[34] = 16;
        putText(h, 36, "data");
        putInt(h, 40, (int) dataLength);
        return h;
    }

    private static void putText(byte[] h, int at, String text) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int value) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (value >> (8 * i));
        }
    }
}
