/*
 * Binds each TransRes of the given list to a reused trans_list_item cell and tints the cell at the
 * selected position. setSelectedPosition moves that position and asks the list to rebind its
 * visible cells.
 */
package org.ixvoro.slideshow.trans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.ixvoro.slideshow.R;

/** The transitions strip: one cell per transition, its icon and name. */
public class TransAdapter extends BaseAdapter {

    /**
     * Carries a tapped cell's view, position, id and transition; with getItemId below, the id
     * equals the position.
     */
    public interface OnTransItemClickListener {
        void onItemClick(View view, int position, long id, TransRes res);
    }

    protected final Context context;
    protected final List<TransRes> resList;
    /**
     * -1 matches no position, so no cell is tinted until a selection is set.
     */
    private int selectedPosition = -1;

    public TransAdapter(Context context, List<TransRes> resList) {
        this.context = context;
        this.resList = resList;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty, but getItem has no such check and expects a valid position.
        return resList == null ? 0 : resList.size();
    }

    @Override
    public TransRes getItem(int position) {
        return resList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh cell is inflated; a reused cell keeps its old icon, name and colour until
        // the lines below overwrite them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.trans_list_item, parent, false);
        }
        TransRes res = getItem(position);
        ((ImageView) convertView.findViewById(R.id.trans_icon)).setImageBitmap(res.getIconBitmap(context));
        ((TextView) convertView.findViewById(R.id.trans_name)).setText(res.getDisplayName(context));
        // The colour is set on every bind, including 0 (transparent) for unselected cells, because
        // a reused cell may still carry the selected colour.
        convertView.setBackgroundColor(position == selectedPosition
                ? context.getResources().getColor(R.color.trans_item_selected) : 0);
        return convertView;
    }
}
