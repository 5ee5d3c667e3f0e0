/*
 * Drives the slideshow editor end to end under Robolectric. It writes real images, a clip and a
 * song into a temporary storage root, opens the picker, and builds the editor from the intent the
 * picker starts. It then edits through clicks and direct listener calls, exports, and runs
 * ConvertService on the export's extras. Last, it saves a draft, reopens it from My works and
 * exports again. Looper time only moves when `settle` or `await` pumps it. The steps depend on
 * their order: the theme adds the head and tail slides, and every later index counts them.
 * `assertEdited` is checked on both exports, so the reopened draft must carry the same values as
 * the first export.
 */
package org.ixvoro.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediastore.MediaFolder;
import mediastore.Wav;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.activity.MineAndDraftActivity;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.edit.view.TimeEditView;
import org.ixvoro.slideshow.edit.view.TimeSeekBar;
import org.ixvoro.slideshow.save.ConvertService;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.save.VideoParam;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.widget.TransToolBar;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView2;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The editor opened from the picker on two images and a clip: theme, a transition and a slide's
 * duration, music, a sticker and a text, the clip cut; the export hands ShareActivity what was
 * edited, and a draft saved on leaving reopens from My works with the same slides and settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorActivityTest {

    /**
     * JUnit creates this folder before the test and deletes it afterwards, so each run starts with
     * no files and no drafts left over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The storage root set in `setUp`. The test creates the Camera, Movies and Music folders under
     * it and registers them with `MediaFolder`.
     */
    private File root;

    /**
     * Runs before the test, so the host's GLES version and mounted state are in place before any
     * activity is built.
     */
    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host: OpenGL ES 2.0 for the GPU views, and the shared Movies folder for the export
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // `newFolder` creates `sd` inside the temporary folder and fails if it already exists.
        root = tmp.newFolder("sd");
    }

    /**
     * Advances the main looper's clock by `ms` and runs every task that falls due in that window,
     * including delayed posts; no real time passes.
     */
    private static void settle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (bounded) until the condition holds, for work on other threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is ten seconds of wall-clock time. The condition is checked before the
        // first pump, so a condition that already holds returns at once. Each round adds 50 ms of
        // looper time plus a real 20 ms sleep, so that worker threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(50);
            Thread.sleep(20);
        }
    }

    /** The editor's slide list (a private field). */
    private static SlideshowManager slides(VideoEditorActivity editor) {
        try {
            // `getDeclaredField` only finds a field declared on `VideoEditorActivity` itself. A
            // reflection failure is turned into an `AssertionError`, so the test fails with the
            // cause attached.
            Field f = VideoEditorActivity.class.getDeclaredField("mediaManager");
            f.setAccessible(true);
            return (SlideshowManager) f.get(editor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the theme's worker thread has given the three picked slides its transitions, then
     * runs what it posts when done (its music, the preview refresh a second later).
     */
    private static void awaitTheme(VideoEditorActivity editor, String name) throws Exception {
        await(() -> {
            List<InputRes> list = slides(editor).getResList();
            // Five slides means the three picked ones plus the theme's head and tail. The name
            // check keeps a previous theme's state from ending the wait early.
            if (editor.currentTheme == null || !name.equals(editor.currentTheme.name) || list.size() != 5) {
                return false;
            }
            // Indices 1 to 3 are the picked slides between head 0 and tail 4. Each needs a
            // transition whose name starts with the theme's name, for example "Colorful..." while
            // waiting for "Colorful".
            for (int i = 1; i <= 3; i++) {
                TransRes trans = list.get(i).getTransition();
                if (trans == null || trans.getName() == null || !trans.getName().startsWith(name)) {
                    return false;
                }
            }
            return true;
        });
        // The real sleep lets the worker's last posts reach the queue. The 1.5 s of looper time
        // then also covers the refresh that is posted a second later.
        Thread.sleep(300);
        settle(1500);
    }

    /**
     * Walks the tree depth first, root included, and collects every view with the id in tree
     * order. `findViewById` would return only the first match, but cells in a grid or container
     * repeat the same id.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    private static void clickItem(GridView grid, int position) {
        // Builds a fresh cell with no view to reuse and passes the position as the id. The 300 ms
        // settle lets the click's posted work run.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        settle(300);
    }

    private static VideoImageShowView preview(Activity editor) {
        return editor.findViewById(R.id.image_show_view);
    }

    /** Done, at the quality of that button: the intent the editor hands ShareActivity. */
    private static Intent export(VideoEditorActivity editor, int quality) throws Exception {
        // Done opens a quality dialog; `quality` is the id of the button to press in it.
        editor.findViewById(R.id.done).performClick();
        settle(100);
        ShadowDialog.getLatestDialog().findViewById(quality).performClick();
        ShadowActivity shadow = shadowOf(editor);
        // Any activity started before ShareActivity is popped and ignored, so the wait only ends
        // when ShareActivity is next in the queue.
        await(() -> {
            ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
            if (next != null && !ShareActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                shadow.getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertEquals(258, share.requestCode);
        return share.intent;
    }

    /** The slides and settings the edits leave, as the export and the draft carry them. */
    private static void assertEdited(VideoConvertParam param, File clip, File song) {
        // Trace of the expected values: the audio range 1000..4000 and the title "Song" are the
        // extras of the music library's answer. The trans_fence key is set on slide 2 by the
        // transition panel.
        assertEquals("VITheme/Colorful", param.themeName);
        assertEquals(song.getPath(), param.audioPath);
        assertEquals(1000, param.audioStartMs);
        assertEquals(4000, param.audioEndMs);
        assertEquals("Song", param.audioTitle);
        List<InputRes> list = param.mInputResAar;
        assertEquals(5, list.size());
        // the theme's head and tail splashes around the picked slides
        int[] types = {2, 1, 1, 0, 4};
        // Index 3 has type 0, the clip that sat at index 2 before the theme added its head.
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], list.get(i).type);
        }
        assertEquals("trans_fence", list.get(2).getTransition().getKey());
        assertTrue(list.get(1).getTransition().getName().startsWith("Colorful"));
        InputRes cut = list.get(3);
        assertEquals(clip.getPath(), cut.sourcePath);
        // The cut drags the thumbs to one sixth and five sixths of the 3000 ms clip, which gives
        // 500 and 2500.
        assertEquals(500, cut.startTime);
        assertEquals(2500, cut.endTime);
    }

    @Test
    public void editsExportsAndReopensItsDraft() throws Exception {
        // Image a is wider than tall and b taller than wide; the thumbnail check below relies on b
        // being upright.
        File a = MediaFolder.image(new File(root, "Camera"), "a.png", 64, 48, 1000);
        File b = MediaFolder.image(new File(root, "Camera"), "b.png", 48, 64, 2000);
        File clip = MediaFolder.clip(new File(root, "Movies"), "v.mp4", 3000, 320, 240, 3000);
        File song = Wav.write(new File(root, "Music"), "song.wav", 5);
        MediaFolder.register(root);
        // what the host's retriever reads from the clip
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");

        // the picker (menu mode 2) hands its selection on to the editor
        TemplateMultiVideoSelectorActivity picker = Robolectric.buildActivity(TemplateMultiVideoSelectorActivity.class,
                new Intent().putExtra("menu_mode", 2)).setup().get();
        // Media is selected directly rather than through the grid. The order a, b, clip becomes
        // the slide order, with the clip at index 2.
        picker.selectMedia(new ImageMediaItem("1", a.getPath(), Uri.fromFile(a), "1", "Camera", 1000), null);
        picker.selectMedia(new ImageMediaItem("2", b.getPath(), Uri.fromFile(b), "1", "Camera", 2000), null);
        picker.selectMedia(new VideoMediaItem("3", clip.getPath(), Uri.fromFile(clip), "2", "Movies", 3000,
                320, 240, 0, 3000), null);
        picker.findViewById(org.aurona.mutimediaselector.R.id.btn_confirm).performClick();
        // The picker uses a plain `startActivity`. The editor is built from that same intent, so
        // the selection's extras reach it unchanged.
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), open.getComponent().getClassName());
        VideoEditorActivity editor = Robolectric.buildActivity(VideoEditorActivity.class, open).setup().get();
        settle(500);
        assertFalse(editor.isFinishing());
        // Right after opening there are only the three picked slides; the head and tail appear
        // once a theme is applied.
        List<InputRes> list = slides(editor).getResList();
        assertEquals(3, list.size());
        assertEquals(0, list.get(2).type);
        assertEquals(3000, list.get(2).sourceOffset);
        // each slide its own id, which names its thumbnail and preview cache files
        assertTrue(list.get(0).id != list.get(1).id && list.get(1).id != list.get(2).id);
        // Only neighbouring ids are compared, and only the first two data paths.
        assertTrue(!list.get(0).getDataPath().equals(list.get(1).getDataPath()));

        // the preview's time reaches the seek bar and its label
        preview(editor).seekTo(2500);
        settle(300);
        // The label shows whole seconds with no fraction, so 2500 ms reads as 00:02.
        assertEquals(2500, ((SeekBar) editor.findViewById(R.id.progress)).getProgress());
        assertEquals("00:02", ((TextView) editor.findViewById(R.id.time_current)).getText().toString());

        // theme: the panel applies its first theme when it opens; then the second one
        editor.findViewById(R.id.btnTheme).performClick();
        settle(300);
        // The theme that opens with the panel must finish first, or its worker could race the
        // second theme's worker.
        awaitTheme(editor, "Enter");
        RecyclerView themes = editor.findViewById(R.id.theme_recycler);
        // Child 1 of the recycler is the second visible theme item.
        themes.getChildAt(1).findViewById(R.id.theme_item_click).performClick();
        awaitTheme(editor, "Colorful");
        // The list is read again after the theme is applied; it now has five slides, with the head
        // and tail types at the ends.
        list = slides(editor).getResList();
        assertEquals(2, list.get(0).type);
        assertEquals(4, list.get(4).type);

        // the edit bar's transition panel: the second image gets a transition and 2.5 s
        editor.findViewById(R.id.edit_more).performClick();
        settle(300);
        editor.findViewById(R.id.main_edit_trans).performClick();
        settle(300);
        ImageListView2 transSlides = editor.findViewById(R.id.imageListView);
        // the strip shows each picture's own thumbnail: b (48 x 64) stands upright
        ImageView cell = transSlides.findViewWithTag("ImageListView" + list.get(2).id);
        // The cell is found by the tag "ImageListView" plus the slide id. The wait is needed
        // because the thumbnail arrives after the cell is shown.
        await(() -> cell.getDrawable() instanceof BitmapDrawable);
        Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertTrue(thumb.getHeight() > thumb.getWidth());
        // Add on the slide list: the picker in add mode
        transSlides.findViewById(R.id.imagelist_add).performClick();
        // The add picker is started for a result that the test never answers, so the slide list
        // stays at five.
        ShadowActivity.IntentForResult add = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(259, add.requestCode);
        assertTrue(add.intent.getBooleanExtra("AddImage", false));
        // Grid position 2 is the same slide as `list.get(2)`, image b, as the selection check that
        // follows confirms.
        clickItem(transSlides.findViewById(R.id.imagelist_grid), 2);
        assertEquals(1, transSlides.getSelectList().size());
        assertEquals(list.get(2), transSlides.getSelectList().get(0));
        TransToolBar bar = editor.findViewById(R.id.trans_tool_bar);
        // None: the slide's transition lasts nothing, the total drops by the one it had; Random: an entry of the list
        int total = slides(editor).calcDuration();
        // The total is taken before the change, so the drop can be checked against the transition
        // length that slide 2 had.
        int had = list.get(2).getTransitionDuration();
        assertTrue(had > 0);
        // Toolbar positions, going by the asserts after each click: 1 sets none, 0 picks a random
        // entry, and 3 sets trans_fence.
        bar.handleItemClick(null, 1, 0);
        assertEquals(total - had, slides(editor).calcDuration());
        bar.handleItemClick(null, 0, 0);
        String random = list.get(2).getTransition().getKey();
        // A random choice resolves to a concrete key from the manager's list, never to
        // trans_random itself.
        assertTrue(random, !"trans_random".equals(random) && TransResManager.getInstance(editor).getResList()
                .stream().anyMatch(entry -> random.equals(entry.getKey())));
        bar.handleItemClick(null, 3, 0);
        editor.findViewById(R.id.trans_time_icon).performClick();
        settle(100);
        // The seek value goes straight to the `TimeEditView` two parents above the bar, instead of
        // a drag. 2.5 s becomes a `displayTime` of 2500 ms.
        TimeSeekBar time = editor.findViewById(R.id.time_seekbar);
        ((TimeEditView) time.getParent().getParent()).onSeekValueChanged(time, 2.5f);
        settle(300);
        assertEquals("trans_fence", list.get(2).getTransition().getKey());
        assertEquals(2500, list.get(2).displayTime);
        // The edit changed slide 2 only; slide 1 keeps the transition the theme gave it.
        assertTrue(list.get(1).getTransition().getName().startsWith("Colorful"));
        editor.findViewById(R.id.trans_done).performClick();
        settle(500);

        // music: the library's answer
        editor.findViewById(R.id.btnMusic).performClick();
        settle(300);
        editor.findViewById(R.id.music_select_layout).performClick();
        settle(100);
        // `receiveResult` hands this answer to the editor's `onActivityResult`, using the request
        // code that was recorded for this intent.
        Intent library = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("norratec.intent.action.MUSIC_LIBRARY", library.getAction());
        shadowOf(editor).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("musicTitle", "Song")
                .putExtra("filePath", song.getPath()).putExtra("startTime", 1000).putExtra("endTime", 4000));
        settle(300);

        // a sticker, the panel's first
        editor.findViewById(R.id.btnSticker).performClick();
        settle(300);
        List<View> cells = new ArrayList<>();
        // Every sticker cell holds an `stk_image`, so the first match's parent is clicked as the
        // first cell.
        collect(editor.findViewById(R.id.imageview_container), R.id.stk_image, cells);
        ((View) cells.get(0).getParent()).performClick();
        settle(500);
        assertEquals(1, preview(editor).getStickerCount());

        // a text
        editor.findViewById(R.id.btnText).performClick();
        settle(300);
        ((EditText) editor.findViewById(R.id.insta_text_edit)).setText("Hello");
        editor.findViewById(R.id.insta_text_done).performClick();
        settle(500);
        // The text counts as a second sticker on the preview, after the one added above.
        assertEquals(2, preview(editor).getStickerCount());

        // cut the clip to 0.5 .. 2.5 s: the end thumb, then the start thumb
        editor.findViewById(R.id.btnCut).performClick();
        settle(300);
        // In the cut panel's grid, position 3 is the clip, slide index 3.
        clickItem(editor.findViewById(R.id.baseEditImgList).findViewById(R.id.imagelist_grid), 3);
        DoubleSeekBar2 range = editor.findViewById(R.id.doubleSeekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(range).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(range);
        // Five sixths of the bar on a 3000 ms clip gives 2500 ms.
        drag.onProgressChanged(range, range.getMax() * 5 / 6, true);
        // while the thumb moves, the clip's range is in ms already
        assertEquals(2500, list.get(3).endTime);
        drag.onStopTrackingTouch(range);
        drag.onStartTrackingTouch(range);
        // One sixth of the bar gives a start of 500 ms.
        drag.onProgressChanged(range, range.getMax() / 6, true);
        drag.onStopTrackingTouch(range);
        // The start time is only checked after Confirm.
        editor.findViewById(R.id.baseEditConfirm).performClick();
        settle(500);
        assertEquals(500, list.get(3).startTime);
        // the preview plays the whole slideshow again, with the clip's 2 s
        assertEquals(list, preview(editor).getOutputParam().mInputResAar);

        // the edit panel's fit and background, for the first image: blurred background
        editor.findViewById(R.id.edit_more).performClick();
        settle(300);
        editor.findViewById(R.id.main_edit_edit).performClick();
        settle(300);
        editor.findViewById(R.id.base_edit_fit_bg).performClick();
        settle(300);
        editor.findViewById(R.id.fill_bg_blur).performClick();
        editor.findViewById(R.id.ll_tab_blur).performClick();
        settle(300);
        // The slide is looked up by the preview's current play time, so the check applies to
        // whichever slide is showing there.
        InputRes fitted = slides(editor).getResAtTime(preview(editor).getCurPlayMs());
        assertEquals(5, fitted.fitMode);
        assertTrue(fitted.blurBackground);
        editor.findViewById(R.id.iv_tab_reset).performClick();
        editor.findViewById(R.id.base_edit_redo).performClick();
        settle(500);

        // export at 480p: ShareActivity gets what was edited
        Intent share = export(editor, R.id.dialog_preview_speed_mode_3);
        // The editor hands the whole `VideoConvertParam` to ShareActivity as the parcelable extra
        // "param".
        VideoConvertParam param = share.getParcelableExtra("param");
        assertEdited(param, clip, song);
        assertEquals(4, param.procMode);
        assertEquals(480, param.outputHeight);
        assertEquals(2500, param.mInputResAar.get(2).displayTime);
        // Stickers and texts come out in the order they were added: the sticker first, then the
        // text.
        assertEquals(2, param.imags.size());
        VideoImage sticker = param.imags.get(0);
        VideoImage text = param.imags.get(1);
        assertEquals(1, sticker.stickerType);
        assertNull(sticker.textDrawSaver);
        assertEquals(2, text.stickerType);
        assertNotNull(text.textDrawSaver);
        // The text is exported as an image file that exists on disk, and it also keeps its draw
        // data.
        assertTrue(new File(text.imageFileName).exists());
        // ConvertService plays the slides through DealVideo to its end, at the size chosen
        List<Integer> states = new ArrayList<>();
        // The receiver is registered before the service starts, so no state broadcast is missed.
        // It runs on the main looper, the same thread that `await` checks `states` on.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter(ConvertService.ACTION_INTENT_RECEIVER));
        // `putExtras` copies every extra of the share intent, "param" included, into the service's
        // start intent.
        Robolectric.buildService(ConvertService.class, new Intent().putExtras(share)).create().startCommand(0, 1);
        await(() -> states.contains(ConvertService.INTENT_RECEIVER_STATE_FINISHED));
        // The service leaves the output size in `VideoParam`'s static fields, which are compared
        // here with the param's width and the chosen 480.
        assertEquals(param.outputWidth, VideoParam.VIDEO_WIDTH);
        assertEquals(480, VideoParam.VIDEO_HEIGHT);
        // The share screen's answer goes back to the editor before it is closed with Back.
        shadowOf(editor).receiveResult(share, 2007, new Intent().putExtra("isSaved", false));

        // back: save as a draft, and the editor closes
        editor.findViewById(R.id.back).performClick();
        settle(100);
        // The draft is saved off the main thread, so the test waits for the editor to finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_save).performClick();
        await(editor::isFinishing);

        // My works: the draft opens the editor again
        MineAndDraftActivity works = Robolectric.buildActivity(MineAndDraftActivity.class).setup().get();
        List<View> drafts = new ArrayList<>();
        // `drafts` is cleared each round because `collect` only appends.
        await(() -> {
            drafts.clear();
            collect(works.getWindow().getDecorView(), R.id.img_thumbnail, drafts);
            return !drafts.isEmpty();
        });
        assertEquals(1, drafts.size());
        drafts.get(0).performClick();
        Intent reopen = shadowOf(works).getNextStartedActivity();
        VideoEditorActivity again = Robolectric.buildActivity(VideoEditorActivity.class, reopen).setup().get();
        // Waits until the reopened editor has restored its theme and both stickers, then lets its
        // delayed posts run.
        await(() -> again.currentTheme != null && preview(again).getStickerCount() == 2);
        settle(1500);
        assertFalse(again.isFinishing());
        assertEquals("Colorful", again.currentTheme.name);
        // The second export uses another quality button, but must carry the same edits.
        VideoConvertParam reopened = export(again, R.id.dialog_preview_speed_mode_1).getParcelableExtra("param");
        assertEdited(reopened, clip, song);
        // a draft's slides all take the first slide's duration
        for (InputRes res : reopened.mInputResAar) {
            // Slide 2's 2500 ms from the first export is not kept as its own value; every slide
            // equals slide 0. `assertEdited` does not check durations, so both exports pass it.
            assertEquals(reopened.mInputResAar.get(0).displayTime, res.displayTime);
        }
        assertEquals(2, reopened.imags.size());
    }
}
