/*
 * Bottom panel that collects the chosen images in a grid, shows a selected-of-maximum counter, and
 * can slide up to a taller height. Images come in through addItem and leave through the delete
 * button of SelectedImageAdapter, which calls onItemRemoved before dropping the item. Both paths
 * update the counter and switch between the hint text and the grid. The confirm button turns the
 * selection into URIs and hands it to OnChooseClickListener, while the push area animates the
 * panel height through ViewWrapper.
 */
package org.norratec.photoselectorforvideo.pick;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.view.PhotoChooseScrollView;
import org.norratec.photoselectorforvideo.MultiPhotoSelectorActivity;
import org.norratec.photoselectorforvideo.R;

public class MultiImageListView extends LinearLayout implements PhotoChooseScrollView.OnItemRemovedListener, View.OnClickListener {
    /**
     * Upper bound on the selection, 60 unless setMaxCount changes it; lowering it does not trim
     * items already chosen.
     */
    private int maxCount = 60;
    /**
     * Whether the panel is at its tall height; flipped in toggleHeightAnimation and read by
     * updatePushIcon.
     */
    private boolean expanded = false;
    private TextView selectedInfoView;
    private View pushLayout;
    private View pushIcon;
    private int itemSize = 0;
    private View confirmButton;
    private RecyclerView selectedRecycler;
    private View hintView;
    private SelectedImageAdapter selectedAdapter;
    private OnChooseClickListener chooseListener;

