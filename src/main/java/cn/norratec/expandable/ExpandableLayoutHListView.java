package cn.norratec.expandable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.ixvoro.sys.resource.widget.WBHorizontalListView;

/**
 * A horizontal list whose items can open a part of themselves. A tap on an item goes to
 * handleItemClick, which opens the item's last child (its expandable part), closes the part opened
 * before, and then reports the click as usual. A tap on the open item closes it again. Subclasses
 * may fill the part before they call the super method.
 */
public class ExpandableLayoutHListView extends WBHorizontalListView {

    private View expandedItem;

    public ExpandableLayoutHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayoutHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        return handleItemClick(view, position, id);
    }

    public boolean handleItemClick(View v, int position, long id) {
        View part = getExpandablePart(v);
        if (expandedItem != null && expandedItem != v) {
            View opened = getExpandablePart(expandedItem);
            if (opened != null) {
                opened.setVisibility(GONE);
            }
            expandedItem = null;
        }
        if (part != null) {
            boolean open = part.getVisibility() != VISIBLE;
            part.setVisibility(open ? VISIBLE : GONE);
            expandedItem = open ? v : null;
        }
        return super.performItemClick(v, position, id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches on the open part are left to it, so a list inside it gets its own taps.
        View part = expandedItem == null ? null : getExpandablePart(expandedItem);
        if (part != null && part.getVisibility() == VISIBLE) {
            int x = (int) ev.getX() + getScrollX() - expandedItem.getLeft();
            int y = (int) ev.getY() - expandedItem.getTop();
            if (x >= part.getLeft() && x < part.getRight() && y >= part.getTop() && y < part.getBottom()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** The item's last child when it has more than one, else null (nothing to open). */
    private static View getExpandablePart(View item) {
        if (item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 1) {
            ViewGroup group = (ViewGroup) item;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return null;
    }
}
