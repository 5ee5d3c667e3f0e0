package launcher;

import android.content.ContentValues;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import mediastore.MediaStoreProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's MediaPlayer: Robolectric's, playing a file for the length its header gives; given a Surface, it
 * shows each frame of a clip's H.264 track there at the frame's time while it plays (HostSurfaces.showFrame), and
 * the frame at the new position when it seeks while not playing (the last frame at or past the end, where
 * Robolectric's own completion event stands).
 */
@Implements(MediaPlayer.class)
public class ClipPlayer extends ShadowMediaPlayer {
    private volatile Surface surface;

    @Implementation
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Implementation
    protected void seekTo(long msec, int mode) {
        super.seekTo(msec, mode);
        if (EnumSet.of(State.PREPARED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(getState())) {
            Map.Entry<Integer, ?> shown = getMediaInfo().events.floorEntry((int) Math.min(msec, getMediaInfo().duration - 1));
            if (shown != null) {
                ((MediaEvent) shown.getValue()).run(null, this);
            }
        }
    }

    /** What the player plays from a file: its length, and for a clip an event at each frame's time that shows it. */
    static MediaInfo info(File file, int durationMs) {
        MediaInfo info = new MediaInfo(durationMs, 0);
        for (long timeUs : frameTimesUs(file)) {
            info.scheduleEventAtOffset((int) (timeUs / 1000), (player, shadow) -> {
                Surface shown = ((ClipPlayer) shadow).surface;
                if (shown != null) {
                    HostSurfaces.showFrame(shown, timeUs * 1000);
                }
            });
        }
        return info;
    }

    /** The times (us) of a clip's frames in showing order; none for other files or a clip jcodec can't read. */
    private static List<Long> frameTimesUs(File file) {
        List<Long> times = new ArrayList<>();
        ContentValues row = MediaStoreProvider.describe(file);
        if (row == null || row.getAsLong("duration") == null || row.getAsString("width") == null) {
            return times;
        }
        try {
            for (Object[] track : ClipTracks.read(file, 0)) {
                if (track.length > 2) {
                    times.addAll(((ClipTracks.Video) track[2]).timesUs);
                    break;
                }
            }
        } catch (IOException e) {
            return times;
        }
        Collections.sort(times);
        return times;
    }
}
