package camera.best.libfacestickercamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The record camera's music: the chosen range of a track played over and over, each run cut
 * where the clip's length ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopAudioPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MediaPlayer player(LoopAudioPlayer loop) throws Exception {
        Field field = LoopAudioPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(loop);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private LoopAudioPlayer prepared(long loopEnd) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File song = new File(folder.getRoot(), "song.mp3");
        song.createNewFile();
        // an eight-second track, as the player reads it
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(song)), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(song.getPath())), info);
        LoopAudioPlayer loop = new LoopAudioPlayer();
        // from 2 s to the track's end
        loop.prepare(context, song.getPath(), false, 2000, -1);
        loop.setLoopEnd(loopEnd);
        loop.loopPlayback();
        idle(0);
        return loop;
    }

    /** How long from now the main looper's next task is due. */
    private static long nextTaskMillis() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void theRangePlaysFromItsStartAndItsNextRunIsDueWhenItEnds() throws Exception {
        LoopAudioPlayer loop = prepared(-1);
        MediaPlayer player = player(loop);
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        // the range is 2 s to 8 s: the next run starts it again just before its end
        assertEquals(5990, nextTaskMillis());

        loop.stop();
        assertFalse(player.isPlaying());
        idle(8000);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aTrackKnownOnlyByItsContentAddressPlaysToo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a picked song whose file path could not be resolved
        String song = "content://media/external/audio/media/7";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(song)),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        LoopAudioPlayer loop = new LoopAudioPlayer();
        loop.prepare(context, song, false, 2000, -1);
        loop.loopPlayback();
        idle(0);
        MediaPlayer player = player(loop);
        assertTrue(player != null && player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());
        loop.release();
    }

    @Test
    public void aClipShorterThanTheRangeCutsTheRunAtTheClipsEnd() throws Exception {
        // a 1.5 s clip
        LoopAudioPlayer loop = prepared(1500);
        MediaPlayer player = player(loop);
        assertTrue(player.isPlaying());
        long next = nextTaskMillis();
        assertTrue("next run in " + next, next > 1400 && next <= 1490);
        loop.release();
    }
}
