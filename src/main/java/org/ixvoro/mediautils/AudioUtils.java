package org.ixvoro.mediautils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.ixvoro.mediautils.audiodeal.AudioEncoder;

/**
 * WAV tools on 16-bit PCM WAV files: MP3 encoding (LAME, through jump3r) and mixing several WAVs
 * into one. Both run on the calling thread; stopProcess() from another thread ends them.
 */
public class AudioUtils {

    public interface AudioProgressListener {
        /** Called once when a job ends on its own, with its result. */
        void onFinish(boolean success);

        /** Share of the job done, 0 to 1. */
        void onProgress(float progress);

        /** Called when stopProcess() ended the job. */
        void onStop();
    }

    private AudioProgressListener listener;
    private volatile boolean stopped = false;

    public void setAudioProgressListener(AudioProgressListener listener) {
        this.listener = listener;
    }

    public void stopProcess() {
        stopped = true;
    }

    /** True for an uncompressed 16-bit PCM WAV with one or two channels. */
    public boolean supportedWavFormat(String wavPath) {
        WavInfo info = WavInfo.read(wavPath);
        return info != null && info.format == 1 && info.bits == 16
                && (info.channels == 1 || info.channels == 2);
    }

    /**
     * Encodes the samples of a 16-bit WAV, laid out as sampleRate and channels say, into a 128 kbit/s
     * MP3. Returns 0 on success, -1 on failure and -2 when stopped; no MP3 is left behind unless it
     * succeeded.
     */
    public int waveToMp3Sync(String wavPath, String mp3Path, int sampleRate, int channels) {
        WavInfo info = WavInfo.read(wavPath);
        if (info == null) {
            return finish(-1, mp3Path);
        }
        Lame lame = newLame();
        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = sampleRate;
        flags.brate = 128;
        flags.quality = 5;
        flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.bWriteVbrTag = false;
        flags.write_id3tag_automatic = false;
        if (lame.lame_init_params(flags) < 0) {
            return finish(-1, mp3Path);
        }
        int frames = 1152 * 4;
        byte[] pcm = new byte[frames * channels * 2];
        int[] left = new int[frames];
        int[] right = new int[frames];
        byte[] mp3 = new byte[frames * 5 / 4 + 7200];
        int result = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(wavPath));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3Path))) {
            skipFully(in, info.dataOffset);
            long done = 0;
            while (done < info.dataLength) {
                if (stopped) {
                    result = -2;
                    break;
                }
                int n = readFully(in, pcm, (int) Math.min(pcm.length, info.dataLength - done));
                if (n <= 0) break;
                done += n;
                int count = n / (2 * channels);
                for (int i = 0; i < count; i++) {
                    // LAME's int input holds a 16-bit sample in the top half.
                    left[i] = sample(pcm, i * channels) << 16;
                    right[i] = channels == 2 ? sample(pcm, i * 2 + 1) << 16 : left[i];
                }
                int size = lame.lame_encode_buffer_int(flags, left, right, count, mp3, 0, mp3.length);
                if (size < 0) {
                    result = -1;
                    break;
                }
                out.write(mp3, 0, size);
                progress(done * 1.0f / info.dataLength);
            }
            if (result == 0) {
                out.write(mp3, 0, Math.max(0, lame.lame_encode_flush(flags, mp3, 0, mp3.length)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        } finally {
            lame.lame_close(flags);
        }
        return finish(result, mp3Path);
    }

    /**
     * Mixes WAVs into one 16-bit WAV of durationMs at sampleRate and channels. Each entry of audioList
     * holds "wavFileName", "composeStartMs" (where the file starts on the output's time line) and
     * "audioVolume" (its gain, 1 = as recorded). Samples are resampled linearly, mono is spread to
     * both channels and stereo averaged to mono, then scaled, summed and clipped; where no file
     * plays the output is silent. Returns 0 on success, -1 on failure and -2 when stopped.
     */
    public int composeAudioSync(HashMap[] audioList, String outputPath, int sampleRate, int channels, int durationMs) {
        int count = audioList == null ? 0 : audioList.length;
        WavInfo[] infos = new WavInfo[count];
        RandomAccessFile[] files = new RandomAccessFile[count];
        float[] volumes = new float[count];
        long[] startFrames = new long[count];
        long totalFrames = (long) durationMs * sampleRate / 1000;
        int result = 0;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            for (int i = 0; i < count; i++) {
                String path = (String) audioList[i].get("wavFileName");
                infos[i] = WavInfo.read(path);
                if (infos[i] == null || infos[i].bits != 16) {
                    throw new IOException("not a 16-bit wav: " + path);
                }
                files[i] = new RandomAccessFile(path, "r");
                volumes[i] = ((Number) audioList[i].get("audioVolume")).floatValue();
                startFrames[i] = ((Number) audioList[i].get("composeStartMs")).longValue() * sampleRate / 1000;
            }
            out.write(AudioEncoder.wavHeader(totalFrames * channels * 2, sampleRate, channels));
            int block = 4096;
            float[] mix = new float[block * channels];
            byte[] bytes = new byte[block * channels * 2];
            for (long first = 0; first < totalFrames; first += block) {
                if (stopped) {
                    result = -2;
                    break;
                }
                int frames = (int) Math.min(block, totalFrames - first);
                Arrays.fill(mix, 0);
                for (int i = 0; i < count; i++) {
                    addInput(files[i], infos[i], volumes[i], first - startFrames[i], frames, sampleRate, channels, mix);
                }
                for (int k = 0; k < frames * channels; k++) {
                    int v = Math.round(mix[k]);
                    v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                    bytes[2 * k] = (byte) v;
                    bytes[2 * k + 1] = (byte) (v >> 8);
                }
                out.write(bytes, 0, frames * channels * 2);
                progress((first + frames) * 1.0f / totalFrames);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        } finally {
            for (RandomAccessFile f : files) {
                try {
                    if (f != null) f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return finish(result, outputPath);
    }

    /**
     * Adds one input to frames output frames of mix, the first of which lies at offset output frames
     * after the input's start (negative: before it).
     */
    private static void addInput(RandomAccessFile file, WavInfo info, float volume, long offset, int frames,
                                 int sampleRate, int channels, float[] mix) throws IOException {
        double step = info.sampleRate * 1.0 / sampleRate;
        long inFrames = info.dataLength / info.blockAlign;
        int from = (int) Math.max(0, -offset);
        if (from >= frames) return;
        double firstPos = (offset + from) * step;
        long firstFrame = (long) Math.floor(firstPos);
        if (firstFrame >= inFrames) return;
        // The input frames this block reads, one more for the interpolation.
        int need = (int) Math.min(inFrames - firstFrame, (long) Math.ceil((frames - from) * step) + 2);
        byte[] src = new byte[need * info.blockAlign];
        file.seek(info.dataOffset + firstFrame * info.blockAlign);
        file.readFully(src);
        for (int o = from; o < frames; o++) {
            double pos = (offset + o) * step - firstFrame;
            int p = (int) pos;
            if (p >= need) break;
            float frac = (float) (pos - p);
            for (int c = 0; c < channels; c++) {
                float a = channelValue(src, p, info.channels, channels, c);
                float b = p + 1 < need ? channelValue(src, p + 1, info.channels, channels, c) : a;
                mix[o * channels + c] += (a + (b - a) * frac) * volume;
            }
        }
    }

    /** The input's value for output channel c at input frame f. */
    private static float channelValue(byte[] src, int f, int inChannels, int outChannels, int c) {
        if (outChannels == 1 && inChannels > 1) {
            float sum = 0;
            for (int k = 0; k < inChannels; k++) sum += sample(src, f * inChannels + k);
            return sum / inChannels;
        }
        return sample(src, f * inChannels + c % inChannels);
    }

    private static int sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xFF) | (pcm[2 * index + 1] << 8));
    }

    private void progress(float value) {
        if (listener != null) listener.onProgress(value);
    }

    /** Reports the end of a job and deletes its output unless it succeeded. */
    private int finish(int result, String outputPath) {
        if (result != 0) {
            new File(outputPath).delete();
        }
        if (listener != null) {
            if (result == -2) listener.onStop();
            else listener.onFinish(result == 0);
        }
        return result;
    }

    /** LAME's modules, wired to each other as jump3r's own encoder front end does. */
    private static Lame newLame() {
        Lame lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);
        return lame;
    }

    private static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(buffer, done, length - done);
            if (n < 0) break;
            done += n;
        }
        return done;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) throw new IOException("wav ends early");
            count -= n;
        }
    }

    /** The fmt and data chunks of a RIFF WAVE file. */
    private static class WavInfo {
        int format, channels, sampleRate, bits, blockAlign;
        long dataOffset, dataLength;

        /** null when the file cannot be read or is no WAV with a fmt and a data chunk. */
        static WavInfo read(String path) {
            if (path == null) return null;
            try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
                byte[] head = new byte[12];
                f.readFully(head);
                if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                    return null;
                }
                WavInfo info = new WavInfo();
                byte[] chunk = new byte[8];
                while (f.getFilePointer() + 8 <= f.length()) {
                    f.readFully(chunk);
                    String id = new String(chunk, 0, 4, "US-ASCII");
                    long size = (chunk[4] & 0xFFL) | (chunk[5] & 0xFFL) << 8 | (chunk[6] & 0xFFL) << 16 | (chunk[7] & 0xFFL) << 24;
                    if ("fmt ".equals(id)) {
                        byte[] fmt = new byte[16];
                        f.readFully(fmt);
                        info.format = (fmt[0] & 0xFF) | (fmt[1] & 0xFF) << 8;
                        info.channels = (fmt[2] & 0xFF) | (fmt[3] & 0xFF) << 8;
                        info.sampleRate = (fmt[4] & 0xFF) | (fmt[5] & 0xFF) << 8 | (fmt[6] & 0xFF) << 16 | (fmt[7] & 0xFF) << 24;
                        info.blockAlign = (fmt[12] & 0xFF) | (fmt[13] & 0xFF) << 8;
                        info.bits = (fmt[14] & 0xFF) | (fmt[15] & 0xFF) << 8;
                        f.seek(f.getFilePointer() - 16 + size + (size & 1));
                    } else if ("data".equals(id)) {
                        info.dataOffset = f.getFilePointer();
                        info.dataLength = Math.min(size, f.length() - info.dataOffset);
                        return info.channels > 0 && info.blockAlign > 0 ? info : null;
                    } else {
                        f.seek(f.getFilePointer() + size + (size & 1));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
