/*
 * Shows transition resources from the TransResManager singleton in an expandable horizontal list.
 * Tapping a plain item forwards it to the registered listener. Tapping a group fills a nested
 * horizontal list inside the tapped view with that group's transitions and leaves expanding it to
 * the superclass. A tap in the nested list marks that entry as selected and forwards the group's
 * resource.
 */
package org.ixvoro.slideshow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.norratec.expandable.ExpandableLayoutHListView;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.trans.TransAdapter;
import org.ixvoro.slideshow.trans.TransGroup;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.useless.IWidget;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;

public class TransToolBar extends ExpandableLayoutHListView implements IWidget {


    public TransToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors fill the list, so a toolbar inflated from XML is populated at once.
        initAdapter();
    }

    public TransToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAdapter();
    }

    private void initAdapter() {
        TransResManager manager = TransResManager.getInstance(getContext());
        TransAdapter transAdapter = new TransAdapter(getContext(), manager.getResList());
        setAdapter(transAdapter);
    }

    @Override
    public void iwa() {

    }

    @Override
    public void iwb() {

    }

    @Override
    public void iwc() {

    }

    @Override
    public boolean handleItemClick(View v, int position, long id) {
        TransResManager manager = TransResManager.getInstance(getContext());
        // The position indexes the manager's list, the same list the adapter was built from.
        final TransRes item = manager.getByIndex(position);
        if (item.isGroup()) {
            // a group expands into a nested list of its transitions
            final TransGroup group = new TransGroup(getContext(), item.getGroupName());
            final TransAdapter itemAdapter = new TransAdapter(getContext(), group.getResList());

            WBHorizontalListView listView = v.findViewById(R.id.expanded_list);
            listView.setAdapter(itemAdapter);
            // The nested list is as wide as its items combined. For example, 5 items at an
            // estimated 60 px each gives 300 px.
            listView.getLayoutParams().width = (int) (getResources().getDimension(R.dimen.filter_item_estimate_width) * itemAdapter.getCount());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // With no listener set, nested taps neither change the selection nor report
                    // anything.
                    if (itemClickListener != null) {
                        itemAdapter.setSelectedPosition(pos);
                        itemClickListener.onItemClick(view, pos, id, group.getRes(pos));
                    }
                }
            });

            // Group taps return the superclass's result, which handles the expansion.
            return super.handleItemClick(v, position, id);
        } else if (itemClickListener != null) {
            itemClickListener.onItemClick(v, position, id, item);
            return true;
        }
        // The tap counts as handled even when no listener is set.
        return true;
    }

    /**
     * Null until setOnItemClickListener is called.
     */
    private TransAdapter.OnTransItemClickListener itemClickListener;

    public void setOnItemClickListener(TransAdapter.OnTransItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
