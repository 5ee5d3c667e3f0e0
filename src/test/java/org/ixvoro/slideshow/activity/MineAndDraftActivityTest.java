/*
 * Tests the works and drafts screen with MediaScanner installed as a shadow. setUp registers an
 * empty media folder and mounts external storage. It creates one 65 s clip in the video directory
 * and saves two drafts through DraftStorage. Each test builds the activity and polls with await
 * until the ViewPager's page 0 (works) or page 1 (drafts) shows the expected rows. It then clicks
 * a row's thumbnail or delete button and checks the started intent, the file on disk or the stored
 * draft list.
 */
package org.ixvoro.slideshow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import common.app.storage.AppStorage;
import mediastore.MediaFolder;
import mediastore.MediaScanner;

import com.valvatec.dialog.PreferenceHelper;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.utils.DraftStorage;
import org.ixvoro.slideshow.utils.VideoFileUtils;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;
import org.ixvoro.videoeffect.activity.VideoEffectActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * My works and drafts: a video saved under Movies/<app name> and two drafts stored as the two
 * editors store them (type 0 from the slideshow editor, 1 from the effects editor).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScanner.class)
public class MineAndDraftActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStorage.init(app);
        MediaFolder.register(tmp.newFolder("empty"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // rootDir is set before the clip is created so that the video directory used on the next
        // line and the one the screen reads agree.
        SlideShowStore.rootDir = app.getString(R.string.app_name);
        video = MediaFolder.clip(new File(VideoFileUtils.getVideoDirectory()), "show.mp4", 65000, 720, 720, 1_600_000_000_000L);
        // The retriever shadow reports 65000 ms for this path, which the row shows as 01:05 (65 s
        // is 1 min 5 s).
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // The drafts are 100 s and 200 s later than the clip, so the type 1 effect draft is the
        // newest and lists first.
        draft(0, 1_600_000_100_000L, "slideshow.mp4");
        draft(1, 1_600_000_200_000L, "effect.mp4");
    }

    private void draft(int type, long time, String output) {
        VideoConvertParam param = new VideoConvertParam();
        // 12000 ms is what the drafts page shows as 00:12.
        param.durationMSecs = 12000;
        param.outputFileName = output;
        MineAndDraftActivity.DraftEntity draft = new MineAndDraftActivity.DraftEntity(param, type, "draft_" + time, time);
        // The entity's name, draft_ plus the time, is the key passed to saveDraft; the stored list
        // checked after a delete holds these names.
        DraftStorage.saveDraft(app, draft, draft.getName());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Same polling as GifTestSupport.waitFor, but with 20 ms of looper time per round.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView list(MineAndDraftActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View view = ((android.view.ViewGroup) pager.getChildAt(page)).getChildAt(0);
        // The page's first child is a RecyclerView only while there are rows; otherwise this
        // returns null, which the delete test relies on.
        return view instanceof RecyclerView ? (RecyclerView) view : null;
    }

    private static int rows(MineAndDraftActivity activity, int page) {
        RecyclerView list = list(activity, page);
        // Counts laid-out child views, so the count only rises once the rows are bound.
        return list == null ? 0 : list.getChildCount();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets the delete it triggers finish before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsPlaysAndDeletesAWork() throws Exception {
        MineAndDraftActivity activity = Robolectric.buildActivity(MineAndDraftActivity.class).setup().get();
        await(() -> rows(activity, 0) == 1);
        RecyclerView works = list(activity, 0);
        assertEquals("01:05", text(works, 0, R.id.tv_duration));
        // The expected date comes from the screen's own formatter, so the check holds in any time
        // zone.
        assertEquals(MineAndDraftActivity.formatDate("1600000000000", "MM/dd/yyyy HH:mm:ss"), text(works, 0, R.id.tv_date));

        // play: the scanned file's content URI in a video player
        works.getChildAt(0).findViewById(R.id.img_thumbnail).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content://media/external/video/media/1", play.getData().toString());

        works.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(video.exists());
        // After the only work is deleted, the page must drop its list view altogether, not just
        // empty it.
        await(() -> rows(activity, 0) == 0 && list(activity, 0) == null);
    }

    @Test
    public void listsDraftsNewestFirstReopensAndDeletesThem() throws Exception {
        MineAndDraftActivity activity = Robolectric.buildActivity(MineAndDraftActivity.class).setup().get();
        await(() -> rows(activity, 1) == 2);
        RecyclerView drafts = list(activity, 1);
        assertEquals("00:12", text(drafts, 0, R.id.tv_duration));
        assertEquals(MineAndDraftActivity.formatDate("1600000200000", "MM/dd/yyyy HH:mm:ss"), text(drafts, 0, R.id.tv_date));

        // each draft goes back to the editor that saved it, with its param
        drafts.getChildAt(0).findViewById(R.id.img_thumbnail).performClick();
        Intent effect = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEffectActivity.class.getName(), effect.getComponent().getClassName());
        assertEquals("effect.mp4", ((VideoConvertParam) effect.getParcelableExtra("draft")).outputFileName);
        drafts.getChildAt(1).findViewById(R.id.img_thumbnail).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("slideshow.mp4", ((VideoConvertParam) editor.getParcelableExtra("draft")).outputFileName);

        drafts.getChildAt(0).findViewById(R.id.delete).performClick();
        confirm();
        // Deleting row 0, the newest type 1 draft, leaves only the slideshow draft's name in the
        // draft_file preference.
        assertEquals("[\"draft_1600000100000\"]", PreferenceHelper.getPreference(app, "draft_file", "draft_file"));
        await(() -> rows(activity, 1) == 1);
        // The old drafts reference still works because row 0 of the same list is now bound to the
        // older draft.
        assertEquals(MineAndDraftActivity.formatDate("1600000100000", "MM/dd/yyyy HH:mm:ss"), text(drafts, 0, R.id.tv_date));
    }
}
