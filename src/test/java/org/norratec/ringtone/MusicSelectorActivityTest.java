/*
 * Robolectric tests for the music picker: each one writes WAV files with Wav.write (the last
 * argument is the track length in seconds, as the 00:02 check shows), registers the media folder
 * and starts a Picker that records the path passed to onAudioSelected. Because the list fills
 * without blocking, every check waits with the shared waitFor helper. The first test types into
 * the search field and taps a result. The second checks that a track length does not depend on the
 * time zone.
 */
package org.norratec.ringtone;

import static com.weldelix.musiclibrary.ui.MusicLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.TimeZone;

import mediastore.MediaFolder;
import mediastore.Wav;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The picker as its subclasses make it: it keeps the path it is handed. */
    public static class Picker extends MusicSelectorActivity {
        /**
         * Stays null until a row is tapped.
         */
        String selected;

        @Override
        protected void onAudioSelected(String audioPath) {
            selected = audioPath;
        }
    }

    @Test
    public void findsTracksByATypedWordAndHandsOnTheOneTapped() throws Exception {
        // Music holds Sea Breeze and Rock Anthem, and Seaside holds Waves; the parent folder media
        // is registered so that all three tracks are found.
        File music = tmp.newFolder("media", "Music");
        File breeze = Wav.write(music, "Sea Breeze.wav", 1);
        Wav.write(music, "Rock Anthem.wav", 1);
        Wav.write(tmp.newFolder("media", "Seaside"), "Waves.wav", 1);
        MediaFolder.register(music.getParentFile());
        Picker picker = Robolectric.buildActivity(Picker.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.rv_music_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // the word is looked for in titles, artists and albums (here the folder)
        ((TextView) picker.findViewById(R.id.search_src_text)).setText("sea");
        // "sea" matches Sea Breeze by its title and Waves by its album, Seaside, but does not
        // match Rock Anthem, which leaves 2.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        ((TextView) picker.findViewById(R.id.search_src_text)).setText("breeze");
        // Only Sea Breeze contains "breeze", so the single row left is the one tapped, and its
        // file path must reach onAudioSelected.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals(breeze.getPath(), picker.selected);
    }

    /** A track's length reads the same in a time zone half an hour off the hour. */
    @Test
    public void aTrackLengthDoesNotDependOnTheTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+05:30, so a length formatted as a time of day in the default zone
        // would be off by 30 minutes in the mm field; a zone offset by whole hours would not show
        // in mm:ss.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            File music = tmp.newFolder("media", "Music");
            Wav.write(music, "Sea Breeze.wav", 2);
            MediaFolder.register(music.getParentFile());
            Picker picker = Robolectric.buildActivity(Picker.class).setup().get();
            RecyclerView list = picker.findViewById(R.id.rv_music_list);
            // The test waits for a laid-out child rather than the adapter count, because it reads
            // the row's view.
            waitFor(() -> list.getChildCount() == 1);
            assertEquals("00:02", ((TextView) list.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        } finally {
            // The default zone is global to the JVM, so it is put back in finally, even when an
            // assert fails.
            TimeZone.setDefault(zone);
        }
    }
}
