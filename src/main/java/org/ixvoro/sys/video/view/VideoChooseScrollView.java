package org.ixvoro.sys.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.sysvideoselector.R$id;
import org.ixvoro.sys.sysvideoselector.R$layout;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * A horizontal strip of the chosen videos in the order they were added. Each cell has a delete
 * icon; a removal is reported after the item has left the strip.
 */
public class VideoChooseScrollView extends HorizontalScrollView {

    private LinearLayout itemContainer;
    private List<VideoMediaItem> items = new ArrayList<>();
    private OnItemDeleteListener deleteListener;

    public VideoChooseScrollView(Context context) {
        this(context, null);
    }

    public VideoChooseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void addItem(final VideoMediaItem item) {
        final View cell = View.inflate(getContext(), R$layout.b_video_selector_item_view, null);
        ImageView thumb = (ImageView) cell.findViewById(R$id.video_sel_imgView);
        Glide.with(getContext()).load(item.getPath()).into(thumb);
        cell.findViewById(R$id.video_sel_delete_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCell(cell, item);
            }
        });
        items.add(item);
        itemContainer.addView(cell);
        // Keeps the newest cell in view.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void removeCell(View cell, VideoMediaItem item) {
        Glide.with(getContext().getApplicationContext()).clear((ImageView) cell.findViewById(R$id.video_sel_imgView));
        itemContainer.removeView(cell);
        items.remove(item);
        if (deleteListener != null) {
            deleteListener.onItemDelete(item);
        }
    }

    /** The chosen videos in strip order; the list is the view's own. */
    public List<VideoMediaItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Stops the thumbnail loads and empties the strip. Loads are cleared through the application
     * context: this runs from onDestroy, where Glide refuses the destroyed activity.
     */
    public void release() {
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            Glide.with(getContext().getApplicationContext()).clear((ImageView) itemContainer.getChildAt(i).findViewById(R$id.video_sel_imgView));
        }
        itemContainer.removeAllViews();
        items.clear();
    }

    public interface OnItemDeleteListener {
        void onItemDelete(Object item);
    }
}
