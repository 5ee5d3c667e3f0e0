/*
 * Shows the chosen videos as a four-column grid of square thumbnails inside a bottom panel that
 * switches between a docked and an expanded height. addItem appends to SelectedAdapter's list.
 * Each thumbnail's delete button goes through SelectedAdapter.onClick back to removeItem. Both
 * paths end in updateInfo, which keeps the count text in step with the list. The hint text and the
 * grid swap visibility: the grid appears on the first add, and the hint returns when the last
 * video is removed.
 */
package org.ixvoro.mutiplevideoselector.pick;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.aurona.mutiplevideoselector.R;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.service.VideoMediaItem;

/**
 * Bottom panel showing the chosen videos in a grid. It can be docked or expanded, caps the
 * selection at maxCount and tells ImageChooseListener about an empty confirm, a full selection and
 * the last removal.
 */
public class MV_MultiImageListView extends LinearLayout implements View.OnClickListener {
    private static final int COLUMNS = 4;

    /**
     * Nothing in this class changes it, so at most 60 videos can be chosen; it is also the second
     * number in the count text.
     */
    private int maxCount = 60;
    /**
     * Side of each square thumbnail in pixels, set in the constructor before the adapter exists.
     * For example, a 1080 px screen with 30 px padding gives (1080 - 60) / 4 = 255.
     */
    private int itemSize = 0;
    /**
     * True while the panel is tall; toggleHeight flips it and mirrors it on the push icon's
     * selected state.
     */
    private boolean expanded = false;
    private View pushIcon;
    private TextView selectedInfoView;
    private View hintView;
    private RecyclerView selectedRecycler;
    private SelectedAdapter selectedAdapter;
    private ImageChooseListener chooseListener;

