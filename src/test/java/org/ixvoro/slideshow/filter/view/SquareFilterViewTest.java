/*
 * Checks that SquareFilterView's confirm and cancel buttons reach its listener's onConfirm and
 * onCancel in click order, and that neither click calls onSelect.
 */
package org.ixvoro.slideshow.filter.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareFilterViewTest {

    @Test
    public void doneConfirmsAndCancelCancels() {
        List<String> events = new ArrayList<>();
        // The view is built on a started Activity rather than the bare Application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SquareFilterView view = new SquareFilterView(activity, 0, null);
        view.setOnInshotSquareFilterViewListener(new SquareFilterView.SquareFilterListener() {
            @Override
            public void onConfirm() {
                events.add("confirm");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            public void onSelect(List<VideoImageRes> resList, InstaFilter filter) {
                events.add("select");
            }
        });

        view.findViewById(R.id.confirm_button).performClick();
        view.findViewById(R.id.cancel_button).performClick();

        // The absence of "select" shows that neither button fires onSelect.
        assertEquals("[confirm, cancel]", events.toString());
    }
}
