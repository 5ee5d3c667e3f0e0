/*
 * Runs AudioDeal end to end on the host. Tracks come from the shadow extractor named in the
 * config, plus PcmExtractor's registrations, and setUp registers a pass-through raw PCM decoder.
 * One test sends a WAV tone through MP3 output and decodes it with JLayer to check length and
 * loudness. Another cuts a clip's sound into a WAV whose samples encode their own frame index, and
 * a third checks that a silent clip is refused. The helpers always call setContext and setListener
 * before prepare, and prepare before start.
 */
package org.ixvoro.mediautils.audiodeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import launcher.Launcher;
import org.ixvoro.mediautils.video.jninative.TestClips;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.FileExtractor.class)
public class AudioDealTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by the listener's callbacks; these are fields so the anonymous listener can write them.
     */
    private boolean finished, noSound;

    @Before
    public void setUp() {
        // Registered before each test so AudioDeal can find a decoder for the raw audio tracks.
        PcmExtractor.addDecoder();
    }

    @Test
    public void wavRangeBecomesMp3() throws Exception {
        // 3 s of a 440 Hz tone at amplitude 10000, 44.1 kHz stereo
        short[] tone = new short[3 * 44100 * 2];
        for (int i = 0; i < tone.length; i++) {
            // i / 2 is the frame index, so both channels of a frame get the same sample of the
            // tone.
            tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 44100.0));
        }
        File wav = PcmExtractor.media("song.wav", tone, 44100, 2, null);
        File mp3 = new File(tmp.getRoot(), "Music/song.mp3");

        // The cut runs from 1000 to 2500 ms, which is the 1.5 s length asserted after decoding.
        run(new AudioDeal(wav.getPath(), mp3.getPath(), AudioDeal.OutputFormat.OUT_PUT_MP3, true, 1000, 2500));

        List<Short> decoded = new ArrayList<>();
        Bitstream bitstream = new Bitstream(new FileInputStream(mp3));
        Decoder decoder = new Decoder();
        // Each frame is closed after it is decoded, so the next readFrame moves on; readFrame
        // returns null at the end of the stream.
        for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            for (int i = 0; i < out.getBufferLength(); i++) decoded.add(out.getBuffer()[i]);
        }
        assertEquals(44100, decoder.getOutputFrequency());
        assertEquals(2, decoder.getOutputChannels());
        // 1.5 s, give or take a host sample (23 ms) and the encoder's delay and padding
        assertEquals(1.5, decoded.size() / 2 / 44100.0, 0.06);
        double sum = 0;
        // Only the middle half is measured, which keeps the encoder's ramp-in and padding at the
        // edges out of the sum.
        int from = decoded.size() / 4, to = decoded.size() * 3 / 4;
        for (int i = from; i < to; i++) sum += decoded.get(i) * (double) decoded.get(i);
        // A sine of amplitude 10000 has an RMS of 10000 / √2, about 7071; the margin of 700 is
        // roughly 10% of that.
        assertEquals(10000 / Math.sqrt(2), Math.sqrt(sum / (to - from)), 700); // within 10%
        assertTrue(finished);
        // The intermediate WAV in the app's external Music folder must be gone once the job
        // finishes.
        assertFalse(new File(context.getExternalFilesDir("Music"), "tmp.wav").exists());
    }

    @Test
    public void videoSoundRangeBecomesWav() throws Exception {
        // a 2 s clip whose sound track (PCM, 22.05 kHz mono) holds n / 2 in its frame n
        short[] ramp = new short[2 * 22050];
        // Sample i of the mono track holds i / 2, so doubling a sample gives its frame index to
        // within one: frame 11025 holds 5512, and 5512 * 2 = 11024.
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (i / 2);
        File clip = TestClips.write(tmp.newFile("clip.mp4"), 10, false, ramp, 22050, 1, new int[20]);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        File wav = new File(tmp.getRoot(), "clip.wav");

        run(new AudioDeal(clip.getPath(), wav.getPath(), AudioDeal.OutputFormat.OUT_PUT_WAV, true, 500, 1500));

        ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(out.array(), 0, 4, "US-ASCII"));
        // In the 44-byte WAV header, offset 22 holds the channel count, 24 the sample rate and 40
        // the data size in bytes.
        assertEquals(1, out.getShort(22));
        assertEquals(22050, out.getInt(24));
        int frames = out.getInt(40) / 2;
        // The data has to fill the whole file after the header, with nothing trailing.
        assertEquals(out.capacity() - 44, frames * 2);
        // 0.5 s is frame 11025, 1.5 s frame 33075: the cut starts and ends on the host's samples
        // (1024 frames) at or before and after those
        int first = out.getShort(44) * 2, last = out.getShort(44 + 2 * (frames - 1)) * 2;
        assertTrue(first + " " + last, first > 11025 - 1024 && first <= 11025);
        assertTrue(first + " " + last, last >= 33075 && last < 33075 + 1024);
        assertTrue(finished);
    }

    @Test
    public void clipWithoutSoundReportsNoAudioTrack() throws Exception {
        File clip = TestClips.write(tmp.newFile("mute.mp4"), 10, false, 50, 60);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        AudioDeal deal = new AudioDeal(clip.getPath(), new File(tmp.getRoot(), "mute.wav").getPath(),
                AudioDeal.OutputFormat.OUT_PUT_WAV, true, 0, 1000);
        deal.setContext(context);
        deal.setListener(listener());

        // prepare returns false for a clip with no sound track, and the listener has already been
        // told before it returns.
        assertFalse(deal.prepare());
        assertTrue(noSound);
    }

    /**
     * The listener must be set before prepare, because prepare's failures are reported through it.
     */
    private void run(AudioDeal deal) {
        deal.setContext(context);
        deal.setListener(listener());
        assertTrue(deal.prepare());
        assertTrue(deal.start());
    }

    private AudioDeal.AudioDealListener listener() {
        return new AudioDeal.AudioDealListener() {
            public void onAudioDealNotSupportFormat() {}
            public void onAudioDealNoAudioTrack() { noSound = true; }
            public void onAudioDealProcess(float value) {}
            public void onAudioDealStop() {}
            public void onAudioDealFinsh() { finished = true; }
        };
    }
}
