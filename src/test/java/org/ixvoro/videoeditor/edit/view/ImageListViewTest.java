/*
 * Tests the two clip strips, `ImageListView` and `ImageListView2`, inside a plain Activity at 480
 * x 600. Each test wraps colour slides in a `SlideshowManager`, attaches them with
 * `setInputOperator` and lays the view out again so the grid has cells. It then acts through touch
 * events, item clicks and buttons. The `Editor` listener records what the strip reports, and the
 * tests also check the strip's selection and the manager's list. The order show, listener,
 * operator, relayout must come before any grid child is read.
 */
package org.ixvoro.videoeditor.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageListViewTest {

    /**
     * A fresh Activity is built before each test, so no views carry over between tests.
     */
    private Activity activity;

    /** Records what the clip list reports to the editor. */
    static class Editor implements ImageListView.ImageListViewListener {
        /**
         * Calls are recorded as strings in the order they arrive, so a test can compare the whole
         * sequence.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void onItemSelected(int index) { calls.add("selected " + index); }
        @Override public void onItemDeleted(int index) { calls.add("deleted " + index); }
        @Override public void onDragStart() { calls.add("drag start"); }
        @Override public void onDragFinished() { calls.add("drag finished"); }
        @Override public void onAddClick() { calls.add("add"); }
    }

    /** Colour slides (type 2): the cells show their colour, nothing is loaded. */
    static List<InputRes> slides(int n) {
        // Each slide gets a different red level, 0, 40 and 80 for three slides.
        List<InputRes> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            InputRes res = new InputRes();
            res.type = 2;
            res.backgroundColor = Color.rgb(40 * i, 0, 0);
            list.add(res);
        }
        return list;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The layout is measured and placed by hand at an exact 480 x 600. Idling afterwards runs what
     * the view posted while being attached.
     */
    private <T extends View> T show(T view) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(480, 600));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 600);
        idle();
        return view;
    }

    /**
     * Repeats the layout at the root's current size, so the grid creates cells for data set after
     * `show`.
     */
    private static void relayout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    private static void touch(View grid, int action, View cell) {
        // Down time and event time are the same, and the point is the cell's centre in grid
        // coordinates.
        long t = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        grid.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(AbsListView grid, int position) {
        // `getChildAt` is indexed from the first visible position, which is subtracted here.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
    }

    @Test
    public void longPressAndDragOntoAnotherClipMovesIt() {
        List<InputRes> list = slides(3);
        List<InputRes> before = new ArrayList<>(list);
        SlideshowManager manager = new SlideshowManager(list);
        ImageListView view = show(new ImageListView(activity, null));
        Editor editor = new Editor();
        view.setImageListViewListener(editor);
        view.setInputOperator(manager);
        relayout(view);

        AbsListView grid = view.findViewById(R.id.imagelist_grid);
        // three clips and the add cell
        assertEquals(4, grid.getChildCount());
        // The press starts on clip 0.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // the drag starts after a one second press
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        // the add cell takes no clip
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(3));
        // The drop lands on the add cell. Clip 0 ends up after clip 1, the last clip it was moved
        // over, which gives the order 1, 0, 2.
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(3));

        assertEquals(Arrays.asList("drag start", "drag finished"), editor.calls);
        // the move is queued on the slideshow and runs with its pending tasks
        assertEquals(before, manager.getResList());
        // The move only shows in the list after the pending tasks run.
        manager.runPendingTasks();
        assertEquals(Arrays.asList(before.get(1), before.get(0), before.get(2)), manager.getResList());
    }

    @Test
    public void deleteButtonReportsTheClipAndDropsItFromTheSelection() {
        List<InputRes> list = slides(3);
        SlideshowManager manager = new SlideshowManager(list);
        ImageListView view = show(new ImageListView(activity, null));
        Editor editor = new Editor();
        view.setImageListViewListener(editor);
        view.setInputOperator(manager);
        relayout(view);
        // The count label reads "3 clips" for the three slides.
        assertEquals("3 clips", ((TextView) view.findViewById(R.id.imagelist_count)).getText().toString());

        view.setCurSelect(1);
        assertEquals(Arrays.asList(list.get(1)), view.getSelectList());
        relayout(view);
        AbsListView grid = view.findViewById(R.id.imagelist_grid);
        // The delete button inside cell 1 is pressed.
        grid.getChildAt(1).findViewById(R.id.resource_del).performClick();

        assertEquals(Arrays.asList("deleted 1"), editor.calls);
        assertTrue(view.getSelectList().isEmpty());
        // removing the clip is the editor's job
        assertEquals(3, manager.getResCount());
    }

    @Test
    public void transitionListSelectsOneClipOrSeveralAndTheSelectButtonCycles() {
        List<InputRes> list = slides(3);
        SlideshowManager manager = new SlideshowManager(list);
        ImageListView2 view = show(new ImageListView2(activity, null));
        Editor editor = new Editor();
        view.setImageListViewListener(editor);
        view.setInputOperator(manager);
        relayout(view);
        AbsListView grid = view.findViewById(R.id.imagelist_grid);
        Button select = view.findViewById(R.id.imagelist_select);
        assertEquals("Select", select.getText().toString());
        // the first clip starts selected
        assertEquals(Arrays.asList(list.get(0)), view.getSelectList());

        // one at a time: a tap moves the selection
        tap(grid, 2);
        // With one-at-a-time selection, a tap replaces the selection instead of adding to it.
        assertEquals(Arrays.asList(list.get(2)), view.getSelectList());
        relayout(view);

        // several: the select button turns multi-selection on, taps add clips
        select.performClick();
        // Idling runs the posted work, so the button's label has changed before it is read.
        idle();
        assertEquals("Select all", select.getText().toString());
        // In multi-selection, tapping clip 0 appends it after clip 2, keeping the order of the
        // taps.
        tap(grid, 0);
        relayout(view);
        assertEquals(Arrays.asList(list.get(2), list.get(0)), view.getSelectList());
        // tapping a selected clip drops it and reports the last clip still selected
        tap(grid, 0);
        assertEquals(Arrays.asList(list.get(2)), view.getSelectList());
        // Only the last three calls are compared, because earlier selections were reported too.
        assertEquals(Arrays.asList("selected 2", "selected 0", "selected 2"), editor.calls.subList(editor.calls.size() - 3, editor.calls.size()));

        // the third press clears everything and returns to one at a time
        select.performClick();
        // The label cycles Select, Select all, Cancel; the press after Cancel empties the
        // selection and shows Select again.
        idle();
        assertEquals("Cancel", select.getText().toString());
        select.performClick();
        idle();
        assertEquals("Select", select.getText().toString());
        assertTrue(view.getSelectList().isEmpty());
    }

    /** Presses the select button three times (several, all, none) and returns the selection then. */
    private static List<InputRes> clearWithSelectButton(View view) {
        Button select = view.findViewById(R.id.imagelist_select);
        for (int i = 0; i < 3; i++) {
            select.performClick();
            idle();
        }
        // Casts to whichever of the two strips the view is, to reach its `getSelectList`.
        return view instanceof ImageListView ? ((ImageListView) view).getSelectList()
                : ((ImageListView2) view).getSelectList();
    }

    @Test
    public void setCurSelectPicksTheClipAfterTheSelectionWasClearedOrTheClipsSetAgain() {
        List<InputRes> list = slides(3);
        SlideshowManager manager = new SlideshowManager(list);
        ImageListView view = show(new ImageListView(activity, null));
        view.setInputOperator(manager);
        relayout(view);
        view.setCurSelect(2);
        assertEquals(Arrays.asList(list.get(2)), view.getSelectList());

        // cleared by the select button, then the player's clip 2 is selected again
        assertTrue(clearWithSelectButton(view).isEmpty());
        // An empty selection does not stop `setCurSelect` from picking clip 2 again.
        view.setCurSelect(2);
        assertEquals(Arrays.asList(list.get(2)), view.getSelectList());

        // the clips set again start on the first; clip 2 can then be selected
        view.setInputOperator(manager);
        // Setting the same operator again resets the selection to the first clip.
        assertEquals(Arrays.asList(list.get(0)), view.getSelectList());
        view.setCurSelect(2);
        assertEquals(Arrays.asList(list.get(2)), view.getSelectList());

        // the transition list does the same
        ImageListView2 view2 = show(new ImageListView2(activity, null));
        // A new `ImageListView2` is shown, attached to the same manager and laid out before its
        // selection is used.
        view2.setInputOperator(manager);
        relayout(view2);
        view2.setCurSelect(1);
        assertTrue(clearWithSelectButton(view2).isEmpty());
        view2.setCurSelect(1);
        assertEquals(Arrays.asList(list.get(1)), view2.getSelectList());
        view2.setInputOperator(manager);
        view2.setCurSelect(1);
        assertEquals(Arrays.asList(list.get(1)), view2.getSelectList());
        // cleared as the transition panel's reset does
        view2.clearSelection();
        // After `clearSelection`, `setCurSelect` still picks clip 1.
        view2.setCurSelect(1);
        assertEquals(Arrays.asList(list.get(1)), view2.getSelectList());
    }
}
