/*
 * Tests the sticker store's parts below the screens: OnlineStickerManager.init fetching the
 * catalog, FileDownloader fetching a group zip, StickerManager's installed groups and saved order,
 * and LibMaterialSetting's drag list for reordering and deleting. The first test chains these
 * steps: fetch, download and unzip each group, reload the manager, reorder by a drag, then delete
 * through the dialog. The other tests check failure paths: an error page from the catalog host
 * leaves the stored config and timestamp unchanged, and a missing zip reports onError and leaves
 * no file behind. The state shared between tests is the StickerManager singleton and the
 * materials.host property, both reset around each test.
 */
package org.ixvoro.slideshow.sticker.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valvatec.dialog.PreferenceHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import common.app.storage.AppStorage;
import materials.MaterialServer;

import org.dobest.sysutillib.zip.ZipUtil;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerDirs;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.json.LibMaterialSetting;
import org.ixvoro.slideshow.sticker.scrollviewPager.DragListView;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MaterialServer server;

    /** The stand-in serves two groups of generated images: Cats (3) and Dogs (2). */
    @Before
    public void setUp() throws Exception {
        AppStorage.init(app);
        images(new File(tmp.getRoot(), "stickers/Cats"), 3);
        images(new File(tmp.getRoot(), "stickers/Dogs"), 2);
        server = MaterialServer.start(tmp.getRoot());
        System.setProperty("materials.host", server.getBaseUrl());
        setManager(null);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("materials.host");
        server.stop();
        setManager(null);
    }

    /** Runs the main looper until condition holds, for at most about two seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Each round also advances the looper clock by 50 ms, so callbacks posted with a delay
            // run too.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void images(File dir, int count) throws IOException {
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            // One opaque pixel with a red channel of 0x30, 0x60 or 0x90 makes every file in a
            // group differ in content.
            image.setRGB(4, 4, 0xff000000 | (0x300000 * (i + 1)));
            ImageIO.write(image, "png", new File(dir, "s" + i + ".png"));
        }
    }

    /** StickerManager is a singleton; null gives the next getInstance a fresh one, as at app start. */
    private static void setManager(StickerManager manager) throws Exception {
        Field field = StickerManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, manager);
    }

    /** Downloads url to file through FileDownloader; the value it reports, or null after onError. */
    private Boolean download(String url, File file, boolean[] failed) throws InterruptedException {
        // download returns only after onSuccess sets a value, because waitFor fails the test
        // otherwise; a failing download must therefore also report through onSuccess, as
        // aFailedDownloadReachesTheErrorPath expects with false.
        AtomicReference<Boolean> result = new AtomicReference<>();
        FileDownloader downloader = new FileDownloader();
        downloader.setListener(new FileDownloader.DownloadListener() {
            public void onSuccess(Object value) {
                result.set((Boolean) value);
            }

            public void onError() {
                failed[0] = true;
            }

            public void onProgress(Integer... value) {
            }
        });
        // The URL and the target path are passed as the task's two arguments.
        downloader.execute(url, file.getPath());
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private StickerCategory find(String name) {
        // Catalog groups are listed whether installed or not, which is why Dogs is still found
        // after it is deleted.
        for (StickerCategory category : StickerManager.getInstance(app).getAllStickers()) {
            if (name.equals(category.getName())) return category;
        }
        return null;
    }

    /** A touch on the list at a row's drag handle (down), moved to another row and let go. */
    private static void drag(DragListView list, int fromRow, int toRow) {
        View handle = list.getChildAt(fromRow).findViewById(R.id.selection_overlay);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] listAt = new int[2];
        list.getLocationOnScreen(listAt);
        // x and y are the centre of the handle, and toY is the centre of the target row, all in
        // screen coordinates.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(toRow);
        float toY = listAt[1] + target.getTop() + target.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Three events share one timestamp: DOWN at the handle, then MOVE and UP at the target
        // row's height.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent event = MotionEvent.obtain(time, time, step[0], x, step[1] == 0 ? y : toY, 0);
            // Screen coordinates are shifted by the list's screen position into the list's own
            // coordinates, which dispatchTouchEvent expects.
            event.offsetLocation(-listAt[0], -listAt[1]);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void aGroupIsFetchedDownloadedInstalledReorderedAndRemoved() throws Exception {
        AtomicReference<String> config = new AtomicReference<>();
        // Both callbacks set config, so waitFor ends either way and a failure message carries the
        // error.
        OnlineStickerManager.init(app, "SlideShow", new StickerOnlineFetcher.FetchCallback() {
            public void onSuccess(String data) {
                config.set(data);
            }

            public void onError(IOException e) {
                config.set("error " + e);
            }
        });
        waitFor(() -> config.get() != null);
        StickerManager.getInstance(app).loadAllStickers();
        StickerCategory cats = find("Cats");
        assertNotNull(config.get(), cats);
        // Before download, the catalog group has state 0 and reports 3 stickers.
        assertEquals(0, cats.getState());
        assertEquals(3, cats.getSize());

        // What the download screen does: the zip into the sticker folder, unpacked and dropped,
        // the group put first in the saved order.
        File dir = new File(StickerDirs.getStickerDir(app));
        dir.mkdirs();
        for (String name : new String[]{"Cats", "Dogs"}) {
            File zip = new File(dir, name + ".zip");
            // The category's title is used as the zip URL.
            assertTrue(download(find(name).getTitle(), zip, new boolean[1]));
            assertTrue(ZipUtil.unzip(zip.getPath(), new File(dir, name).getPath()));
            zip.delete();
            String order = StickerManager.getInstance(app).getSortConfig();
            // The saved order is a semicolon-delimited list, and each new group is put first:
            // after Cats it is ";Cats;", and after Dogs it is ";Dogs" + ";Cats;" = ";Dogs;Cats;".
            StickerManager.getInstance(app).saveSortConfig(";" + name + (order == null || order.isEmpty() ? ";" : order));
        }
        assertEquals(3, new File(dir, "Cats").list().length);

        // A fresh manager must find the installed folders and the saved order from disk alone.
        setManager(null);
        StickerManager manager = StickerManager.getInstance(app);
        manager.loadAllStickers();
        assertEquals(2, find("Cats").getState());
        List<String> installed = new ArrayList<>();
        for (StickerCategory group : manager.getGroups()) {
            if (group.getSource() == StickerCategory.SourceType.SDCARD) installed.add(group.getName() + group.getItems().size());
        }
        // Installed groups follow the saved order, each with its item count.
        assertEquals("[Dogs2, Cats3]", installed.toString());

        LibMaterialSetting settings = Robolectric.buildActivity(LibMaterialSetting.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        DragListView list = settings.findViewById(R.id.sticker_dragList);
        assertEquals(2, list.getAdapter().getCount());
        // Moving row 0 (Dogs) below row 1 rewrites the order as ";Cats;Dogs;".
        drag(list, 0, 1);
        assertEquals(";Cats;Dogs;", manager.getSortConfig());
        assertEquals("Cats", ((StickerCategory) list.getAdapter().getItem(0)).getName());

        ShadowLooper.idleMainLooper();
        // After the drag, row 1 is Dogs; its delete button opens a confirmation dialog, and the
        // positive button removes the folder and its order entry.
        list.getChildAt(1).findViewById(R.id.bt_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(dir, "Dogs").exists());
        assertEquals(";Cats;", manager.getSortConfig());
        assertEquals(1, list.getAdapter().getCount());
        // Dogs goes back to the uninstalled catalog state, 0.
        assertEquals(0, find("Dogs").getState());
    }

    @Test
    public void aMirrorsErrorPageKeepsTheStoredConfig() throws Exception {
        // The stored config and the timestamp are set first, so the test can show that a failed
        // fetch leaves both as they were.
        PreferenceHelper.setPreference(app, "config", "stickerconfig", "{\"status\":1,\"data\":[]}");
        PreferenceHelper.setPreference(app, "rec_apps_onsticker", "last_time_dy", "1000");
        // Port 0 lets the system pick a free port; every path answers 503 with an HTML page.
        HttpServer mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mirror.createContext("/", exchange -> {
            byte[] page = "<html><body>503 Service Unavailable</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(503, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        mirror.start();
        try {
            System.setProperty("materials.host", "http://127.0.0.1:" + mirror.getAddress().getPort());
            AtomicReference<String> answer = new AtomicReference<>();
            OnlineStickerManager.init(app, "SlideShow", new StickerOnlineFetcher.FetchCallback() {
                public void onSuccess(String data) {
                    answer.set("success " + data);
                }

                public void onError(IOException e) {
                    answer.set("error");
                }
            });
            waitFor(() -> answer.get() != null);
            assertEquals("error", answer.get());
            assertEquals("{\"status\":1,\"data\":[]}", PreferenceHelper.getPreference(app, "config", "stickerconfig"));
            assertEquals("1000", PreferenceHelper.getPreference(app, "rec_apps_onsticker", "last_time_dy"));
        } finally {
            mirror.stop(0);
        }
    }

    @Test
    public void aFailedDownloadReachesTheErrorPath() throws Exception {
        boolean[] failed = new boolean[1];
        File zip = new File(tmp.getRoot(), "Birds.zip");
        // setUp creates no Birds folder, so the server has nothing at this URL and download
        // reports false.
        assertFalse(download(server.getBaseUrl() + "/stickers/Birds.zip", zip, failed));
        assertTrue(failed[0]);
        // No partial file may be left behind after the error.
        assertFalse(zip.exists());
    }
}
