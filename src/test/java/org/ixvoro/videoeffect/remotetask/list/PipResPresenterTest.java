/*
 * Robolectric test of PipResPresenter over frames already on disk. ListLoader answers
 * synchronously with a copy of the PIPRes list it was given; each frame has a real folder and
 * config.json under the temporary root. The activity's intent names the frame in use through
 * "used_name", and the saved order is set with LocalPipLoader before the presenter is built. The
 * presenter then reports to FakeView: names through showItems, the in-use index through
 * setSelected and deletions through onItemRemoved. After each change the test reads the order back
 * with LocalPipLoader.getSortOrder.
 */
package org.ixvoro.videoeffect.remotetask.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.pip.LocalPipLoader;
import org.ixvoro.pip.PipLoader;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PipResPresenterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The downloaded-frames screen as the presenter drives it. */
    static class FakeView implements RemoteTaskView {
        final Context context;
        final List<String> shown = new ArrayList<>();
        final List<Integer> removed = new ArrayList<>();
        /**
         * Starts at −1, so a selection that is never set fails the check for 2.
         */
        int selected = -1;

        FakeView(Context context) {
            this.context = context;
        }

        @Override public void setPresenter(RemoteTaskPresenter presenter) { presenter.setValue(this, false); }
        @Override public void showLoading() { }
        @Override public void onItemRemoved(int index) { removed.add(index); }
        @Override public void showItems(List<PIPRes> items) {
            // Records names only, appending them on every call.
            for (PIPRes item : items) shown.add(item.getName());
        }
        @Override public Context getContext() { return context; }
        @Override public void reset() { }
        @Override public void setSelected(int i) { selected = i; }
    }

    /** A loader that answers at once with the frames given. */
    static class ListLoader implements PipLoader {
        final List<PIPRes> pips;

        ListLoader(List<PIPRes> pips) {
            this.pips = pips;
        }

        @Override public void init(Context context) { }
        @Override public void loadPips(Context context, int type, PipLoadCallback callback) {
            // The presenter must ask for type 1; any other type fails the test inside the loader.
            assertEquals(1, type);
            // Hands over a copy, so the presenter can reorder it without touching the test's list.
            callback.onPipsLoaded(new ArrayList<>(pips));
        }
        @Override public void destroy() { }
    }

    private PIPRes frame(String name) throws Exception {
        // newFolder fails if the folder already exists, so each name is used once per test.
        File dir = tmp.newFolder(name);
        // The folder and config file are real, so deletion has something to remove and
        // isDownloaded can be checked before and after.
        assertTrue(new File(dir, "config.json").createNewFile());
        PIPRes res = new PIPRes();
        res.setName(name);
        res.setLocalDir(dir.getPath());
        res.setConfigPath(new File(dir, "config.json").getPath());
        // The zip path names a file that is never created.
        res.setZipPath(new File(tmp.getRoot(), name + ".zip").getPath());
        return res;
    }

    /**
     * The list follows the saved order and marks the frame in use; that frame cannot be deleted,
     * another one is deleted from disk and from the saved order; a drag saves the new order.
     */
    @Test
    public void ordersGuardsInUseFrameAndDeletes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("used_name", "B")).setup().get();
        // Names sit between semicolons, with one at each end: C, then A, then B.
        LocalPipLoader.saveSortOrder(activity, ";C;A;B;");
        PIPRes a = frame("A");
        PIPRes b = frame("B");
        PIPRes c = frame("C");
        FakeView view = new FakeView(activity);
        PipResPresenter presenter = new PipResPresenter(new ListLoader(Arrays.asList(a, b, c)), view, activity);

        presenter.release();
        assertEquals(Arrays.asList("C", "A", "B"), view.shown);
        // B is the frame in use, at index 2 of C, A, B.
        assertEquals(2, view.selected);

        // Index 2 is B, the frame in use, so deletion is refused with a toast and nothing is
        // removed.
        presenter.deleteItem(2);
        assertEquals("This frame is in use and cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(view.removed.isEmpty());
        assertTrue(b.isDownloaded());

        // Index 1 is A: it leaves the view, its folder is deleted and the order becomes ";C;B;".
        presenter.deleteItem(1);
        assertEquals(Arrays.asList(1), view.removed);
        assertFalse(a.isDownloaded());
        assertFalse(new File(tmp.getRoot(), "A").exists());
        assertEquals(";C;B;", LocalPipLoader.getSortOrder(activity));

        // Moving index 0 to 1 swaps C and B, giving ";B;C;".
        presenter.moveItem(0, 1);
        assertEquals(";B;C;", LocalPipLoader.getSortOrder(activity));
    }
}
