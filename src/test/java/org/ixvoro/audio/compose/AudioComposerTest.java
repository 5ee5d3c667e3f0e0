package org.ixvoro.audio.compose;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.ixvoro.audioutils.jninative.AudioComposeItem;
import org.ixvoro.audioutils.jninative.AudioConvertParam;
import org.ixvoro.mediautils.audiodeal.PcmExtractor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmExtractor.class)
public class AudioComposerTest {
    private String completed;

    @Test
    public void mixesTracksWithOffsetLoopAndVolume() throws Exception {
        PcmExtractor.addDecoder();
        // a voice of 2 s at level 4000, from 1 s on; music of 1 s at level 2000, whose first
        // half repeats at half volume from the start
        AudioComposeItem voice = item(PcmExtractor.media("voice.wav", level(2000, 4000), 44100, 2, null), 2000);
        voice.composeStartMs = 1000;
        AudioComposeItem music = item(PcmExtractor.media("music.wav", level(1000, 2000), 44100, 2, null), 1000);
        music.mCutEndMs = 500;
        music.isRepeat = true;
        music.audioVolume = 0.5f;
        AudioConvertParam param = new AudioConvertParam();
        param.audioList.addAll(Arrays.asList(voice, music));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mix.wav");
        param.outputFileName = out.getPath();

        AudioComposer composer = new AudioComposer(RuntimeEnvironment.getApplication(), param,
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "tmp").getPath());
        composer.setListener(new AudioComposer.ComposeListener() {
            public void onProgress(float progress) {}
            public void onComplete(String outputFileName) { completed = outputFileName; }
            public void onError() {}
        });
        composer.startCompose();

        assertEquals(out.getPath(), completed);
        ByteBuffer mix = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3 * 44100 * 4, mix.getInt(40)); // up to the voice's end
        assertEquals(1000, at(mix, 250));   // music only
        assertEquals(1000, at(mix, 750));   // music again: past its 0.5 s, the loop
        assertEquals(5000, at(mix, 1500));  // voice from 1 s on, over the music
        assertEquals(5000, at(mix, 2700)); // the music's loops reach near the end
    }

    private static AudioComposeItem item(File file, int durationMs) {
        AudioComposeItem item = new AudioComposeItem();
        item.fileName = file.getPath();
        item.mAudioDurationMs = durationMs;
        return item;
    }

    private static short[] level(int ms, int value) {
        short[] samples = new short[ms * 44100 / 1000 * 2];
        Arrays.fill(samples, (short) value);
        return samples;
    }

    /** The left sample of the mix at ms. */
    private static int at(ByteBuffer mix, int ms) {
        return mix.getShort(44 + ms * 44100 / 1000 * 4);
    }
}
