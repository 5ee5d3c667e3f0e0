/*
 * Inflates the bar layout and wraps the VideoChooseScrollView found in it, passing adds, counts
 * and release straight through to the strip. The bar registers itself as the strip's delete
 * listener, so a removal reaches the VideoChooseListener as onCountChanged. confirm reads the
 * strip's items and reports them to the same listener. With no listener set, neither confirm nor a
 * delete reports anything.
 */
package org.ixvoro.sys.video.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.sysvideoselector.R$id;
import org.ixvoro.sys.sysvideoselector.R$layout;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * The bar under the multi-video picker holding the chosen videos. confirm hands them to the
 * listener; a delete in the strip is reported as a count change.
 */
public class VideoChooseBarView extends FrameLayout implements VideoChooseScrollView.OnItemDeleteListener {

    private VideoChooseScrollView scrollView;
    private VideoChooseListener chooseListener;

    public VideoChooseBarView(Context context) {
        this(context, null);
    }

    public VideoChooseBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R$layout.b_video_selector_bar_view, this);
        scrollView = (VideoChooseScrollView) findViewById(R$id.video_sel_ChooseScrollView1);
        scrollView.setOnItemDeleteListener(this);
    }

    public void addItem(VideoMediaItem item) {
        scrollView.addItem(item);
    }

    public int getItemCount() {
        return scrollView.getItemCount();
    }

    /** Reports the chosen videos' content Uris, then the Uris with the items, in strip order. */
    public void confirm() {
        if (chooseListener == null) {
            return;
        }
        // Copies the strip's own list, so later adds or deletes in the strip do not change what
        // the listener was given.
        List<VideoMediaItem> items = new ArrayList<>(scrollView.getItems());
        List<Uri> uris = new ArrayList<>();
        for (VideoMediaItem item : items) {
            uris.add(item.getUri());
        }
        // onUrisChosen runs first, then onItemsChosen gets the same uris list object, so a change
        // the first call makes to it shows up in the second.
        chooseListener.onUrisChosen(uris);
        chooseListener.onItemsChosen(uris, items);
    }

    @Override
    public void onItemDelete(Object item) {
        // The removed item is not passed on; a listener that needs the new count reads
        // getItemCount.
        if (chooseListener != null) {
            chooseListener.onCountChanged();
        }
    }

    public void setOnChooseClickListener(VideoChooseListener listener) {
        this.chooseListener = listener;
    }

    public void release() {
        scrollView.release();
    }

    public interface VideoChooseListener {
        void onUrisChosen(List<Uri> uris);

        void onItemsChosen(List<Uri> uris, List<VideoMediaItem> videos);

        void onCountChanged();
    }
}
