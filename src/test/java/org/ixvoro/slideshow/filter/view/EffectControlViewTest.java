/*
 * Tests for EffectControlView, whose list shows one row per effect held by a SpecialEffectManager.
 * Each effect's start and end are fractions of the video duration, and each row's DoubleSeekBar2
 * spans 0 to that duration in milliseconds. drag mimics a user drag through the bar's own change
 * listener, and onSeek then reports the row position and the new range as fractions. As the
 * expected strings show, each drag is recorded twice with the same values, and which thumb moves
 * depends on where the drag lands.
 */
package org.ixvoro.slideshow.filter.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EffectControlViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * start and end are fractions of the video length, so 0.25 and 0.5 over 8000 ms cover
     * 2000..4000 ms.
     */
    private static SpecialEffectRes effect(String name, float start, float end) {
        SpecialEffectRes res = new SpecialEffectRes();
        res.setName(name);
        res.setIntensityAndRatio(start, end);
        return res;
    }

    private EffectControlView controlView() {
        EffectControlView view = new EffectControlView(context);
        view.setSpecialEffectControlListener(new EffectControlView.EffectControlListener() {
            @Override
            public void onConfirm() {
                events.add("confirm");
            }

            @Override
            public void onNext() {
                events.add("next");
            }

            @Override
            public void onPrevious() {
                events.add("previous");
            }

            @Override
            public void onReset() {
                events.add("reset");
            }

            @Override
            public void onSeek(int pos, float min, float max) {
                events.add("seek " + pos + " " + min + " " + max);
            }

            @Override
            public void onItemClick(int pos) {
                events.add("item " + pos);
            }
        });
        return view;
    }

    @Test
    public void eachEffectRowShowsItsTimeRangeAndReportsDraggedRanges() {
        EffectControlView view = controlView();
        view.setVideoDuration(8000);
        SpecialEffectManager manager = new SpecialEffectManager();
        manager.addEffect(effect("snow", 0.25f, 0.5f));
        manager.addEffect(effect("star", 0.0f, 1.0f));
        view.setSpecialEffectManager(manager);

        ListView list = view.findViewById(R.id.filter_horizontal_list_2);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        DoubleSeekBar2 range = row.findViewById(R.id.effect_double_seek);
        // The range bar's max is the video duration in milliseconds.
        assertEquals(8000, range.getMax());

        // the second row covers the whole video: a drag near its start takes the left thumb
        View row2 = list.getAdapter().getView(1, null, list);
        DoubleSeekBar2 range2 = row2.findViewById(R.id.effect_double_seek);
        // 1000 of 8000 ms gives a left fraction of 0.125; the right end stays at 1.0.
        drag(range2, 1000);

        // 2000..4000 ms: a drag past the right end moves the right thumb to 6000 ms
        drag(range, 6000);
        // Row 1 was dragged first, so its two events come before the two events for row 0.
        assertEquals("[seek 1 0.125 1.0, seek 1 0.125 1.0, seek 0 0.25 0.75, seek 0 0.25 0.75]",
                events.toString());
    }

    @Test
    public void rowsClampTheEndToTheVideo() {
        EffectControlView view = controlView();
        view.setVideoDuration(4000);
        SpecialEffectManager manager = new SpecialEffectManager();
        // An end of 1.5 over 4000 ms would be 6000 ms, past the video; the row caps it at 4000, so
        // the end reads as 1.0.
        manager.addEffect(effect("snow", 0.5f, 1.5f));
        view.setSpecialEffectManager(manager);
        ListView list = view.findViewById(R.id.filter_horizontal_list_2);
        DoubleSeekBar2 range = list.getAdapter().getView(0, null, list).findViewById(R.id.effect_double_seek);
        // a drag inside 2000..4000, near its start, takes the left thumb
        drag(range, 2100);
        // 2100 of 4000 ms is 0.525.
        assertEquals("[seek 0 0.525 1.0, seek 0 0.525 1.0]", events.toString());
    }

    @Test
    public void tappingARowIndicatorReportsItsPosition() {
        EffectControlView view = controlView();
        SpecialEffectManager manager = new SpecialEffectManager();
        manager.addEffect(effect("snow", 0f, 1f));
        view.setSpecialEffectManager(manager);
        ListView list = view.findViewById(R.id.filter_horizontal_list_2);
        View row = list.getAdapter().getView(0, null, list);
        // No duration is set here; a tap on the row's container reports only its position.
        row.findViewById(R.id.item_container).performClick();
        assertEquals("[item 0]", events.toString());
    }

    /**
     * The listener is fetched from the Robolectric shadow so the start, progress and stop
     * callbacks arrive in the same order a finger drag would produce.
     */
    private static void drag(DoubleSeekBar2 bar, int to) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to);
        l.onStopTrackingTouch(bar);
    }
}
