/*
 * Runs the online sticker store screens end to end under Robolectric against a MaterialServer that
 * serves generated PNG groups from a temporary folder. The store lists the groups, a tap on a
 * group starts OnlineDownloadView, its action button downloads and unpacks the group, and Apply
 * either returns the group name or opens the editor's picker, depending on the mode. setUp points
 * materials.host at the server and clears the StickerManager singleton; tearDown undoes both, so a
 * later test sees neither this server nor a manager cached from it. The helpers find views by
 * their visible text and click the nearest ancestor that has a listener.
 */
package org.ixvoro.slideshow.sticker.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import common.app.storage.AppStorage;
import materials.MaterialServer;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerDirs;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.videoeditor.activity.TemplateMultiVideoSelectorActivity;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibStickersActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;

    /** The stand-in serves two groups of generated images: Cats (3) and Dogs (2). */
    @Before
    public void setUp() throws Exception {
        AppStorage.init(app);
        for (String group : new String[]{"Cats", "Dogs"}) {
            // Each group becomes a folder under stickers in the server root: three blank 16x16
            // PNGs for Cats and two for Dogs.
            File dir = new File(tmp.getRoot(), "stickers/" + group);
            dir.mkdirs();
            for (int i = 0; i < (group.equals("Cats") ? 3 : 2); i++) {
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "s" + i + ".png"));
            }
        }
        server = MaterialServer.start(tmp.getRoot());
        // The property is set before the manager is cleared and before any screen starts, so the
        // first load reaches this server.
        System.setProperty("materials.host", server.getBaseUrl());
        setManager();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("materials.host");
        server.stop();
        // Cleared again so the next test does not inherit a manager that was loaded from this
        // server.
        setManager();
    }

    /** Forgets the StickerManager singleton, so the screen reads the stand-in's list afresh. */
    private static void setManager() throws Exception {
        // The field is static, so null is passed as the owner when it is set.
        Field field = StickerManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds; each sleeps 10 ms for background threads, then advances the main
        // looper clock by 50 ms so that what they posted runs.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    /** The view on screen showing text, or null. */
    private static View withText(View root, String text) {
        // Only views actually shown count, so the same text on a hidden page is skipped; the
        // search is depth-first and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Opens the store in mode, taps the group, and opens the download screen it starts. */
    private Activity openGroup(int mode, String group, int downloadInto) throws Exception {
        Intent intent = new Intent(app, LibStickersActivity.class).putExtra("mode", mode);
        // Made visible so that isShown is true for withText.
        Activity store = Robolectric.buildActivity(LibStickersActivity.class, intent).setup().visible().get();
        View decor = store.getWindow().getDecorView();
        // The groups arrive asynchronously from the server, so the list is awaited before the tap.
        waitFor(() -> withText(decor, "Cats") != null && withText(decor, "Dogs") != null);
        click(withText(decor, group));
        // Robolectric only records the started activity, so its intent is checked here and
        // launched by hand below.
        Intent started = shadowOf(store).getNextStartedActivity();
        assertEquals(OnlineDownloadView.class.getName(), started.getComponent().getClassName());
        // download_into is 2 in mode 1 and 3 in mode 2, as the two tests expect.
        assertEquals(downloadInto, started.getIntExtra("download_into", 0));
        return Robolectric.buildActivity(OnlineDownloadView.class, started).setup().visible().get();
    }

    /** Free, downloaded and unpacked into the sticker folder, then Apply. */
    private void downloadAndApply(Activity detail, String group, int count) throws Exception {
        // The action button starts the download; the Apply button appears only when it ends.
        detail.findViewById(R.id.stickerActionButton).performClick();
        waitFor(() -> {
            View apply = detail.getWindow().getDecorView().findViewById(R.id.apply_button);
            return apply != null && apply.isShown();
        });
        File dir = new File(StickerDirs.getStickerDir(app), group);
        // The file count shows the zip was unpacked into a folder named after the group.
        assertEquals(count, dir.list().length);
        detail.getWindow().getDecorView().findViewById(R.id.apply_button).performClick();
    }

    @Test
    public void aGroupListedFromTheStandInIsDownloadedAndHandedBack() throws Exception {
        Activity detail = openGroup(1, "Cats", 2);
        downloadAndApply(detail, "Cats", 3);
        // In mode 1, Apply closes the screen with RESULT_OK and the group name.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("Cats", shadowOf(detail).getResultIntent().getStringExtra("group_name"));
    }

    @Test
    public void inMode2ApplyOpensThePickerForTheEditorsStickerTab() throws Exception {
        Activity detail = openGroup(2, "Dogs", 3);
        downloadAndApply(detail, "Dogs", 2);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(TemplateMultiVideoSelectorActivity.class.getName(), next.getComponent().getClassName());
        // In mode 2, Apply opens the picker with menu_mode 1 and the Sticker tab of the editor
        // instead of returning a result.
        assertEquals(1, next.getIntExtra("menu_mode", 0));
        assertEquals(VideoEditorActivity.EditTab.Sticker.ordinal(), next.getIntExtra("bottom_type", -1));
        assertEquals("Dogs", next.getStringExtra("group_name"));
    }
}
