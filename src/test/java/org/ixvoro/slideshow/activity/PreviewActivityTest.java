/*
 * Runs the preview screen under Robolectric with ClipExtractor as a shadow and a fixed 360x640 dp
 * xxhdpi screen. The music test registers a decoder and a pass-through AAC encoder, builds a 3 s
 * clip and 2 s of music, and feeds the screen the music library's result. It then clicks save and
 * polls the private saved flag by reflection until the muxed file has replaced the clip. The photo
 * tests write a bitmap, open the preview on it, and check the share intent or the back-key dialog.
 * Share is an empty activity used only as a target class name.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import camera.best.libfacestickercamera.ClipExtractor;
import camera.best.libfacestickercamera.activity.TemplateStickerPreviewActivity;
import camera.best.libfacestickercamera.util.BitmapFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The recorded clip's preview: new music chosen for it is muxed with the clip's video into a new
 * file, which replaces the clip, before it is saved; a photo's preview shares the saved picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipExtractor.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class PreviewActivityTest {

    public static class Share extends Activity {
    }

    private static Object field(PreviewActivity screen, String name) throws Exception {
        // The fields are declared on TemplateStickerPreviewActivity, so getDeclaredField is called
        // on that class; it does not search the class hierarchy.
        Field field = TemplateStickerPreviewActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private static String videoPath(PreviewActivity screen) throws Exception {
        return (String) field(screen, "videoPath");
    }

    @Test(timeout = 60000)
    public void newMusicIsMuxedWithTheClipBeforeItIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClipExtractor.addDecoder();
        // The encoder copies each input buffer straight to its output in 16384-byte buffers, so
        // the encoded audio is the same size as the PCM fed in, which the size bounds below rely
        // on.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("pass.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                        .build())
                .build());
        // a 3 s clip, and 2 s of music
        File clip = ClipExtractor.video("clip.mp4", 90, 100);
        // 2 s × 44100 Hz × 2 channels = 176400 samples, all set to one constant value.
        short[] samples = new short[2 * 44100 * 2];
        Arrays.fill(samples, (short) 1000);
        File music = ClipExtractor.music("music.wav", samples, 44100, 2);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(music)), info);
        // The same 2000 ms info is registered under both a file URI and a bare path, so the player
        // finds it whichever form it is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(music.getPath())), info);

        Intent intent = new Intent(context, PreviewActivity.class)
                .putExtra("videopath", clip.getPath())
                .putExtra("video_ratio", 16f / 9f)
                .putExtra("ShareVideoActivity", Share.class.getName());
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity screen = controller.get();
        // the prepared clip's length, which the music loops to (Robolectric's VideoView says 0)
        shadowOf((VideoView) screen.findViewById(camera.best.libfacestickercamera.R.id.vv_main_vedio)).setDuration(3000);

        // the music library's answer: its part from 500 to 1500 ms
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent()
                .putExtra("filePath", music.getPath())
                .putExtra("startTime", 500)
                .putExtra("endTime", 1500));
        screen.findViewById(camera.best.libfacestickercamera.R.id.ly_save).performClick();
        // One idle runs the work the save click posted, which starts the mux.
        shadowOf(Looper.getMainLooper()).idle();

        // the mux runs on a worker and hands the new file back to the screen, which then saves it
        while (!(Boolean) field(screen, "saved")) {
            // Each pass gives the worker real time and then runs what it posted to the main
            // thread; the 60 s test timeout ends a loop that never finishes.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File muxed = new File(videoPath(screen));
        assertNotEquals(clip.getPath(), muxed.getPath());
        assertTrue(muxed.getName().endsWith(".mp4"));
        assertFalse(clip.exists());
        // the clip's 90 frames and 3 s of music were written to it
        assertTrue(muxed.length() >= 90 * 100 + 3 * 44100 * 4);
        // 90 × 100 = 9000 bytes of video, plus 3 × 44100 × 4 = 529200 bytes for 3 s of 16-bit
        // stereo, because the 2 s of music loops to the 3000 ms clip. The upper bound allows 44100
        // × 4 / 5 = 35280 bytes (0.2 s of audio) of slack.
        assertTrue(muxed.length() < 90 * 100 + 3 * 44100 * 4 + 44100 * 4 / 5);
        // Runs the rest of the lifecycle so the screen is torn down before the next test.
        controller.pause().stop().destroy();
    }

    @Test(timeout = 60000)
    public void aSharedPhotoHandsTheSavedPicturesPathToTheShareScreen() throws Exception {
        BitmapFileUtils.writeBitmap("shot.png", Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("bitmapio", "shot.png")
                .putExtra("ShareActivity", Share.class.getName());
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        screen.findViewById(camera.best.libfacestickercamera.R.id.ly_share).performClick();
        // the picture is saved on a worker, then the share screen opens
        Intent share;
        // Polls until the share activity starts; the 60 s timeout ends a wait that never succeeds.
        while ((share = shadowOf(screen).getNextStartedActivity()) == null) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Share.class.getName(), share.getComponent().getClassName());
        // The uri extra carries a file path, which is opened here as a File.
        assertTrue(new File(share.getStringExtra("uri")).isFile());
    }

    @Test(timeout = 60000)
    public void theBackKeyOnAnUnsavedPhotoAsksBeforeLeaving() throws Exception {
        BitmapFileUtils.writeBitmap("shot.png", Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("bitmapio", "shot.png");
        PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Sending both down and up mirrors a real back press.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog is showing and the screen has not finished, so leaving waits for the user's
        // answer.
        assertFalse(screen.isFinishing());
    }
}
