/*
 * Robolectric tests of the cut panel that BaseCutView opens. Each test builds clips with clip(),
 * puts them in a SlideshowManager and opens the view through open() with a recording Editor as its
 * listener. It then drives showCutView and setCurSel and checks the panel's child count, its
 * visibility, the duration text and what the Editor recorded. The first range shown follows the
 * Editor's current clip, so current is set before the panel opens.
 */
package org.ixvoro.videoeditor.edit.view.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseCutViewTest {

    private Activity activity;

    /** Records what the cut panel asks of the editor. */
    static class Editor implements BaseCutView.CutViewListener {
        /**
         * Clip handed back by getCurrentRes; each test sets it before showCutView.
         */
        InputRes current;
        /**
         * Counts onVideoPause calls; one showCutView is expected to add exactly one.
         */
        int pauses;
        /**
         * Each onCutChanged appends "start..end", so an empty list means the panel reported no cut
         * at all.
         */
        final ArrayList<String> cuts = new ArrayList<>();

        @Override public void onVideoPause() { pauses++; }
        @Override public InputRes getCurrentRes() { return current; }
        @Override public void onCutChanged(InputRes curSel, int playPosition, int start, int end) {
            cuts.add(start + ".." + end);
        }
        @Override public void onConfirm() { }
        @Override public void onCancel() { }
    }

    /**
     * Builds an InputRes from a type, start and end times in ms and a value stored as
     * sourceOffset. In these tests type 0 is used for videos and type 1 for photos.
     */
    static InputRes clip(int type, long start, long end, long length) {
        InputRes res = new InputRes();
        res.type = type;
        res.startTime = start;
        res.endTime = end;
        res.sourceOffset = length;
        return res;
    }

    @Before
    public void setUp() {
        // A fresh, fully set-up Activity for each test gives every view a window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The view is attached to the activity first, then given the manager and the listener. The
     * main looper is idled last so work posted while wiring it has run before any check.
     */
    private BaseCutView open(SlideshowManager manager, Editor editor) {
        BaseCutView view = new BaseCutView(activity);
        activity.setContentView(view);
        view.setInputOperator(manager);
        view.setBaseEditViewChangedListener(editor);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Reads the duration label inside the cut view; the tests match only its ending.
     */
    private static String duration(View cut) {
        return ((TextView) cut.findViewById(R.id.duration)).getText().toString();
    }

    @Test
    public void cutPanelTakesTheSelectedClipsRangeAndHidesForClipsOutsideTheSelection() {
        // video runs from 2000 to 0 ms on a 10000 length, an end before its start. video2 runs
        // from 1000 to 4000, which is 3 s. photo has type 1 and end -1.
        InputRes video = clip(0, 2000, 0, 10000);
        InputRes video2 = clip(0, 1000, 4000, 6000);
        InputRes photo = clip(1, 0, -1, 0);
        SlideshowManager manager = new SlideshowManager(new ArrayList<>(Arrays.asList(video, video2, photo)));
        Editor editor = new Editor();
        editor.current = video;
        BaseCutView view = open(manager, editor);

        view.showCutView();
        FrameLayout content = view.findViewById(R.id.content_part);
        // The first open adds exactly one cut child to content_part.
        assertEquals(1, content.getChildCount());
        View cut = content.getChildAt(0);
        assertEquals(1, editor.pauses);
        // an end before the start means no cut yet: the range runs from 2 s to the clip's end
        assertTrue(duration(cut), duration(cut).endsWith("00:08.0"));

        // the second clip, selected in the list, brings its own range into the open panel
        view.getImgListView().setCurSelect(1);
        view.setCurSel(video2);
        assertEquals(View.VISIBLE, cut.getVisibility());
        assertTrue(duration(cut), duration(cut).endsWith("00:03.0"));

        // a clip outside the selection hides the panel
        view.setCurSel(photo);
        // photo sits at index 2 while the list selects index 1, so the cut view stays a child but
        // is hidden.
        assertEquals(View.GONE, cut.getVisibility());

        // a second open while the panel exists builds nothing new
        view.showCutView();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void selectingAClipOfAnotherLengthInTheOpenPanelLeavesItsCutAlone() {
        // Unlike the first test, video has a real end of 8000, so only selection can cause a
        // report.
        InputRes video = clip(0, 2000, 8000, 10000);
        InputRes video2 = clip(0, 1000, 4000, 6000);
        SlideshowManager manager = new SlideshowManager(new ArrayList<>(Arrays.asList(video, video2)));
        Editor editor = new Editor();
        editor.current = video;
        BaseCutView view = open(manager, editor);
        view.showCutView();

        view.getImgListView().setCurSelect(1);
        view.setCurSel(video2);
        // showing the second clip's range is no edit of it
        assertEquals("[]", editor.cuts.toString());
    }

    @Test
    public void photosGetNoCutPanel() {
        InputRes photo = clip(1, 0, -1, 0);
        SlideshowManager manager = new SlideshowManager(new ArrayList<>(Arrays.asList(photo)));
        Editor editor = new Editor();
        editor.current = photo;
        BaseCutView view = open(manager, editor);

        view.showCutView();
        FrameLayout content = view.findViewById(R.id.content_part);
        // No cut child is added for a type-1 clip.
        assertEquals(0, content.getChildCount());
        // playback is paused before the clip is checked
        assertEquals(1, editor.pauses);
    }
}
