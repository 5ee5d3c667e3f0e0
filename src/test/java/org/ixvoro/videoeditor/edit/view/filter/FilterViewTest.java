package org.ixvoro.videoeditor.edit.view.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.filter.gpu.GPUFilterType;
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
        for (int i = 0; i < 2; i++) {
            InputRes res = new InputRes();
            res.type = 2;
            clips.add(res);
        }
        Bitmap cover = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        FilterView view = new FilterView(activity, 0, cover);
        activity.setContentView(view);
        view.setSrcOperator(new SlideshowManager(clips));
        Editor editor = new Editor();
        view.setOnBaseFilterViewListener(editor);
        shadowOf(Looper.getMainLooper()).idle();

        AdapterView<?> filters = view.findViewById(R.id.filter_image_choose_list);
        filters.performItemClick(null, 2, 0);
        // the list starts with the first clip selected
        assertEquals(Arrays.asList(clips.get(0)), editor.list);
        assertEquals(GPUFilterType.XPRO2, editor.filter.getFilterType());

        // with nothing selected the filter is not applied
        editor.filter = null;
        view.getImgListView().getSelectList().clear();
        filters.performItemClick(null, 3, 0);
        assertNull(editor.filter);
        assertEquals("Please select the picture or video first!", ShadowToast.getTextOfLatestToast());
    }
}
