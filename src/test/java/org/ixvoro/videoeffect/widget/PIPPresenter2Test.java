/*
 * Robolectric test of PIPPresenter2's store strip. A frame with an empty local folder and a
 * download URL that no server in the test answers is passed in through onPipsLoaded. The frame is
 * then tapped with touch events at the centre of its cell, and OK is pressed on the dialog that
 * opens. The selection listener must receive nothing, since OK closes the dialog before any
 * download has ended.
 */
package org.ixvoro.videoeffect.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.videoeffect.R;
import org.ixvoro.videoeffect.pip.PIPRes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PIPPresenter2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A frame not yet downloaded is tapped, and OK closes the download dialog before it ends: nothing is selected. */
    @Test
    public void okDuringTheFirstDownloadSelectsNothing() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<PIPRes> selected = new ArrayList<>();
        PIPPresenter2 presenter = new PIPPresenter2(activity);
        // Every frame handed to the listener lands in selected, so an empty list means no
        // selection.
        presenter.setOnPIPSelectedListener(selected::add);
        // The store view is set as content so it gets laid out and the strip has child views to
        // hit.
        activity.setContentView(presenter.getStoreView());
        PIPRes frame = new PIPRes();
        frame.setName("Heart");
        frame.setLocalDir(tmp.newFolder("Heart").getPath());
        frame.setZipPath(new File(tmp.getRoot(), "Heart.zip").getPath());
        frame.setDataZip("http://localhost:9/Heart.zip");
        List<PIPRes> pips = new ArrayList<>();
        pips.add(frame);
        presenter.onPipsLoaded(pips);
        // Idling lets the adapter update and layout run before the children are read.
        ShadowLooper.idleMainLooper();

        RecyclerView strip = presenter.getStoreView().findViewById(R.id.recycler_pip);
        View first = strip.getChildAt(0);
        // The centre of the first cell, in the strip's coordinates, where dispatchTouchEvent on
        // the strip routes the events.
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up comes 50 ms later, making a short tap; the
        // metastate is 0.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));

        // The latest dialog is the download dialog that the tap opened.
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        // OK is pressed before the download can have completed.
        download.findViewById(R.id.ok_button).performClick();
        assertFalse(download.isShowing());
        assertTrue(selected.isEmpty());
    }
}
