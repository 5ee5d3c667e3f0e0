/*
 * Robolectric tests of the filter panel. One checks that picking a filter in FilterView reports
 * the list's selected clips with that filter, and that with nothing selected it shows a toast and
 * applies nothing. The other checks that FilterAdapter keeps, on a reused row, the icon of the
 * filter the row is now bound to, even when an older icon callback answers later.
 */
package org.ixvoro.videoeditor.edit.view.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.resource.BitmapCallback;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterViewTest {

    /** Records the filter the panel applies. */
    static class Editor implements FilterView.FilterActionListener {
        List<InputRes> list;
        InstaFilter filter;

        @Override
        public void onFilterApplied(List<InputRes> selectList, InstaFilter filter) {
            // Copied so later changes to the list the view passes cannot alter the record.
            this.list = new ArrayList<>(selectList);
            this.filter = filter;
        }

        @Override public void onConfirm() { }
        @Override public void onCancel() { }
    }

    @Test
    public void aFilterGoesToTheSelectedClipsAndNeedsASelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<InputRes> clips = new ArrayList<>();
        // Two clips of type 2.
        for (int i = 0; i < 2; i++) {
            InputRes res = new InputRes();
            res.type = 2;
            clips.add(res);
        }
        Bitmap cover = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Built with a 20 by 20 cover bitmap; the 0 argument is passed as it stands.
        FilterView view = new FilterView(activity, 0, cover);
        activity.setContentView(view);
        view.setSrcOperator(new SlideshowManager(clips));
        Editor editor = new Editor();
        view.setOnBaseFilterViewListener(editor);
        shadowOf(Looper.getMainLooper()).idle();

        AdapterView<?> filters = view.findViewById(R.id.filter_image_choose_list);
        // Position 2 of filter_image_choose_list is expected to be the XPRO2 filter.
        filters.performItemClick(null, 2, 0);
        // the list starts with the first clip selected
        assertEquals(Arrays.asList(clips.get(0)), editor.list);
        assertEquals(GPUFilterType.XPRO2, editor.filter.getFilterType());

        // with nothing selected the filter is not applied
        editor.filter = null;
        // Emptying the image list's selection is what makes the next pick fail.
        view.getImgListView().getSelectList().clear();
        filters.performItemClick(null, 3, 0);
        assertNull(editor.filter);
        assertEquals("Please select the picture or video first!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowReboundToAnotherFilterKeepsThatFiltersIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the icons come when the test hands them over, as a slow icon render would
        final List<BitmapCallback> pending = new ArrayList<>();
        // Each fake filter stores its icon callback instead of answering, so the test chooses when
        // and in what order icons arrive.
        InstaFilter[] filters = new InstaFilter[2];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new InstaFilter() {
                @Override
                public void getAsyncIconBitmap(BitmapCallback callback) {
                    pending.add(callback);
                }
            };
        }
        FilterAdapter adapter = new FilterAdapter(activity, filters);
        FrameLayout parent = new FrameLayout(activity);
        // Binding a new row to filter 0 queues callback 0.
        View row = adapter.getView(0, null, parent);
        // a quick scroll binds the row to the second filter before the first one's icon is there
        assertSame(row, adapter.getView(1, row, parent));
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Callback 1, for the row's current filter, answers first; the stale callback 0 then
        // answers with another bitmap, and the row must still show second.
        pending.get(1).onBitmapLoaded(second);
        pending.get(0).onBitmapLoaded(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        ImageView icon = row.findViewById(R.id.image);
        // The drawable's bitmap is compared by identity with the one given to callback 1.
        assertSame(second, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }
}
