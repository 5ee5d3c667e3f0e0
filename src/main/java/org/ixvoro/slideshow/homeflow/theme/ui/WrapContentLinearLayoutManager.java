/*
 * A LinearLayoutManager, used by ThemeSettingActivity, whose layout pass catches
 * IndexOutOfBoundsException. If the adapter's data and the RecyclerView's state disagree during
 * layout, that pass is abandoned instead of crashing the app.
 */
package org.ixvoro.slideshow.homeflow.theme.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.ixvoro.slideshow.useless.homeflow.IHomeFlowThemeUi;

public class WrapContentLinearLayoutManager extends LinearLayoutManager implements IHomeFlowThemeUi {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * This signature is the one RecyclerView calls by reflection when a layout manager is named in
     * XML.
     */
    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // An IndexOutOfBoundsException during layout is only printed, not rethrown
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUiEventA() {

    }

    @Override
    public void onUiEventB() {

    }

    @Override
    public void onUiEventC() {

    }

    @Override
    public void onUiEventD() {

    }

    @Override
    public void onUiEventE() {

    }

    @Override
    public void onUiEventF() {

    }
}
