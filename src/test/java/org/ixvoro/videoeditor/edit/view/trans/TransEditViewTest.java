/*
 * Robolectric tests of TransEditView. The first gives three clips disabled copies of transition 2,
 * then drives the TransToolBar, the effect switch and four buttons, and checks what the Editor
 * recorded. The second checks that the bar has one item for each transition in TransResManager and
 * that every item's icon holds a bitmap. The Editor logs each callback as a word in calls and
 * keeps the last list and transition from onTransSelected.
 */
package org.ixvoro.videoeditor.edit.view.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.widget.TransToolBar;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransEditViewTest {

    private Activity activity;

    /** Records the transition choices the panel reports. */
    static class Editor implements TransEditView.TransEditListener {
        final List<String> calls = new ArrayList<>();
        List<InputRes> lastList;
        TransRes lastTrans;

        @Override public void onBackClick() { calls.add("back"); }
        @Override public void onDoneClick() { calls.add("done"); }
        /**
         * Returns null; these tests need no current clip.
         */
        @Override public InputRes getCurrentRes() { return null; }
        @Override public void onTimeChanged(List<InputRes> list, float f) { }
        @Override public void onFullScreenClick() { calls.add("random"); }

        @Override
        public void onTransSelected(List<InputRes> list, TransRes transRes) {
            calls.add("trans");
            lastList = list;
            lastTrans = transRes;
        }

        @Override public void onPreviewRes(InputRes inputRes) { }
        @Override public void showLoading(boolean show) { }
        @Override public void onVideoPause() { }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aTransitionGoesToTheSelectedClipsAndRandomIsReportedAsNull() {
        // The shared TransResManager from getInstance also supplies the expected values.
        TransResManager transitions = TransResManager.getInstance(activity);
        List<InputRes> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            InputRes res = new InputRes();
            res.type = 2;
            // Each clip gets its own disabled copy of transition 2, so the switch test starts from
            // off and its changes stay per clip.
            TransRes trans = transitions.getByIndex(2).copy();
            trans.setEnabled(false);
            res.setTransRes(trans);
            list.add(res);
        }
        // The 0 argument is passed as it stands.
        TransEditView view = new TransEditView(activity, 0);
        activity.setContentView(view);
        view.setSrcOperator(new SlideshowManager(list));
        Editor editor = new Editor();
        view.setImageListViewRandomListener(editor);
        shadowOf(Looper.getMainLooper()).idle();

        TransToolBar bar = view.findViewById(R.id.trans_tool_bar);
        // index 0 is "Random", handed on as null (the editor then picks one for each clip); "None" goes as itself
        bar.handleItemClick(null, 0, 0);
        // Only list.get(0) is reported, so the first clip starts out selected.
        assertEquals(Arrays.asList(list.get(0)), editor.lastList);
        assertNull(editor.lastTrans);
        bar.handleItemClick(null, 1, 0);
        // The reported TransRes must equal the manager's own entry at the same index.
        assertEquals(transitions.getByIndex(1), editor.lastTrans);
        bar.handleItemClick(null, 2, 0);
        assertEquals(transitions.getByIndex(2), editor.lastTrans);

        // the effect switch turns the selected clips' transitions on, then off
        View effect = view.findViewById(R.id.trans_effect_all);
        // The first press enables only clip 0's transition, clip 1 stays off, and the switch shows
        // as not selected; a second press reverses both.
        effect.performClick();
        assertTrue(list.get(0).getTransition().isEnabled());
        assertFalse(list.get(1).getTransition().isEnabled());
        assertFalse(effect.isSelected());
        effect.performClick();
        assertFalse(list.get(0).getTransition().isEnabled());
        assertTrue(effect.isSelected());

        // trans_back reports back, trans_done done, trans_full random through onFullScreenClick,
        // and trans_save done again.
        view.findViewById(R.id.trans_back).performClick();
        view.findViewById(R.id.trans_done).performClick();
        view.findViewById(R.id.trans_full).performClick();
        view.findViewById(R.id.trans_save).performClick();
        // Three "trans" entries come from the three bar clicks; the effect switch adds nothing to
        // calls.
        assertEquals(Arrays.asList("trans", "trans", "trans", "back", "done", "random", "done"), editor.calls);
    }

    @Test
    public void everyTransitionOfTheBarShowsItsIconFromTheAssets() {
        TransEditView view = new TransEditView(activity, 0);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        TransToolBar bar = view.findViewById(R.id.trans_tool_bar);
        // One child for each transition the manager counts.
        assertEquals(TransResManager.getInstance(activity).getCount(), bar.getChildCount());
        for (int i = 0; i < bar.getChildCount(); i++) {
            View item = bar.getChildAt(i);
            ImageView icon = item.findViewById(R.id.trans_icon);
            // The item's name is the failure message, so a missing icon names its transition.
            assertNotNull(((TextView) item.findViewById(R.id.trans_name)).getText().toString(),
                    ((BitmapDrawable) icon.getDrawable()).getBitmap());
        }
    }
}