    public MultiImageListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiImageListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Views must exist before setupAdapter runs, because it attaches the adapter to the grid
        // found here.
        initViews();
        setupAdapter();
    }

    private synchronized void toggleHeightAnimation() {
        int dockedHeight = (int) getResources().getDimension(R.dimen.lv_image_bottom_height);
        // The tall height is the screen height minus ScreenUtils.dip2px of 150.
        int maxHeight = ScreenUtils.getScreenHeight(getContext()) - ScreenUtils.dip2px(getContext(), 150.0F);
        ObjectAnimator animator;
        ViewWrapper wrapper = new ViewWrapper(this);
        if (expanded) {
            // ObjectAnimator drives the "height" property by calling ViewWrapper.setHeight, which
            // rewrites the layout params on each frame. The flag flips as soon as the animation
            // starts, so a second tap during the animation starts the opposite animation from its
            // fixed start height.
            animator = ObjectAnimator.ofInt(wrapper, "height", maxHeight, dockedHeight);
        } else {
            animator = ObjectAnimator.ofInt(wrapper, "height", dockedHeight, maxHeight);
        }
        animator.setDuration(500);
        animator.start();
        expanded = !expanded;
    }

    private void setupAdapter() {
        selectedAdapter = new SelectedImageAdapter();
        selectedAdapter.setListener(this);
        // Each selected thumbnail is a square that splits the screen width, minus padding on both
        // sides, into folderColumns, e.g. (1080 - 2*16) / 4 = 262 pixels. It must reach the
        // adapter before any view holder is created, because holders read it in their constructor.
        itemSize = (int) ((ScreenUtils.getScreenWidth(getContext()) - getResources().getDimension(R.dimen.album_bottom_bar_horizontal_padding) * 2) / MultiPhotoSelectorActivity.folderColumns);
        selectedAdapter.setItemSize(itemSize);
        selectedRecycler.setAdapter(selectedAdapter);
        updateInfo(0);
    }

    private void initViews() {
        inflate(getContext(), R.layout.lv_multi_image, this);
        selectedInfoView = findViewById(R.id.tv_selected_info);
        pushLayout = findViewById(R.id.fl_push);
        pushLayout.setOnClickListener(this);
        pushIcon = findViewById(R.id.iv_push);
        confirmButton = findViewById(R.id.btn_confirm);
        hintView = findViewById(R.id.tv_hint);
        selectedRecycler = findViewById(R.id.rv_selected);
        selectedRecycler.setLayoutManager(new GridLayoutManager(getContext(), MultiPhotoSelectorActivity.folderColumns, RecyclerView.VERTICAL, false));
        confirmButton.setOnClickListener(this);
    }

    private void updatePushIcon() {
        pushIcon.setSelected(expanded);
    }

    private void updateInfo(int selectedCount) {
        // The resource string is a format that takes the selected count and then the maximum; the
        // result is parsed as HTML, so markup in it styles the text.
        Spanned info = Html.fromHtml(String.format(getResources().getString(R.string.info_image_count), selectedCount, maxCount));

        selectedInfoView.setText(info);
    }

    public synchronized void addItem(ImageMediaItem item) {
        // At the limit the item is not added, and only onMaxCountReached is sent.
        if (selectedAdapter.getItemCount() < maxCount) {
            selectedAdapter.addItem(item);
            // Scrolls by the number of rows times the row height, e.g. 5 items in 4 columns:
            // (5+3)/4 = 2 rows, so 2*itemSize pixels.
            selectedRecycler.smoothScrollBy(0, ((selectedAdapter.getItemCount() + MultiPhotoSelectorActivity.folderColumns - 1) / MultiPhotoSelectorActivity.folderColumns) * itemSize);
            updateInfo(selectedAdapter.getItemCount());
        } else {
            if (chooseListener != null) {
                chooseListener.onMaxCountReached(maxCount);
            }
        }
        // The hint is hidden on any add, including one rejected at the limit.
        if (hintView.getVisibility() == View.VISIBLE) {
            hintView.setVisibility(View.GONE);
            selectedRecycler.setVisibility(View.VISIBLE);
        }
    }

    // Called before the adapter drops the item, so the count still includes it.
    @Override
    public synchronized void onItemRemoved(ImageMediaItem deletedItem) {
        updateInfo(selectedAdapter.getItemCount() - 1);
        // Removing the last item brings back the hint in place of the grid.
        if (selectedAdapter.getItemCount() - 1 == 0) {
            hintView.setVisibility(View.VISIBLE);
            selectedRecycler.setVisibility(View.GONE);
        }
        if (chooseListener != null) {
            chooseListener.onItemDeselected(deletedItem);
        }
    }

    public List<ImageMediaItem> getChoseList() {
        // Returns the adapter's own list, so later changes to the selection show through it.
        return selectedAdapter.getItems();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm && chooseListener != null) {
            // An empty selection is reported first, and onConfirm and onConfirmWithItems still
            // follow with empty lists.
            if (selectedAdapter.getItemCount() == 0) {
                chooseListener.onConfirmEmpty();
            }

            List<Uri> items = new ArrayList<>();
            for (ImageMediaItem item : selectedAdapter.getItems()) {
                items.add(item.getUri());
            }
            // Both callbacks receive the same URI list; onConfirmWithItems also gets the adapter's
            // live item list.
            chooseListener.onConfirm(items);
            chooseListener.onConfirmWithItems(items, selectedAdapter.getItems());
        }
        if (v.getId() == R.id.fl_push) {
            toggleHeightAnimation();

            // Runs after the toggle, so the icon reflects the new expanded state.
            updatePushIcon();
        }

    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setOnChooseClickListener(OnChooseClickListener clickListener) {
        this.chooseListener = clickListener;
    }

    public interface OnChooseClickListener {
        void onConfirm(List<Uri> selectedImages);

        void onConfirmWithItems(List<Uri> selectedImages, List<ImageMediaItem> imageItems);

        void onItemDeselected(ImageMediaItem imageMediaItem);

        void onConfirmEmpty();

        void onMaxCountReached(int maxCount);
    }

    // Exposes the view's layout height as a property for ObjectAnimator.
    private static class ViewWrapper {
        private View mTarget;

        public ViewWrapper(View target) {
            mTarget = target;
        }

        public int getHeight() {
            return mTarget.getLayoutParams().height;
        }

        public void setHeight(int height) {
            ViewGroup.LayoutParams targetParams = mTarget.getLayoutParams();
            targetParams.height = height;
            mTarget.setLayoutParams(targetParams);
        }
    }
}
