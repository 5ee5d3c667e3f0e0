/*
 * Robolectric tests that drive ImageListView, the editor's slide grid, through touches, clicks and
 * its select button, then check both the caller's list and what the listener heard. slides(n)
 * builds the data, and listView wraps it: it registers a listener that appends short strings to
 * the shared events list, sets the source list, and lays the view out at 320×480 so the GridView
 * creates its cells. touch then sends a MotionEvent at the centre of one cell to the grid. The
 * assertions compare srcList itself, so reorders show up in the caller's own list object.
 */
package org.ixvoro.slideshow.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageListViewTest {

    // the drag grid reads the status bar from its Activity
    private final Context context = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Listener calls in arrival order; ArrayList.toString gives "[drag, order]", the form the
     * assertions compare against. JUnit builds a fresh test instance per method, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each slide gets a distinct path, /img0.jpg, /img1.jpg, and so on, and the same 2000
     * duration, so only their position tells them apart.
     */
    private static List<VideoImageRes> slides(int n) {
        List<VideoImageRes> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            VideoImageRes res = new VideoImageRes();
            res.imagePath = "/img" + i + ".jpg";
            res.setDuration(2000);
            list.add(res);
        }
        return list;
    }

    private ImageListView listView(List<VideoImageRes> srcList) {
        ImageListView view = new ImageListView(context, null);
        view.setImageListViewListener(new ImageListView.ImageListViewListener() {
            @Override
            public void onCloseClick() {
                events.add("close");
            }

            @Override
            public void onDragStart() {
                events.add("drag");
            }

            @Override
            public void onOrderChanged() {
                events.add("order");
            }

            @Override
            public void onItemRemove(int index) {
                events.add("remove " + index);
            }

            @Override
            public void onItemClick2(int index) {
                events.add("click " + index);
            }
        });
        // The list is set before measuring so the adapter already has items when the grid lays out
        // its children.
        view.setSrcList(srcList);
        // Without measure and layout the grid would have no child views, getChildAt would return
        // null, and touch would have no coordinates to aim at.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 480);
        return view;
    }

    /**
     * getLeft and getTop of a child are relative to its parent, so when at is a cell of v the
     * event lands at that cell's centre in v's coordinates; for example, a cell at left 0 and
     * width 100 gives x = 50. The event is recycled once dispatch returns.
     */
    private static void touch(View v, int action, View at) {
        long t = SystemClock.uptimeMillis();
        float x = at.getLeft() + at.getWidth() / 2f;
        float y = at.getTop() + at.getHeight() / 2f;
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void dragAfterALongPressMovesTheSlide() {
        List<VideoImageRes> srcList = slides(3);
        List<VideoImageRes> before = new ArrayList<>(srcList);
        ImageListView view = listView(srcList);
        GridView grid = view.findViewById(R.id.edit_view_grid);
        // three slides and the "add" cell
        assertEquals(4, grid.getChildCount());

        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // The finger stays down while the main looper's clock moves 1100 ms, so the press counts
        // as a long press before the move starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));

        // Slide 0 dropped on cell 2 lands at index 2 and the other two shift left, giving [1, 2,
        // 0].
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), srcList);
        assertEquals("[drag, order]", events.toString());
    }

    @Test
    public void theAddCellCannotBeDraggedNorTakeADraggedSlide() {
        List<VideoImageRes> srcList = slides(2);
        List<VideoImageRes> before = new ArrayList<>(srcList);
        ImageListView view = listView(srcList);
        GridView grid = view.findViewById(R.id.edit_view_grid);

        // With two slides, cell 1 is the last slide and cell 2 is the "add" cell, so this drags a
        // slide onto the add cell.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        assertEquals(before, srcList);

        // Second case: a long press on the add cell and a move to slide 0 must not start any
        // reorder either.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(0));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(0));
        assertEquals(before, srcList);
        assertFalse(events.contains("order"));
    }

    @Test
    public void deleteReportsTheSlideAndDropsItFromTheSelection() {
        List<VideoImageRes> srcList = slides(3);
        ImageListView view = listView(srcList);
        GridView grid = view.findViewById(R.id.edit_view_grid);
        // the first slide starts selected
        assertEquals(Arrays.asList(srcList.get(0)), view.getSelectList());

        // Only the delete button inside the first cell is clicked; the listener gets its index and
        // the selection loses that slide.
        grid.getChildAt(0).findViewById(R.id.btn_del).performClick();
        assertEquals("[remove 0]", events.toString());
        assertTrue(view.getSelectList().isEmpty());
        // the "add" cell has no delete button
        assertEquals(View.INVISIBLE, grid.getChildAt(3).findViewById(R.id.btn_del).getVisibility());
    }

    @Test
    public void selectButtonGoesFromSingleToMultiToAllAndBack() {
        List<VideoImageRes> srcList = slides(3);
        ImageListView view = listView(srcList);
        GridView grid = view.findViewById(R.id.edit_view_grid);
        View select = view.findViewById(R.id.bt_selectall);

        // single selection: a tap replaces the selection
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(Arrays.asList(srcList.get(2)), view.getSelectList());

        // Idling after each press runs whatever the click posted to the main looper before the
        // next tap is checked.
        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // In multi mode a tap adds to the selection, which keeps tap order: slide 2 first, then
        // slide 0.
        assertEquals(Arrays.asList(srcList.get(2), srcList.get(0)), view.getSelectList());

        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(srcList, view.getSelectList());

        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.getSelectList().isEmpty());
        assertFalse(select.isSelected());
        // After the full cycle, the adapter still serves the same first slide object, so none of
        // the selection modes changed the list itself.
        assertSame(srcList.get(0), ((org.ixvoro.slideshow.imagelist.ImageListAdapter) grid.getAdapter()).getItem(0));
    }

    @Test
    public void setCurSelectPicksTheSlideAfterTheSelectionWasClearedOrTheListSetAgain() {
        List<VideoImageRes> srcList = slides(3);
        ImageListView view = listView(srcList);
        View select = view.findViewById(R.id.bt_selectall);
        // setCurSelect sets the single selection directly by index, without a tap.
        view.setCurSelect(2);
        assertEquals(Arrays.asList(srcList.get(2)), view.getSelectList());

        // the select button's third press clears the selection; the player then selects slide 2 again
        for (int i = 0; i < 3; i++) {
            select.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(view.getSelectList().isEmpty());
        view.setCurSelect(2);
        assertEquals(Arrays.asList(srcList.get(2)), view.getSelectList());

        // the list set again starts on its first slide; slide 2 can then be selected
        view.setSrcList(srcList);
        assertEquals(Arrays.asList(srcList.get(0)), view.getSelectList());
        view.setCurSelect(2);
        assertEquals(Arrays.asList(srcList.get(2)), view.getSelectList());
    }
}
