/*
 * End-to-end Robolectric test of the frame store. Zips and icons are written under a pips folder,
 * MaterialServer serves that tree, and its base URL goes into the "materials.host" system
 * property. A PipRemotePresenter over ThreadedPipLoader and OnlinePipLoader then drives FakeView.
 * Listing and downloads happen off the main thread, so waitFor alternates real sleeps with looper
 * idling until the view reaches the expected state. tearDown clears the property and stops the
 * server, so neither carries into other tests.
 */
package org.ixvoro.videoeffect.remotetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import materials.MaterialServer;

import org.ixvoro.pip.OnlinePipLoader;
import org.ixvoro.pip.ThreadedPipLoader;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PipStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null if a test fails before starting the server, which tearDown checks.
     */
    private MaterialServer server;

    @After
    public void tearDown() {
        System.clearProperty("materials.host");
        if (server != null) server.stop();
    }

    /** What the store screen is told by the presenter. */
    static class FakeView implements PipRemoteView<PipRemotePresenterBase> {
        final Context context;
        final List<PIPRes> shown = new ArrayList<>();
        final List<Integer> finished = new ArrayList<>();
        PIPRes result;
        boolean finish;

        FakeView(Context context) {
            this.context = context;
        }

        @Override public void setPresenter(PipRemotePresenterBase presenter) { presenter.setValue(this, false); }
        @Override public void showLoading() { }
        @Override public void appendItems(List<PIPRes> items, int offset, int count, boolean finish) {
            // Locked on shown because the waitFor condition reads it under the same lock while
            // items may arrive from another thread.
            synchronized (shown) {
                // Adds only the slice from offset to offset + count; finish records whether the
                // presenter marked the listing complete.
                shown.addAll(items.subList(offset, offset + count));
                this.finish = finish;
            }
        }
        @Override public Context getContext() { return context; }
        @Override public void reset() { shown.clear(); }
        @Override public void returnResult(PIPRes pipRes) { result = pipRes; }
        @Override public void startLoad() { }
        @Override public void fetchData(String fileName) { }
        /**
         * Collects the indices passed to onProgress; the test waits for index 0 as the sign that
         * the frame's download finished.
         */
        @Override public void onProgress(int index) { finished.add(index); }
        @Override public void onError(int errno) { }
    }

    /** Runs the main looper until condition holds, for up to 20 s (the loaders and downloads run on their own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit; the loop stops as soon as the condition holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // The final check turns a timeout into a failure.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Arguments come in pairs: an entry name at each even index and that entry's UTF-8 text after
     * it.
     */
    private static void zip(File target, String... nameAndText) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /**
     * The stand-in lists pips/Heart.zip with its icon; the store lists it, not yet downloaded; a
     * tap downloads and unpacks it, its config gives the frame's rectangle, and confirming hands
     * the frame back.
     */
    @Test
    public void listsDownloadsAndReturnsFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pips = tmp.newFolder("pips");
        // The config gives a 400 × 800 canvas and a rect of 100, 200, 300, 600, so the normalized
        // left is 100/400 = 0.25 and the bottom is 600/800 = 0.75, as asserted after the download.
        zip(new File(pips, "Heart.zip"),
                "config.json", "{\"icon\":\"icon.png\",\"mask\":\"mask.png\",\"overlay\":\"overlay.png\","
                        + "\"blur\":true,\"width\":\"400\",\"height\":\"800\","
                        + "\"rect\":[{\"left\":\"100\",\"top\":\"200\",\"right\":\"300\",\"bottom\":\"600\"}]}",
                "icon.png", "i", "mask.png", "m", "overlay.png", "o");
        // An empty Heart.png beside the zip is the icon that gets Heart listed.
        new FileOutputStream(new File(pips, "Heart.png")).close();
        // a zip without its icon is not listed
        zip(new File(pips, "Lone.zip"), "config.json", "{}");
        server = MaterialServer.start(tmp.getRoot());
        // The host is set after the server starts and before the loader and presenter are built.
        System.setProperty("materials.host", server.getBaseUrl());

        FakeView view = new FakeView(app);
        PipRemotePresenter presenter = new PipRemotePresenter(
                new ThreadedPipLoader(null, OnlinePipLoader.getInstance2(app)), view);
        // release() is the only presenter call before the wait for the listing.
        presenter.release();
        // Exactly one item is expected, because Lone.zip has no icon.
        waitFor(() -> {
            synchronized (view.shown) {
                return view.shown.size() == 1;
            }
        });
        assertTrue(view.finish);
        PIPRes frame = view.shown.get(0);
        assertEquals("Heart", frame.getName());
        // startsWith allows for anything appended after the icon's path.
        assertTrue(frame.getUrl().startsWith(server.getBaseUrl() + "/files/pips/Heart.png"));
        assertFalse(frame.isDownloaded());

        presenter.selectItem(0);
        // The frame is not yet downloaded, so selecting it returns nothing at once.
        assertNull(view.result);
        waitFor(() -> view.finished.contains(0));
        assertTrue(frame.isDownloaded());
        assertTrue(new File(frame.getResDir(), "mask.png").isFile());
        // the zip itself is removed once unpacked
        assertFalse(new File(frame.getLocalFilePath()).exists());
        // 0.25 = 100/400 and 0.75 = 600/800, from the config's rect and canvas.
        assertEquals(0.25f, frame.getNormalizedRect().left, 1e-6);
        assertEquals(0.75f, frame.getNormalizedRect().bottom, 1e-6);
        assertTrue(frame.isBlur());
        assertEquals(new File(frame.getResDir(), "overlay.png").getPath(), frame.getOverlayPath());

        // Confirming once the download is done hands the frame to returnResult.
        presenter.onSelectionConfirmed();
        assertNotNull(view.result);
        assertEquals("Heart", view.result.getName());

        // a downloaded frame is returned at once
        view.result = null;
        presenter.selectItem(0);
        assertEquals("Heart", view.result.getName());
    }
}
