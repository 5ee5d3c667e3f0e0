package org.ixvoro.media.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.mediautils.audiodeal.PcmExtractor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The music of a recorded video. The host's AAC encoder is a pass-through here, and the host's
 * muxer writes the samples one after the other, so the output file holds the mixed PCM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmExtractor.class)
public class AudioTranscoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void musicPartStartsLateAndLoopsToTheVideoEnd() throws Exception {
        PcmExtractor.addDecoder();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // 2 s of music: 1000 in its first second, 3000 in its second
        short[] samples = new short[2 * 44100 * 2];
        Arrays.fill(samples, 0, samples.length / 2, (short) 1000);
        Arrays.fill(samples, samples.length / 2, samples.length, (short) 3000);
        File music = PcmExtractor.media("music.wav", samples, 44100, 2, null);
        File out = tmp.newFile("out.mp4");
        List<Float> progress = new ArrayList<>();
        boolean[] finished = new boolean[1];
        List<MediaFormat> formats = new ArrayList<>();

        // its part from 500 to 1500 ms, at 1 s of a 3 s video, repeated
        AudioTranscoder transcoder = new AudioTranscoder(music.getPath(), 500, 1500, 1000, 2000, true,
                tmp.newFolder("audio").getPath());
        transcoder.setListener(new AudioTranscoder.ProgressListener() {
            public void onCodecProcessChanged(float percentage) { progress.add(percentage); }
            public void onCodecFinish() { finished[0] = true; }
        });
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean written = transcoder.transcode(muxer, 3000, format -> {
            formats.add(format);
            int track = muxer.addTrack(format);
            muxer.start();
            return track;
        });
        muxer.stop();
        muxer.release();

        assertTrue(written);
        assertTrue(finished[0]);
        assertEquals(1, formats.size());
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, formats.get(0).getString(MediaFormat.KEY_MIME));
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3 * 44100 * 4, pcm.limit());
        assertEquals(0, at(pcm, 900));      // silence before 1 s
        assertEquals(1000, at(pcm, 1200));  // the part's first half
        assertEquals(3000, at(pcm, 1700));  // its second half
        assertEquals(1000, at(pcm, 2200));  // again from its start
        assertEquals(3000, at(pcm, 2800));
        assertEquals(1f, progress.get(progress.size() - 1), 0.01f);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(0, new File(tmp.getRoot(), "audio").list().length);
    }

    /** The left sample at ms. */
    private static int at(ByteBuffer pcm, int ms) {
        return pcm.getShort(ms * 44100 / 1000 * 4);
    }
}
