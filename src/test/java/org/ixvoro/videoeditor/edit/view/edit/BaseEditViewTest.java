/*
 * Robolectric tests of BaseEditView's fit-and-background pop-up, of FitBgDialogView on its own and
 * of the zoom-and-pan editor. Each test fills a SlideshowManager with InputRes clips and opens the
 * view through open() with a recording Editor. It then clicks views by id and idles the main
 * looper so posted work runs before the checks. The Editor writes each fit or background report as
 * a string in calls and keeps the list that came with it in lastList. That lets a test check both
 * the order of reports and the clips they were for.
 */
package org.ixvoro.videoeditor.edit.view.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.fitbackground.FitBgDialogView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseEditViewTest {

    private Activity activity;

    /** Records the fit and background choices the edit panel reports. */
    static class Editor implements BaseEditView.EditViewListener {
        /**
         * Returned from getCurrentRes; the pop-up takes its starting fit mode and blur size from
         * this clip.
         */
        InputRes current;
        int pauses;
        final List<String> calls = new ArrayList<>();
        /**
         * List passed with the latest fit or background report.
         */
        List<InputRes> lastList;

        @Override public void onTimeChanged(List<InputRes> list, float timeS) { }
        @Override public void onReverseVideo(InputRes inputRes) { }
        @Override public InputRes getCurrentRes() { return current; }
        @Override public void onConfirm() { }
        @Override public void onImageViewClosed(InputRes inputRes) { }
        @Override public void onCutConfirmed(InputRes res, int startTime, int endTime, int total) { }

        @Override
        public void onFitBgChanged(List<InputRes> list, boolean blur, int blurPx, int bgColor) {
            lastList = list;
            // The colour goes in as hex, so opaque black reads ff000000.
            calls.add("bg " + blur + " " + blurPx + " " + Integer.toHexString(bgColor));
        }

        @Override
        public void onFitTypeChanged(List<InputRes> list, int fitType) {
            lastList = list;
            calls.add("fit " + fitType);
        }

        @Override public void onVideoPause() { pauses++; }
        @Override public void setLoading(boolean loading) { }
        @Override public void onUndo() { }
        @Override public void onRedo() { }
        @Override public void onRotateChanged(List<InputRes> list, int angle, boolean h, boolean v) { }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the cut test's open(), this does not idle the looper; callers idle when they need
     * posted work done.
     */
    private BaseEditView open(SlideshowManager manager, Editor editor) {
        BaseEditView view = new BaseEditView(activity);
        activity.setContentView(view);
        view.setInputOperator(manager);
        view.setBaseEditViewChangedListener(editor);
        return view;
    }

    @Test
    public void fitBackgroundPopupStartsFromTheClipAndReportsChoicesForTheSelection() {
        // first is a photo with fit mode 3 and blur size 8, the values the pop-up must start from;
        // second keeps its defaults.
        InputRes first = new InputRes();
        first.type = 1;
        first.fitMode = 3;
        first.blurSize = 8;
        InputRes second = new InputRes();
        second.type = 1;
        SlideshowManager manager = new SlideshowManager(new ArrayList<>(Arrays.asList(first, second)));

        Editor editor = new Editor();
        editor.current = first;
        BaseEditView view = open(manager, editor);
        idle();

        FrameLayout popups = view.findViewById(R.id.base_edit_popup_container);
        view.findViewById(R.id.base_edit_fit_bg).performClick();
        idle();
        // One click on the fit tool adds exactly one pop-up and pauses playback once.
        assertEquals(1, popups.getChildCount());
        assertEquals(1, editor.pauses);
        FitBgDialogView fit = (FitBgDialogView) popups.getChildAt(0);
        // the pop-up shows the current clip's fit mode
        assertTrue(fit.findViewById(R.id.fit_mode_3).isSelected());
        assertFalse(fit.findViewById(R.id.fit_mode_1).isSelected());

        // Choosing blur fill moves the selection to mode 5 and reports "fit 5".
        fit.findViewById(R.id.fill_bg_blur).performClick();
        idle();
        assertTrue(fit.findViewById(R.id.fit_mode_5).isSelected());
        assertFalse(fit.findViewById(R.id.fit_mode_3).isSelected());
        // a blur choice reports the clip's blur size over black, for the list's selection
        fit.findViewById(R.id.ll_tab_blur).performClick();
        // The blur tab reports blur true with first's stored size 8 and colour ff000000, after the
        // earlier "fit 5".
        assertEquals(Arrays.asList("fit 5", "bg true 8 ff000000"), editor.calls);
        // Only first is in the reported list.
        assertEquals(Arrays.asList(first), editor.lastList);

        // reset closes the pop-up
        fit.findViewById(R.id.iv_tab_reset).performClick();
        assertEquals(0, popups.getChildCount());

        // the tool toggles: a second press closes what the first opened
        view.findViewById(R.id.base_edit_fit_bg).performClick();
        assertEquals(1, popups.getChildCount());
        view.findViewById(R.id.base_edit_fit_bg).performClick();
        assertEquals(0, popups.getChildCount());
    }

    @Test
    public void fitPopupBlurBarMapsSizesToPercentOfTheMaximum() {
        // Built directly, with no BaseEditView, to check the seek bar mapping by itself.
        FitBgDialogView fit = new FitBgDialogView(activity);
        android.widget.SeekBar bar = fit.findViewById(R.id.seekBar);
        // 16 is the largest blur: 3 of 16 is 18 %
        fit.setBlurSize(3);
        // 3 * 100 / 16 is 18.75, and the bar shows 18, so the fraction is dropped.
        assertEquals(18, bar.getProgress());
        fit.setMaxBlurSize(20);
        fit.setBlurSize(5);
        // With the maximum at 20, 5 * 100 / 20 gives exactly 25.
        assertEquals(25, bar.getProgress());
        // a state outside 1..4 selects the last mode
        fit.setFitState(9);
        idle();
        assertTrue(fit.findViewById(R.id.fit_mode_5).isSelected());
        assertFalse(fit.findViewById(R.id.fit_mode_1).isSelected());
    }

    @Test
    public void theEditorOpensOnTheClipsStoredZoomAndPanAndKeepsThem() {
        InputRes first = new InputRes();
        first.type = 1;
        // Start keyframe: scale 2, pan (-0.4, -0.45). End keyframe: scale 2, pan (-0.35, -0.4).
        first.setStartScale(2f);
        first.setStartTrans(new PointF(-0.4f, -0.45f));
        first.setEndScale(2f);
        first.setEndTrans(new PointF(-0.35f, -0.4f));
        InputRes second = new InputRes();
        second.type = 1;
        SlideshowManager manager = new SlideshowManager(new ArrayList<>(Arrays.asList(first, second)));
        // Gives the manager's loader a 400 by 300 bitmap under first's data path.
        manager.loader.putBitmap(first.getDataPath(), Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        Editor editor = new Editor();
        editor.current = first;
        BaseEditView view = open(manager, editor);
        // Selects index 0 so the effect editor works on first.
        view.getImgListView().setCurSelect(0);
        idle();

        view.findViewById(R.id.base_edit_effect_view).performClick();
        // Idles one second of looper time so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the image shows the start keyframe, and the clip keeps it
        assertEquals(2f, view.imageViewTouch.getScale(), 0.01f);
        // The start pan of -0.4 is checked as -0.4 times screenWidth, to within 1 px.
        assertEquals(-0.4f * view.screenWidth, view.imageViewTouch.getTransX(), 1f);
        assertEquals(2f, first.getStartScale(), 0.01f);
        // Showing the keyframe leaves the clip's stored start values as they were.
        assertEquals(-0.45f, first.getStartTrans().y, 0.01f);

        // the second radio shows the end keyframe
        view.secondRadio.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-0.35f * view.screenWidth, view.imageViewTouch.getTransX(), 1f);
        // The y pan is also checked against screenWidth: -0.4 times it.
        assertEquals(-0.4f * view.screenWidth, view.imageViewTouch.getTransY(), 1f);
        assertEquals(-0.35f, first.getEndTrans().x, 0.01f);
    }
}
