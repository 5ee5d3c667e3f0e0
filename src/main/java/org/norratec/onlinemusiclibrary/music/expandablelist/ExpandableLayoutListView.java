package org.norratec.onlinemusiclibrary.music.expandablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.norratec.onlinemusiclibrary.music.MusicPlayAnimationView;
import org.norratec.onlinemusiclibrary.music.data.MusicItem;
import org.norratec.onlinemusiclibrary.music.data.MusicPlaylist;

/**
 * A list of ExpandableLayoutItem rows of which at most one is open. With a playlist set, a tap
 * on a playable row (download status 0) opens it, closes the others and tells the listener to
 * play it; a tap on the open row closes it. Without a playlist, taps get the plain ListView
 * handling, and a subclass does the opening itself.
 */
public class ExpandableLayoutListView extends ListView {

    public interface ExpandableItemListener {
        /** The row at position was opened: play its track. */
        void onAssertMusicPlay(int position);

        /** The track at position is the selected one, whole. */
        void onMusicSelected(int position);

        /** The open row was closed. */
        void onCollapse();
    }

    /** The open row's position, -1 for none. */
    protected int currentPosition = -1;

    private MusicPlaylist musicResManager;
    private MusicPlayAnimationView animationView;
    private ExpandableItemListener listener;

    public ExpandableLayoutListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayoutListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMusicResManager(MusicPlaylist playlist) {
        this.musicResManager = playlist;
        currentPosition = -1;
    }

    public void setMusicPlayAnimationView(MusicPlayAnimationView view) {
        this.animationView = view;
    }

    public void setOnExpandableLayoutListViewListener(ExpandableItemListener listener) {
        this.listener = listener;
    }

    /** Drops the playlist and the listener, and takes the play animation out of its row. */
    public void release() {
        if (animationView != null && animationView.getParent() != null)
            ((ViewGroup) animationView.getParent()).removeView(animationView);
        animationView = null;
        musicResManager = null;
        listener = null;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        MusicItem item = musicResManager != null ? musicResManager.getItem(position) : null;
        if (item != null && item.getDownloadStatus() == 0) {
            ExpandableLayoutItem row = findRow(position);
            if (position == currentPosition && row != null && row.isExpanded()) {
                currentPosition = -1;
                row.collapse();
                if (animationView != null)
                    animationView.setVisibility(View.INVISIBLE);
                if (listener != null)
                    listener.onCollapse();
            } else {
                for (int i = 0; i < getChildCount(); i++) {
                    ExpandableLayoutItem other = rowOf(getChildAt(i));
                    if (other != null && other != row && other.isExpanded())
                        other.hide();
                }
                currentPosition = position;
                if (row != null)
                    row.expand();
                if (listener != null) {
                    listener.onAssertMusicPlay(position);
                    listener.onMusicSelected(position);
                }
            }
        }
        return super.performItemClick(view, position, id);
    }

    private ExpandableLayoutItem findRow(int position) {
        return rowOf(getChildAt(position - getFirstVisiblePosition()));
    }

    private static ExpandableLayoutItem rowOf(View rowView) {
        if (rowView == null)
            return null;
        View item = rowView.findViewWithTag(ExpandableLayoutItem.class.getName());
        return item instanceof ExpandableLayoutItem ? (ExpandableLayoutItem) item : null;
    }
}
