/*
 * Builds a BaseEditView over three 2000 ms slides with a listener that records each callback as a
 * string in events, then presses its buttons. The listener reports slide 0 as the current image
 * and applies durations itself in milliseconds, so the tests can read both the recorded calls and
 * the changed slides. The tests check the time editor, which one button opens and closes, a
 * duration going to one slide or to all, copying, and the two move buttons.
 */
package org.ixvoro.slideshow.edit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseEditViewTest {

    // the drag grid reads the status bar from its Activity
    private final Context context = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks in call order; each test compares its toString with the expected sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Handed to the view through setSrcList; the copy test relies on the view changing this very
     * list.
     */
    private final List<VideoImageRes> srcList = new ArrayList<>();

    /**
     * Appends three slides on each call, so a test must call it once to get exactly three.
     */
    private BaseEditView editView() {
        for (int i = 0; i < 3; i++) {
            VideoImageRes res = new VideoImageRes();
            res.imagePath = "/img" + i + ".jpg";
            res.setDuration(2000);
            srcList.add(res);
        }
        BaseEditView view = new BaseEditView(context);
        view.setSrcList(srcList);
        view.setBaseEditViewChangedListener(new BaseEditView.EditViewListener() {
            @Override
            public void moveLeft() {
                events.add("left");
            }

            @Override
            public void moveRight() {
                events.add("right");
            }

            @Override
            public VideoImageRes getCurrentImage() {
                return srcList.get(0);
            }

            @Override
            public void setDurationForImages(List<VideoImageRes> imgs, float duration) {
                for (VideoImageRes res : imgs) {
                    // The duration arrives in seconds and is stored in milliseconds: 3.0 becomes
                    // 3000.
                    res.setDuration((int) (duration * 1000));
                }
                events.add("duration " + imgs.size() + " " + duration);
            }

            @Override
            public void onImagesChanged() {
                events.add("changed");
            }

            @Override
            public Bitmap getCurrentBitmap() {
                return null;
            }

            @Override
            public void selectImage(VideoImageRes image) {
            }
        });
        return view;
    }

    @Test
    public void durationGoesToTheSelectedSlideOrToAllWithTheSwitch() {
        BaseEditView view = editView();
        view.findViewById(R.id.time_edit_entry_button).performClick();
        // the editor is added on top of the panel
        FrameLayout root = view.findViewById(R.id.root);
        // Taking the last child relies on the editor being the most recently added view.
        TimeEditView editor = (TimeEditView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(true, view.isTimeEditShowing());

        TimeSeekBar bar = editor.findViewById(R.id.time_seekbar);
        SeekBar seekBar = bar.findViewById(R.id.time_progress);
        // The seek bar is driven through its own callbacks in the order of a drag: start, change,
        // stop. Only one duration event results, for the single current slide.
        bar.onStartTrackingTouch(seekBar);
        // Progress 6 comes out as 3.0 s in the recorded event.
        seekBar.setProgress(6);
        bar.onStopTrackingTouch(seekBar);
        // Slide 0, the one getCurrentImage returns, gets 3000 ms; slide 1 keeps its 2000.
        assertEquals(3000, srcList.get(0).getDuration());
        assertEquals(2000, srcList.get(1).getDuration());

        ((Switch) editor.findViewById(R.id.switch_button)).setChecked(true);
        // Turning the switch on re-applies the current 3.0 s to all three slides, the second
        // recorded event.
        assertEquals(3000, srcList.get(2).getDuration());
        assertEquals("[duration 1 3.0, duration 3 3.0]", events.toString());

        // a second press closes the editor
        view.findViewById(R.id.time_edit_entry_button).performClick();
        assertEquals(false, view.isTimeEditShowing());
        // Closing removes the editor from the view tree, so its seek bar can no longer be found.
        assertNull(view.findViewById(R.id.time_seekbar));
    }

    @Test
    public void copyPutsTheCopyBeforeTheSelectedSlide() {
        BaseEditView view = editView();
        VideoImageRes first = srcList.get(0);
        // The copy is a new object inserted at index 0 with the same imagePath, pushing the
        // original to index 1; only onImagesChanged is called.
        view.findViewById(R.id.copy_image_button).performClick();
        assertEquals(4, srcList.size());
        assertSame(first, srcList.get(1));
        assertNotSame(first, srcList.get(0));
        assertEquals(first.imagePath, srcList.get(0).imagePath);
        assertEquals("[changed]", events.toString());
    }

    @Test
    public void moveButtonsGoToTheListener() {
        BaseEditView view = editView();
        // Each move button calls its listener method once, left then right.
        view.findViewById(R.id.move_left_button).performClick();
        view.findViewById(R.id.move_right_button).performClick();
        assertEquals("[left, right]", events.toString());
    }
}
