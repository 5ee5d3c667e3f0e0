/*
 * Runs ShareActivity through a WAV cut while the test drives ConvertService by hand. The activity
 * starts the service and the test takes the start intent, lists the service as running through the
 * shadow ActivityManager, runs it and polls until the screen shows share_tip_ok. PcmExtractor and
 * MediaScanner serve as shadows, so the source song is built from a sample array and the output
 * gets a media content URI. The three tests cover a finished run with preview, share and ringtone,
 * a back press dismissed mid-run, and a service that never reports finishing.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import common.app.storage.AppStorage;
import mediastore.MediaFolder;
import mediastore.MediaScanner;

import org.ixvoro.mediautils.audiodeal.PcmExtractor;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.save.ConvertService;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcmExtractor.class, MediaScanner.class})
public class ShareActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppStorage.init(app);
        PcmExtractor.addDecoder();
    }

    // Polls up to 500 times, each round sleeping 20 ms and advancing the main looper 20 ms.
    // Background conversion threads get real time and their main-thread posts get delivered. The
    // wait lasts about 10 s at most, and the final assert fails if the condition never held.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The host lists the service as running from its start to its end, as getRunningServices does. */
    private void setRunning(boolean running) {
        // A single entry naming ConvertService; passing false replaces the list with an empty one.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ConvertService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The audio editor's param (procMode 2) cutting 0.5 s to 2.5 s of a 3 s song to WAV at out. */
    private VideoConvertParam cutParam(File out) throws Exception {
        // 3 s of 44100 Hz stereo samples: 3 × 44100 × 2 = 264600 shorts.
        short[] samples = new short[3 * 44100 * 2];
        // Both channels of frame k get k % 5000, a ramp that restarts every 5000 frames: i = 0 and
        // 1 give 0, i = 2 and 3 give 1, i = 10000 gives 5000 % 5000 = 0 again.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i / 2 % 5000);
        File in = PcmExtractor.media("song.wav", samples, 44100, 2, null);
        MediaFolder.register(tmp.newFolder("empty"));
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 2;
        param.inputFileName = in.getPath();
        param.outputFileName = out.getPath();
        // With cuted set, 500 to 2500 ms keeps 2 s of the 3 s input, the same 2000 ms the preview
        // check below registers for the output.
        param.cuted = true;
        param.startMiSec = 500;
        param.endMiSec = 2500;
        return param;
    }

    /**
     * The audio editor's param (procMode 2, a cut to WAV): the screen starts ConvertService, shows
     * its progress and, at the end, the result: the preview player, sharing and setting it as the
     * ringtone.
     */
    @Test
    public void cutAudioIsConvertedThenPlayedSharedAndSetAsRingtone() throws Exception {
        File out = new File(tmp.getRoot(), "cut.wav");
        VideoConvertParam param = cutParam(out);

        ActivityController<ShareActivity> controller =
                Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("param", param)).setup();
        ShareActivity share = controller.get();
        TextView progress = share.findViewById(R.id.tv_share_progress);
        // Lets the activity's start-up posts run so the overlay, the 0% text and the service start
        // are in place before they are checked.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, share.findViewById(R.id.converting_overlay).getVisibility());
        assertEquals(app.getString(R.string.audio_out_processing) + " : 0%", progress.getText().toString());
        // Robolectric only records started services; the test runs this intent itself below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConvertService.class.getName(), started.getComponent().getClassName());

        // The service is listed before it runs, so the activity's 2 s check, the one the last test
        // trips, finds it alive.
        setRunning(true);
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(ConvertService.class, started).create().startCommand(0, 1);
        // Either a progress tick or an already finished run satisfies this first wait, because a
        // short cut can finish before any tick is seen on the main looper.
        await(() -> ((ProgressBar) share.findViewById(R.id.share_progress_bar)).getProgress() > 0
                || progress.getText().toString().equals(app.getString(R.string.share_tip_ok)));
        await(() -> progress.getText().toString().equals(app.getString(R.string.share_tip_ok)));
        setRunning(false);
        // Longer than the 44-byte canonical WAV header, so sample data was written after it.
        assertTrue(out.length() > 44);
        assertEquals(View.INVISIBLE, share.findViewById(R.id.converting_overlay).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.tv_set_as_ringtone).getVisibility());
        assertTrue(!share.isFinishing());

        // play: the preview dialog with the cut's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(out.getPath())),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The media info registered above gives the player 2000 ms for the output path; clicking
        // the result opens the preview dialog, which shows that as 00:02.
        share.findViewById(R.id.rl_show_result_content).performClick();
        ShadowLooper.idleMainLooper();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("00:02", ((TextView) preview.findViewById(R.id.tv_time_show)).getText().toString());
        // The play button starts the activity's own mediaPlayer, checked through its field.
        preview.findViewById(R.id.rl_play_btn_bg).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(share.mediaPlayer.isPlaying());
        preview.dismiss();

        // share: the scanned file's content URI to any app
        share.findViewById(R.id.rl_share_to_other).performClick();
        // Sharing starts an ACTION_SEND activity carrying the scanned file's content URI as
        // EXTRA_STREAM; that URI is reused below for the ringtone checks.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://media/external/audio/media/1", uri.toString());

        // ringtone (the host grants WRITE_SETTINGS): the cut becomes the default ringtone
        share.findViewById(R.id.rl_btn_share_export).performClick();
        // The export button opens the ringtone-type dialog; picking the ringtone radio button and
        // confirming sets the default ringtone and flags the media row.
        Dialog ringtone = ShadowDialog.getLatestDialog();
        ringtone.findViewById(R.id.rb_ringtone_type_ringtone).performClick();
        ringtone.findViewById(R.id.tv_ringtone_comfirm).performClick();
        // Both the system setting and the row's IS_RINGTONE column are checked, so setting only
        // one of them fails the test.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(share, RingtoneManager.TYPE_RINGTONE));
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        // Pause, stop and destroy run the activity's teardown callbacks before the next test.
        controller.pause().stop().destroy();
    }

    /** Back during the conversion, then "cancel" in the confirm dialog: the run goes on and its file is kept. */
    @Test
    public void backDismissedDuringConversionKeepsTheFinishedFile() throws Exception {
        File out = new File(tmp.getRoot(), "cut.wav");
        VideoConvertParam param = cutParam(out);

        ActivityController<ShareActivity> controller =
                Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("param", param)).setup();
        ShareActivity share = controller.get();
        TextView progress = share.findViewById(R.id.tv_share_progress);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(app).getNextStartedService();

        // The home button during the run raises a confirm dialog; dismissing it leaves the run
        // going.
        share.findViewById(R.id.rl_share_home_btn).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();

        setRunning(true);
        Robolectric.buildService(ConvertService.class, started).create().startCommand(0, 1);
        await(() -> progress.getText().toString().equals(app.getString(R.string.share_tip_ok)));
        setRunning(false);
        // 2200 ms passes the 2 s check with the service no longer listed, yet the screen stays
        // open because the run already finished.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);
        assertFalse(share.isFinishing());

        // The file is checked after destroy, so tearing the screen down must not remove a finished
        // output.
        controller.pause().stop().destroy();
        assertTrue(out.length() > 44);
    }

    /** A service that ends without a FINISHED broadcast is caught by the 2 s check: error, isSaved false. */
    @Test
    public void serviceGoneWithoutFinishingEndsWithError() throws Exception {
        // No input file is set, and the service is never run or listed as running, so nothing
        // reports progress or finishing.
        VideoConvertParam param = new VideoConvertParam();
        param.procMode = 2;
        param.outputFileName = new File(tmp.getRoot(), "cut.wav").getPath();

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("param", param)).setup().get();
        // 2200 ms is just past the 2 s check.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS);

        assertTrue(share.isFinishing());
        // The check finishes the screen with result code 2007 and isSaved false; the default of
        // true in getBooleanExtra makes a missing extra fail the assert.
        assertEquals(2007, shadowOf(share).getResultCode());
        assertFalse(shadowOf(share).getResultIntent().getBooleanExtra("isSaved", true));
        assertEquals(app.getString(R.string.output_audio_error), ShadowToast.getTextOfLatestToast());
    }
}
