/*
 * Drives the audio editor and video-to-audio screens on the host: each test opens a screen on a
 * generated file, drags the range bar with synthetic touches, opens the save dialog, picks a
 * format and starts, then reads the intent the screen started for a result. setUp makes every
 * player report a 10000 ms length, so fractions of the bar turn into milliseconds: 0.1 and 0.9
 * give about 1000 and 9000. Both touch and save idle the main looper after acting, because the
 * screens post work there before their views and dialogs settle. The short-range test swaps the
 * player's length after setUp and before building its screen.
 */
package org.ixvoro.mediautils.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mediastore.Wav;

import org.ixvoro.mediautils.video.jninative.TestClips;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio editor and video to audio screens: a range and a format become ShareActivity's job. */
@RunWith(RobolectricTestRunner.class)
public class AudioToolsScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Every file plays for 10 s, as the device's player would report for these. */
    @Before
    public void setUp() {
        // Set before any screen is built, so the screens find external storage mounted when they
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each source reports a duration of 10000 ms and no preparation delay; the millisecond
        // ranges asserted below follow from this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** A finger put on the range bar at the first fraction of its track, moved through the others and lifted. */
    private static void touch(View bar, float... fractions) {
        // One timestamp serves as both down time and event time for every event of the gesture.
        long t = SystemClock.uptimeMillis();
        // The loop runs one step more than there are fractions, with the index clamped to the last
        // one. With one fraction 0.1 this gives DOWN at 0.1 and then UP at 0.1; with 0.2 and 0.6
        // it gives DOWN at 0.2, MOVE to 0.6 and UP at 0.6.
        for (int i = 0; i <= fractions.length; i++) {
            float fraction = fractions[Math.min(i, fractions.length - 1)];
            // Maps the fraction onto the track between the paddings: a width of 1000 with paddings
            // of 20 on each side puts 0.1 at 20 + 0.1 * 960 = 116.
            float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == fractions.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The touch lands at the bar's vertical middle, with no meta keys held.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
        }
        // Lets any work the bar posted after the gesture run before the caller reads the range.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Opens the save dialog with button, picks the format, starts, and returns what reaches ShareActivity. */
    private static ShadowActivity.IntentForResult save(Activity activity, int button, int format, int start) {
        activity.findViewById(button).performClick();
        // The dialog is shown through the main looper, so getLatestDialog would miss it without
        // this idle.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(format).performClick();
        dialog.findViewById(start).performClick();
        // The longer idle gives the start button's posted work time to launch the next screen.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // This is null when nothing was started; the refusal test relies on that.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void theAudioEditorHandsItsRangeAsMp3ToTheShareScreen() throws Exception {
        String song = Wav.write(tmp.getRoot(), "song.wav", 10).getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioEditorActivity.class).putExtra("AudioPath", song);
        // visible() attaches the window so the bar is laid out with a real width; without it the
        // touch coordinates would all collapse to the left padding.
        Activity activity = Robolectric.buildActivity(AudioEditorActivity.class, intent).setup().visible().get();
        View bar = activity.findViewById(R.id.cut_seek_bar);
        // Two separate gestures at 10% and 90% of the track, which with the 10 s length give the
        // roughly 1000 and 9000 ms asserted below.
        touch(bar, 0.1f);
        touch(bar, 0.9f);

        // In this screen the play/pause button is the one that opens the save dialog.
        ShadowActivity.IntentForResult started = save(activity, R.id.playPauseButton, R.id.save_mp3_dialog_mp3rbtn, R.id.save_mp3_dialog_savebtn);
        assertEquals(260, started.requestCode);
        Intent share = started.intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertFalse(share.getBooleanExtra("isSaved", true));
        VideoConvertParam param = share.getParcelableExtra("param");
        // The editor asks for mode 2, while the video-to-audio screen asks for mode 1.
        assertEquals(2, param.procMode);
        assertEquals(song, param.inputFileName);
        assertTrue(param.outputFileName, param.outputFileName.endsWith(".mp3"));
        // in the folder that the share screen's toast names, the app's
        assertEquals(activity.getString(R.string.app_name), new File(param.outputFileName).getParentFile().getName());
        assertTrue(param.isSaveAsMp3);
        assertTrue(param.cuted);
        // The 100 ms margin absorbs the rounding from pixels to milliseconds.
        assertEquals(1000, param.startMiSec, 100);
        assertEquals(9000, param.endMiSec, 100);
    }

    @Test
    public void theAudioEditorRefusesARangeUnderTwoSeconds() throws Exception {
        // Replaces setUp's provider: with a 1500 ms file any selected part is under 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        String song = Wav.write(tmp.getRoot(), "short.wav", 1).getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioEditorActivity.class).putExtra("AudioPath", song);
        Activity activity = Robolectric.buildActivity(AudioEditorActivity.class, intent).setup().visible().get();

        // A null result means the screen started nothing once the range was refused.
        assertNull(save(activity, R.id.playPauseButton, R.id.save_mp3_dialog_wavrbtn, R.id.save_mp3_dialog_savebtn));
        assertEquals("The selected part must be at least 2 seconds long.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoToAudioHandsTheClipsRangeAsWavToTheShareScreen() throws Exception {
        File clip = TestClips.write(tmp.newFile("clip.mp4"), 10, false, 50, 60, 70, 80);
        // what the device's retriever reads from the clip's header
        String[][] header = {{"" + MediaMetadataRetriever.METADATA_KEY_DURATION, "10000"},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + TestClips.WIDTH},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + TestClips.HEIGHT},
                {"" + MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0"}};
        // Each key is stored as text, so it is parsed back into the retriever's int key before
        // registering.
        for (String[] entry : header) {
            ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), Integer.parseInt(entry[0]), entry[1]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoToAudioActivity.class)
                .putExtra("videoUri", clip.getPath());
        Activity activity = Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().visible().get();
        // The video screen needs an extra idle after setup before its bar is ready for touches.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View bar = activity.findViewById(R.id.cut_seek_bar);
        touch(bar, 0.1f);
        touch(bar, 0.9f);

        // Here add_layout opens the dialog, rb1 picks WAV and start begins the save.
        ShadowActivity.IntentForResult started = save(activity, R.id.add_layout, R.id.rb1, R.id.start);
        assertEquals(2005, started.requestCode);
        Intent share = started.intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        VideoConvertParam param = share.getParcelableExtra("param");
        assertEquals(1, param.procMode);
        assertEquals(clip.getPath(), param.inputFileName);
        assertTrue(param.outputFileName, param.outputFileName.endsWith(".wav"));
        // Choosing rb1 leaves the MP3 flag off, which matches the .wav ending checked above.
        assertFalse(param.isSaveAsMp3);
        assertTrue(param.cuted);
        assertEquals(1000, param.startMiSec, 100);
        assertEquals(9000, param.endMiSec, 100);
    }
}