    public MV_MultiImageListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MV_MultiImageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.muti_res_lv_image, this);
        selectedInfoView = findViewById(R.id.tv_selected_info);
        hintView = findViewById(R.id.tv_hint);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.fl_push).setOnClickListener(this);
        pushIcon = findViewById(R.id.iv_push);
        selectedRecycler = findViewById(R.id.rv_selected);
        selectedRecycler.setLayoutManager(new GridLayoutManager(getContext(), COLUMNS, RecyclerView.VERTICAL, false));

        // Cells are the screen width minus the padding on both sides, split across the columns.
        itemSize = (int) ((ScreenUtils.getScreenWidth(getContext()) - getResources().getDimension(R.dimen.album_bottom_bar_horizontal_padding) * 2) / COLUMNS);
        selectedAdapter = new SelectedAdapter();
        selectedRecycler.setAdapter(selectedAdapter);
        // Shows 0 out of maxCount before anything is chosen.
        updateInfo();
    }

    /**
     * The resource is a format string filled with the chosen count and maxCount, then passed
     * through Html.fromHtml so it may carry markup.
     */
    private void updateInfo() {
        selectedInfoView.setText(Html.fromHtml(String.format(getResources().getString(R.string.muti_video_info_image_count),
                selectedAdapter.getItemCount(), maxCount)));
    }

    /**
     * Adds beyond maxCount are dropped and reported to the listener.
     */
    public synchronized void addItem(VideoMediaItem item) {
        // Refuses at the cap, so the list never grows past maxCount; only the listener, if one is
        // set, hears of it.
        if (selectedAdapter.getItemCount() >= maxCount) {
            if (chooseListener != null) {
                chooseListener.onMaxSelected(maxCount);
            }
            return;
        }
        selectedAdapter.addItem(item);
        // Scrolls to the new last row so the video just added is in view.
        selectedRecycler.smoothScrollToPosition(selectedAdapter.getItemCount() - 1);
        updateInfo();
        hintView.setVisibility(View.GONE);
        selectedRecycler.setVisibility(View.VISIBLE);
    }

    private synchronized void removeItem(int index) {
        selectedAdapter.removeItem(index);
        updateInfo();
        // Only the removal that empties the list restores the hint and tells the listener;
        // removing one of several only updates the count.
        if (selectedAdapter.getItemCount() == 0) {
            hintView.setVisibility(View.VISIBLE);
            selectedRecycler.setVisibility(View.GONE);
            if (chooseListener != null) {
                chooseListener.onSelectionCleared();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Confirm reaches the listener only when nothing is chosen; with videos chosen, this click
        // does nothing here.
        if (v.getId() == R.id.btn_confirm && chooseListener != null && selectedAdapter.getItemCount() == 0) {
            chooseListener.onNoSelection();
        }
        if (v.getId() == R.id.fl_push) {
            toggleHeight();
        }
    }

    /**
     * Animates between the docked height and the screen height minus 150dp.
     */
    private synchronized void toggleHeight() {
        int dockedHeight = (int) getResources().getDimension(R.dimen.lv_image_bottom_height);
        // Expanded height is the screen height less 150dp in pixels. For example, 1920 px at
        // density 3 gives 1920 - 450 = 1470.
        int maxHeight = ScreenUtils.getScreenHeight(getContext()) - ScreenUtils.dip2px(getContext(), 150.0F);
        // Runs from the height of the current state to the other one, writing the "height"
        // property through HeightWrapper.setHeight.
        ObjectAnimator animator = expanded
                ? ObjectAnimator.ofInt(new HeightWrapper(this), "height", maxHeight, dockedHeight)
                : ObjectAnimator.ofInt(new HeightWrapper(this), "height", dockedHeight, maxHeight);
        animator.setDuration(500);
        animator.start();
        // The flag flips when the animation starts, not when it ends.
        expanded = !expanded;
        pushIcon.setSelected(expanded);
    }

    public void setOnChooseClickListener(ImageChooseListener listener) {
        this.chooseListener = listener;
    }

    // Exposes the view's layout height as a property for ObjectAnimator.
    private static class HeightWrapper {
        private final View target;

        HeightWrapper(View target) {
            this.target = target;
        }

        /**
         * ObjectAnimator finds these accessors by the property name "height", so they must stay
         * public under these names.
         */
        public int getHeight() {
            return target.getLayoutParams().height;
        }

        /**
         * Reassigning the params makes the view lay itself out again at the new height.
         */
        public void setHeight(int height) {
            ViewGroup.LayoutParams params = target.getLayoutParams();
            params.height = height;
            target.setLayoutParams(params);
        }
    }

    public interface ImageChooseListener {
        /** The last chosen video was removed. */
        void onSelectionCleared();

        /** Confirm was pressed with nothing chosen. */
        void onNoSelection();

        /** A video was refused because max are chosen already. */
        void onMaxSelected(int max);
    }

    /**
     * The chosen videos in order. Each delete button carries its row's holder.
     */
    private class SelectedAdapter extends RecyclerView.Adapter<SelectedHolder> implements View.OnClickListener {
        /**
         * Kept in the order of adding; addItem does no duplicate check.
         */
        private final List<VideoMediaItem> items = new ArrayList<>();

        void addItem(VideoMediaItem item) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }

        void removeItem(int index) {
            // Indexes outside the list are ignored.
            if (index >= 0 && index < items.size()) {
                items.remove(index);
                notifyItemRemoved(index);
            }
        }

        @Override
        public SelectedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets this adapter as its delete listener, so every delete click arrives
            // in onClick below.
            return new SelectedHolder(View.inflate(parent.getContext(), R.layout.muti_res_item_selected, null), this);
        }

        @Override
        public void onBindViewHolder(SelectedHolder holder, int position) {
            Glide.with(holder.itemView.getContext())
                    .load(items.get(position).getPath())
                    .apply(new RequestOptions().centerCrop().override(itemSize))
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View view) {
            // The holder's current position, so rows that moved up after a removal stay right.
            int index = ((SelectedHolder) view.getTag()).getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                MV_MultiImageListView.this.removeItem(index);
            }
        }
    }

    private class SelectedHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        /**
         * Not static, so it can read the panel's itemSize; the row is made square before its first
         * layout.
         */
        SelectedHolder(View itemView, View.OnClickListener deleteListener) {
            super(itemView);
            View itemLayout = itemView.findViewById(R.id.rl_item);
            itemLayout.getLayoutParams().width = itemSize;
            itemLayout.getLayoutParams().height = itemSize;
            imageView = itemView.findViewById(R.id.iv_item);
            View deleteButton = itemView.findViewById(R.id.delete);
            // The button's tag holds this holder so onClick can ask for the row's current
            // position.
            deleteButton.setTag(this);
            deleteButton.setOnClickListener(deleteListener);
        }
    }
}
