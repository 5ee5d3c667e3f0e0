package camera.best.libfacestickercamera.codec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.ixvoro.mediautils.audiodeal.PcmExtractor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The music of a recorded clip, as the preview muxes it: the chosen range of the track encoded
 * over and over until the clip's length, into the clip's file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmExtractor.class)
public class AudioEncoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void theRangeIsLoopedToTheClipsLength() throws Exception {
        PcmExtractor.addDecoder();
        // the host's AAC encoder passes the samples through
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("pass.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                        .build())
                .build());
        // 2 s of music: 1000 in its first second, 3000 in its second
        short[] samples = new short[2 * 44100 * 2];
        Arrays.fill(samples, 0, samples.length / 2, (short) 1000);
        Arrays.fill(samples, samples.length / 2, samples.length, (short) 3000);
        File music = PcmExtractor.media("music.wav", samples, 44100, 2, null);
        File clip = tmp.newFile("clip.mp4");

        MediaMuxerWrapper muxer = new MediaMuxerWrapper(clip.getPath());
        CountDownLatch written = new CountDownLatch(1);
        String[] result = new String[1];
        muxer.setListener(path -> {
            result[0] = path;
            written.countDown();
        });
        AudioEncoder audio = new AudioEncoder(muxer, muxer, EncoderConfig.MEDIA_PUSH, music.getPath(), false,
                RuntimeEnvironment.getApplication());
        // the part from 500 to 1500 ms
        audio.setTimeRange(500, 1500);
        muxer.startRecording();
        // a 3 s clip: the music waits for its length once the file has started
        while (!audio.completed) {
            audio.updateAudioEndTime(3000000L);
            Thread.sleep(50);
        }
        assertTrue(written.await(10, TimeUnit.SECONDS));
        assertEquals(clip.getPath(), result[0]);

        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(clip.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 3 s of stereo samples, to within a few decoder buffers
        int threeSeconds = 3 * 44100 * 4;
        assertTrue(pcm.limit() >= threeSeconds && pcm.limit() < threeSeconds + 44100 * 4 / 5);
        // the part's first half, its second, then again from its start
        assertEquals(1000, at(pcm, 250));
        assertEquals(3000, at(pcm, 800));
        assertEquals(1000, at(pcm, 1300));
        assertEquals(3000, at(pcm, 1800));
        assertEquals(1000, at(pcm, 2300));
        assertEquals(3000, at(pcm, 2850));
    }

    private static int at(ByteBuffer pcm, int ms) {
        return pcm.getShort(ms * 44100 / 1000 * 4);
    }
}
