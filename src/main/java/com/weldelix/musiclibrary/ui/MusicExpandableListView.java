/*
 * List view that keeps a MusicListAdapter registered with it for as long as it is the adapter. On
 * a click on a music item with status 0 it collapses every other visible row and toggles the
 * tapped one, then runs the normal item click handling.
 */
package com.weldelix.musiclibrary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.weldelix.musiclibrary.resource.MusicListAdapter;

import org.norratec.onlinemusiclibrary.music.expandablelist.ExpandableLayoutItem;
import org.norratec.onlinemusiclibrary.music.expandablelist.ExpandableLayoutListView;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;

public class MusicExpandableListView extends ExpandableLayoutListView {

    public MusicExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {

        // The old adapter is unregistered before replacement, so a replaced adapter no longer
        // holds this list registered.
        if (getAdapter() != null && getAdapter() instanceof MusicListAdapter) {
            ((MusicListAdapter) getAdapter()).unregisterReceiver(this);
        }

        super.setAdapter(adapter);

        // Registering only after super.setAdapter means getAdapter already returns the new
        // adapter.
        if (adapter != null && adapter instanceof MusicListAdapter) {
            ((MusicListAdapter) adapter).registerReceiver(this);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {

        // Only items with status 0 get the accordion behaviour; other rows go straight to the
        // default click handling.
        if (isPendingItem(position)) {

            for (int i = 0; i < getChildCount(); i++) {
                // Children are indexed from the first visible row, so position minus
                // getFirstVisiblePosition is the tapped row's child index; e.g. position 12 with
                // first visible 10 is child 2.
                if (i != position - getFirstVisiblePosition()) {
                    //close other item
                    ((ExpandableLayoutItem) getChildAt(i).findViewWithTag(ExpandableLayoutItem.class.getName())).collapse();
                }
            }

            //mark position
            currentPosition = position;
            // getChildAt returns null when the row is not on screen, hence the check.
            ViewGroup pendingView = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
            if (pendingView != null) {
                ExpandableLayoutItem item = (ExpandableLayoutItem) pendingView.findViewWithTag(ExpandableLayoutItem.class.getName());
                if (item != null) {
                    if (item.isExpanded()) {
                        item.collapse();
                    } else {
                        item.expand();
                    }
                }
            }

        }

        // Runs for every click, so the item click listener still fires after expanding or
        // collapsing.
        return super.performItemClick(view, position, id);
    }

    private boolean isPendingItem(int position) {
        // Each check short-circuits, so the item is never cast unless it is a non-null MusicItem.
        boolean selectItemValid = getAdapter() != null;
        selectItemValid = selectItemValid && getAdapter().getItem(position) != null;
        selectItemValid = selectItemValid && getAdapter().getItem(position) instanceof MusicItem;
        return selectItemValid && ((MusicItem) getAdapter().getItem(position)).getStatus() == 0;
    }
}
