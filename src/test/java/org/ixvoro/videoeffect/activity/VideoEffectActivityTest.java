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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.List;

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
        // the device's shared storage is mounted (the export writes to Movies/)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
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

    /**
     * Trim (the 2 s rule first), two effects, a text and a sticker, each with a range, a filter and
     * a PIP frame from the store; the export hands the share screen a param holding them all.
     */
    @Test
    public void editsAndExports() throws Exception {
        VideoEffectActivity editor = open();
        assertFalse(editor.isFinishing());
        // the Processing dialog of the start is closed once the clip has loaded
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("process"));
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
        // each tile shows its icon and its label
        View tile = effects.getChildAt(1);
        assertTrue(tile.findViewById(R.id.label).isShown());
        assertEquals("Flare", ((android.widget.TextView) tile.findViewById(R.id.label)).getText().toString());
        assertTrue(tile.findViewById(R.id.thumb_image).isShown());
        assertNotNull(((android.widget.ImageView) tile.findViewById(R.id.thumb_image)).getDrawable());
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
        assertEquals(2, applied.getChildCount());
        // the first effect over 10..40% of the trimmed clip, the second over 50..90%
        drag(applied.getChildAt(0).findViewById(R.id.effect_double_seek), 0.1f, 0.4f);
        drag(applied.getChildAt(1).findViewById(R.id.effect_double_seek), 0.5f, 0.9f);
        assertEquals(0.4f, manager.getEffect(0).getRatio(), 1e-6);
        // the preview shows the dragged effect's start: 50% into the 1..5 s cut
        assertEquals(3000, video.getCurPlayMs());
        // the preview draws the first at 2 s (25% of the cut), the second at 4.2 s (80%)
        video.pause();
        video.seekTo(2000);
        assertTrue(preview(video).contains(manager.getEffect(0).getFilter()));
        assertFalse(preview(video).contains(manager.getEffect(1).getFilter()));
        video.seekTo(4200);
        assertFalse(preview(video).contains(manager.getEffect(0).getFilter()));
        assertTrue(preview(video).contains(manager.getEffect(1).getFilter()));

        // a text, typed in the text editor, over 20..60%
        click(editor, R.id.btn_text);
        ((android.widget.EditText) editor.findViewById(R.id.insta_text_edit)).setText("Hello");
        click(editor, R.id.insta_text_done);
        org.ixvoro.slideshow.sticker.StickerCollection items = field(editor, "stickerCollection");
        assertEquals(1, items.sizeByType(2));
        drag(firstRangeBar(editor), 0.2f, 0.6f);
        assertEquals(0.6f, items.getByType(0, 2).endRatio, 1e-6);

        // a sticker from the sticker panel's first page, over 0..50%
        click(editor, R.id.btn_sticker);
        clickFirst(field(editor, "stickerPanel"), R.id.stk_image);
        settle(600);
        assertEquals(1, items.sizeByType(1));
        drag(firstRangeBar(editor), 0f, 0.5f);
        assertEquals(0.5f, items.getByType(0, 1).endRatio, 1e-6);

        // a filter from the filter bar
        click(editor, R.id.txt_filter);
        android.widget.AdapterView<?> filters = ((View) field(editor, "filterBar")).findViewById(R.id.hlvBottomBar);
        filters.performItemClick(null, 3, 0);
        settle(300);
        Object filterType = ((org.ixvoro.instafilter.resource.InstaFilter) filters.getAdapter().getItem(3)).getFilterType();
        // the preview draws the frame through it first (C3: curves, then a colour balance)
        assertTrue(preview(video).get(0) instanceof jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter);

        // a PIP frame: the strip's store icon opens the store, which returns a downloaded frame
        click(editor, R.id.btn_pip);
        click(editor, R.id.item_store);
        org.robolectric.shadows.ShadowActivity.IntentForResult store = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(org.ixvoro.videoeffect.remotetask.PIPRemoteTaskActivity.class.getName(), store.intent.getComponent().getClassName());
        org.ixvoro.videoeffect.pip.PIPRes frame = new org.ixvoro.videoeffect.pip.PIPRes();
        File overlay = MediaFolder.image(tmp.newFolder("Heart"), "overlay.png", 40, 80, 0);
        MediaFolder.image(overlay.getParentFile(), "mask.png", 40, 80, 0);
        frame.setName("Heart");
        frame.setLocalDir(overlay.getParent());
        frame.setOverlayPath("overlay.png");
        frame.setMaskPath("mask.png");
        frame.setNormalizedRect(new android.graphics.RectF(0.25f, 0.25f, 0.75f, 0.75f));
        shadowOf(editor).receiveResult(store.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("pip", frame));
        settle(300);
        // the preview lays the 4:3 clip into the frame's square rect, cropped at its sides
        video.pause();
        video.seekTo(2000);
        assertMask(preview(video), new float[]{1.5f, 2f}, new float[]{0.25f - (4f / 3 / 2 - 0.5f) / 2, 0.25f});

        // export at 720: the share screen gets the whole edit
        click(editor, R.id.btn_save_quality);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_preview_speed_mode_1).performClick();
        settle(2000);
        Intent share = shadowOf(editor).getNextStartedActivity();
        while (share != null && share.getComponent().getClassName().endsWith("PIPRemoteTaskActivity")) {
            share = shadowOf(editor).getNextStartedActivity();
        }
        assertEquals(org.ixvoro.slideshow.activity.ShareActivity.class.getName(), share.getComponent().getClassName());
        org.ixvoro.slideshow.save.VideoConvertParam param = share.getExtras().getParcelable("param");
        assertEquals(3, param.procMode);
        assertEquals(clip.getPath(), param.inputFileName);
        assertEquals(1000, param.startMiSec);
        assertEquals(5000, param.endMiSec);
        assertEquals(2, param.specialEffectLists.size());
        assertEquals(0.1f, param.specialEffectLists.get(0).getIntensity(), 1e-6);
        assertEquals(0.9f, param.specialEffectLists.get(1).getRatio(), 1e-6);
        assertEquals(filterType, param.mInputResAar.get(0).filter.getFilterType());
        assertEquals(overlay.getPath(), param.mInputResAar.get(0).pipRes.getOverlayPath());
        assertEquals(2, param.imags.size());
        // the text over 20..60% and the sticker over 0..50% of the 4 s cut, each drawn into a file
        assertNotNull(param.imags.get(0).textDrawSaver);
        assertEquals(800f, param.imags.get(0).i_startMSec, 1e-3);
        assertEquals(2400f, param.imags.get(0).i_endMSec, 1e-3);
        assertNull(param.imags.get(1).textDrawSaver);
        assertEquals(2000f, param.imags.get(1).i_endMSec, 1e-3);
        assertTrue(new File(param.imags.get(1).imageFileName).isFile());

        // the export draws each frame by the preview's chain: the effects by time, the PIP frame
        org.ixvoro.videoeffect.pip.blend.FrameChain export = field(new org.ixvoro.media.transcode.VideoConverter(editor, param), "chain");
        List<?> quarter = drawOrder(export.filterAt(0.25f));
        assertTrue(quarter.contains(param.specialEffectLists.get(0).getFilter()));
        assertFalse(quarter.contains(param.specialEffectLists.get(1).getFilter()));
        assertTrue(drawOrder(export.filterAt(0.8f)).contains(param.specialEffectLists.get(1).getFilter()));
        assertMask(quarter, new float[]{1.5f, 2f}, new float[]{0.25f - (4f / 3 / 2 - 0.5f) / 2, 0.25f});
        // and the picked filter on the frame
        assertTrue(quarter.get(1) instanceof jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter);
    }

    /** The filters a chain draws, in order. */
    private static List<?> drawOrder(Object filter) throws Exception {
        return ((jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup) field(filter, "chain")).getMergedFilters();
    }

    /** The filters the preview draws its frame through now. */
    private static List<?> preview(org.ixvoro.videoeffect.widget.VideoShowView2 video) throws Exception {
        return drawOrder(field(field(video, "player"), "chainFilter"));
    }

    /** The PIP blend's mask lays the clip into the frame's rect by this scale and offset. */
    private static void assertMask(List<?> chain, float[] scale, float[] translate) throws Exception {
        for (Object filter : chain) {
            if (filter instanceof org.ixvoro.videoeffect.pip.blend.MaskBlendFilter) {
                org.junit.Assert.assertArrayEquals(scale, field(filter, "scale"), 1e-5f);
                org.junit.Assert.assertArrayEquals(translate, field(filter, "translate"), 1e-5f);
                return;
            }
        }
        org.junit.Assert.fail("no PIP blend in " + chain);
    }

    /** The exit dialog's save keeps the edit as a draft; the draft opens with the same overlays. */
    @Test
    public void savesDraftOnExitAndRestoresIt() throws Exception {
        VideoEffectActivity editor = open();
        trim(editor, 0, 4000);
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(400);
        ((android.widget.AdapterView<?>) editor.findViewById(R.id.hlvBottomBar)).performItemClick(null, 1, 0);
        settle(600);
        click(editor, R.id.btn_text);
        ((android.widget.EditText) editor.findViewById(R.id.insta_text_edit)).setText("Hello");
        click(editor, R.id.insta_text_done);
        click(editor, R.id.btn_sticker);
        clickFirst(field(editor, "stickerPanel"), R.id.stk_image);

        // the first back closes the sticker panel, the second asks whether to keep the edit
        for (int i = 0; i < 2; i++) {
            editor.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            settle(300);
        }
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof org.ixvoro.slideshow.utils.ActionDialog);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_save).performClick();
        settle(2000);
        assertTrue(editor.isFinishing());

        File drafts = new File(common.app.storage.AppStorage.getRootDir(), editor.getPackageName() + "/draft");
        String[] names = drafts.list();
        assertEquals(1, names.length);
        org.ixvoro.slideshow.activity.MineAndDraftActivity.DraftEntity entity =
                org.ixvoro.slideshow.activity.MineAndDraftActivity.DraftEntity.CREATOR.createFromParcel(
                        org.ixvoro.slideshow.utils.DraftStorage.readDraft(editor, names[0]));
        org.ixvoro.slideshow.save.VideoConvertParam draft = field(entity, "param");
        assertEquals(4000, draft.endMiSec);
        assertEquals(1, draft.specialEffectLists.size());
        assertEquals(2, draft.imags.size());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEffectActivity.class);
        intent.putExtra("draft", draft);
        VideoEffectActivity restored = Robolectric.buildActivity(VideoEffectActivity.class, intent).setup().get();
        settle(1000);
        assertFalse(restored.isFinishing());
        org.ixvoro.slideshow.sticker.StickerCollection items = field(restored, "stickerCollection");
        assertEquals(1, items.sizeByType(2));
        assertEquals(1, items.sizeByType(1));
        assertEquals(1, ((org.ixvoro.slideshow.filter.effect.SpecialEffectManager) field(restored, "specialEffects")).size());
        assertEquals(2, ((org.ixvoro.videoeffect.widget.VideoShowView2) restored.findViewById(R.id.videoView)).getStickerCount());
    }

    /** 30 effects at most: the edit bar's add button then only shows a toast. */
    @Test
    public void limitsEffectsToThirty() throws Exception {
        VideoEffectActivity editor = open();
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(400);
        for (int i = 0; i < 30; i++) {
            click(editor, R.id.btn_effect);
            click(editor, R.id.btn_effect);
            ((android.widget.AdapterView<?>) ((View) field(editor, "effectView")).findViewById(R.id.hlvBottomBar)).performItemClick(null, 1, 0);
            settle(600);
        }
        assertEquals(30, ((org.ixvoro.slideshow.filter.effect.SpecialEffectManager) field(editor, "specialEffects")).size());
        editor.findViewById(R.id.addEffectButton).performClick();
        settle(300);
        assertEquals(String.format(editor.getString(R.string.slideshow_st_max_special_effect_reached), 30),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** 20 GIFs at most: the GIF button then shows a toast instead of opening the GIF library. */
    @Test
    public void limitsGifsToTwenty() throws Exception {
        File gif = new File(tmp.getRoot(), "a.gif");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
        VideoEffectActivity editor = open();
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(400);
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(editor);
        for (int i = 0; i < 20; i++) {
            click(editor, R.id.btn_gif);
            org.robolectric.shadows.ShadowActivity.IntentForResult library = shadow.getNextStartedActivityForResult();
            assertEquals(3, library.requestCode);
            // the GIFs in use are passed on, once each
            assertEquals(i == 0 ? 0 : 1, library.intent.getStringArrayExtra("used").length);
            shadow.receiveResult(library.intent, android.app.Activity.RESULT_OK,
                    new Intent().putExtra("fileType", 1).putExtra("filePath", gif.getPath()));
            settle(300);
        }
        org.ixvoro.slideshow.sticker.StickerCollection items = field(editor, "stickerCollection");
        assertEquals(20, items.sizeByType(3));
        click(editor, R.id.btn_gif);
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(editor.getString(R.string.str_gif_limit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** 50 overlays at most: a 51st sticker picked in the panel is refused with a toast. */
    @Test
    public void limitsItemsToFifty() throws Exception {
        VideoEffectActivity editor = open();
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(400);
        org.ixvoro.videoeffect.widget.VideoShowView2 video = editor.findViewById(R.id.videoView);
        for (int i = 0; i < 50; i++) {
            click(editor, R.id.btn_sticker);
            clickFirst(field(editor, "stickerPanel"), R.id.stk_image);
        }
        assertEquals(50, video.getStickerCount());
        click(editor, R.id.btn_sticker);
        clickFirst(field(editor, "stickerPanel"), R.id.stk_image);
        assertEquals(50, video.getStickerCount());
        assertEquals(editor.getString(R.string.str_sticker_limit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The PIP strip lists the bundled frame, unpacked from the assets; a tap puts it on the preview. */
    @Test
    public void appliesTheBundledFrameFromTheStrip() throws Exception {
        VideoEffectActivity editor = open();
        editor.findViewById(R.id.iv_confirm).performClick();
        settle(400);
        click(editor, R.id.btn_pip);
        long end = System.currentTimeMillis() + 10_000;
        androidx.recyclerview.widget.RecyclerView strip = editor.findViewById(R.id.recycler_pip);
        while (strip.getChildCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            settle(20);
        }
        View cell = strip.getChildAt(0);
        assertEquals("Square", ((android.widget.TextView) cell.findViewById(R.id.item_name)).getText().toString());
        tap(strip, cell);
        org.ixvoro.videoeffect.widget.VideoShowView2 video = editor.findViewById(R.id.videoView);
        org.ixvoro.videoeffect.pip.PIPRes pip = video.getOutputParam().mInputResAar.get(0).pipRes;
        assertEquals("Square", pip.getName());
        assertTrue(new File(pip.getOverlayPath()).isFile());
        assertEquals(0.125f, pip.getNormalizedRect().left, 1e-6);
    }

    /** A frame of the material server listed in the strip: a tap downloads it, the next applies it with its config. */
    @Test
    public void appliesAFrameDownloadedFromTheStrip() throws Exception {
        File pips = tmp.newFolder("materials", "pips");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(pips, "Heart.zip")))) {
            String[] entries = {"config.json", "{icon:'i.png',mask:'m.png',overlay:'o.png',width:'400',height:'800',"
                    + "rect:[{left:'100',top:'200',right:'300',bottom:'600'}]}", "i.png", "i", "m.png", "m", "o.png", "o"};
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        new java.io.FileOutputStream(new File(pips, "Heart.png")).close();
        materials.MaterialServer server = materials.MaterialServer.start(pips.getParentFile());
        System.setProperty("materials.host", server.getBaseUrl());
        try {
            VideoEffectActivity editor = open();
            editor.findViewById(R.id.iv_confirm).performClick();
            settle(400);
            click(editor, R.id.btn_pip);
            androidx.recyclerview.widget.RecyclerView strip = editor.findViewById(R.id.recycler_pip);
            org.ixvoro.videoeffect.widget.VideoShowView2 video = editor.findViewById(R.id.videoView);
            long end = System.currentTimeMillis() + 20_000;
            org.ixvoro.videoeffect.pip.PIPRes pip = null;
            while ((pip == null || !"Heart".equals(pip.getName())) && System.currentTimeMillis() < end) {
                View cell = strip.getChildCount() > 2 ? strip.getChildAt(1) : null;
                if (cell != null) tap(strip, cell);
                Thread.sleep(200);
                settle(200);
                pip = video.getOutputParam().mInputResAar.get(0).pipRes;
            }
            assertEquals("Heart", pip.getName());
            assertEquals(new File(pip.getResDir(), "o.png").getPath(), pip.getOverlayPath());
            assertEquals(0.25f, pip.getNormalizedRect().left, 1e-6);
        } finally {
            System.clearProperty("materials.host");
            server.stop();
        }
    }

    /** A tap: down and up on the cell. */
    private static void tap(View strip, View cell) {
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle(500);
    }

    /** The range bar of the first row of the sticker/text list. */
    private static org.norratec.onlinemusiclibrary.music.DoubleSeekBar2 firstRangeBar(VideoEffectActivity editor) throws Exception {
        android.widget.ListView list = ((View) field(editor, "stickerPicker")).findViewById(R.id.sticker_listview);
        return (org.norratec.onlinemusiclibrary.music.DoubleSeekBar2) find(list.getChildAt(0), org.norratec.onlinemusiclibrary.music.DoubleSeekBar2.class);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the first view with that id under root, or its nearest ancestor that takes clicks. */
    private static void clickFirst(View root, int id) {
        View v = root.findViewById(id);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle(600);
    }

    private static void click(VideoEffectActivity editor, int id) {
        editor.findViewById(id).performClick();
        settle(600);
    }
}
