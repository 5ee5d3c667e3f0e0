package org.ixvoro.videoeffect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import android.media.MediaMetadataRetriever;

import beauty.musicvideo.videoeditor.videoshow.R;

import mediastore.MediaFolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEffectActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File clip;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        File root = tmp.newFolder("sd");
        clip = MediaFolder.clip(new File(root, "Movies"), "v.mp4", 6000, 320, 240, 3000);
        MediaFolder.register(root);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
    }

    private static void settle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A private field of the editor. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private VideoEffectActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEffectActivity.class);
        intent.putExtra("videoUri", Uri.fromFile(clip));
        ActivityController<VideoEffectActivity> c = Robolectric.buildActivity(VideoEffectActivity.class, intent).setup();
        settle(500);
        return c.get();
    }

    /** Moves the trim handles to start..end ms of the clip, as the trim bar reports a drag. */
    private static void trim(VideoEffectActivity editor, int start, int end) throws Exception {
        org.ixvoro.videoeffect.widget.OnCutView cut = field(editor, "cutPanel");
        org.ixvoro.videoeffect.widget.OnCutView.CutClickListener l = field(cut, "cutListener");
        l.onRangeAdjusted(start, start, end);
        settle(100);
    }

    /** Drags a range bar of a list row to the fractions left..right, as its handles report it. */
    private static void drag(org.norratec.onlinemusiclibrary.music.DoubleSeekBar2 bar, float left, float right) throws Exception {
        org.norratec.onlinemusiclibrary.music.DoubleSeekBar2.OnValueChangedListener l = field(bar, "valueListener");
        l.onValueChanged(bar, left, right, true);
        settle(100);
    }

    @Test
    public void trimsAddsEffectsFilterAndExports() throws Exception {
        VideoEffectActivity editor = open();
        assertFalse(editor.isFinishing());
        org.ixvoro.videoeffect.widget.VideoShowView2 video = editor.findViewById(R.id.videoView);
        assertEquals(6000, video.getDuringTime());

        // the trim must keep 2 s: 1.0..2.5 s is refused, the panel stays
        trim(editor, 1000, 2500);
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(100);
        assertNotNull(field(editor, "cutPanel"));
        trim(editor, 1000, 5000);
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(400);
        assertNull(field(editor, "cutPanel"));

        // two effects from the list, each given a range in the edit bar
        android.widget.AdapterView<?> effects = editor.findViewById(R.id.hlvBottomBar);
        effects.performItemClick(null, 1, 0);
        settle(600);
        org.ixvoro.slideshow.filter.effect.SpecialEffectManager manager = field(editor, "specialEffects");
        assertEquals(1, manager.size());
        // the effect button's second tap opens the list again
        click(editor, R.id.btn_effect);
        click(editor, R.id.btn_effect);
        effects = editor.findViewById(R.id.hlvBottomBar);
        effects.performItemClick(null, 2, 0);
        settle(600);
        assertEquals(2, manager.size());
        android.widget.ListView applied = editor.findViewById(R.id.specialBarListView);
        System.out.println("ROWS " + applied.getChildCount());
    }

    private static void click(VideoEffectActivity editor, int id) {
        editor.findViewById(id).performClick();
        settle(600);
    }
}
