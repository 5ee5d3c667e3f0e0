/*
 * Bottom panel that collects selected media into a four-column grid backed by SelectedAdapter,
 * shows a count against maxCount, and reports to a SelectionListener. addItem enforces the limit
 * and scrolls toward the new row. A delete in the adapter comes back through onItemDelete, which
 * updates the count and the hint. The push frame animates the panel between a collapsed and an
 * expanded height, and the confirm button hands out the chosen items' URIs. The constructor
 * inflates the views before setting up the recycler, because initRecycler needs them.
 */
package org.ixvoro.mutimediaselector.pick;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.aurona.mutimediaselector.R;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.video.view.VideoChooseScrollView;

public class VI_ResSelectedView extends LinearLayout implements VideoChooseScrollView.OnItemDeleteListener, View.OnClickListener {
    private View confirmButton;
    private View hintView;
    private View pushFrame;
    private View pushIcon;
    private RecyclerView selectedRecycler;
    private SelectedAdapter selectedAdapter;
    private int maxCount = 50;
    private int itemWidth = 0;

    /**
     * True while the panel sits at its tall height; toggleHeight flips it.
     */
    private boolean expanded = false;
    private SelectionListener chooseListener;
    private TextView infoText;

    // Wraps a view so ObjectAnimator can animate its "height" property
    private static class HeightHolder {
        private View view;

        public HeightHolder(View view) {
            this.view = view;
        }

        /**
         * ObjectAnimator finds this setter from the property name "height". Each frame writes the
         * layout height and requests a new layout.
         */
        public void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }

    }

    public VI_ResSelectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VI_ResSelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
        initRecycler();
    }

    private synchronized void toggleHeight() {
        // The expanded height is the screen height less 150 dp; the collapsed height is the
        // lv_image_bottom_height dimension.
        int maxHeight = ScreenUtils.getScreenHeight(getContext())
                - ScreenUtils.dip2px(getContext(), 150.0F);
        int minHeight = (int) getResources().getDimension(R.dimen.lv_image_bottom_height);

        HeightHolder heightHolder = new HeightHolder(this);

        ObjectAnimator animator;
        // Each run lasts 500 ms and starts from the fixed opposite height, not from the current
        // height. The flag flips as soon as the animation starts.
        if (expanded)
            animator = ObjectAnimator.ofInt(heightHolder, "height", new int[]{maxHeight, minHeight});
        else
            animator = ObjectAnimator.ofInt(heightHolder, "height", new int[]{minHeight, maxHeight});

        animator.setDuration(500);
        animator.start();
        expanded = expanded ? false : true;
    }

    private void initRecycler() {
        selectedAdapter = new SelectedAdapter(getContext());
        selectedAdapter.setListener(this);
        if (selectedAdapter != null) {
            selectedAdapter.setContainer(selectedRecycler);
        }
        // Four tiles span the screen width minus the side padding on both sides. A 1080 px screen
        // with 20 px padding gives (1080 - 40) / 4 = 260 px.
        itemWidth = (int) ((ScreenUtils.getScreenWidth(getContext()) - getResources()
                .getDimension(R.dimen.album_bottom_bar_horizontal_padding) * 2) / 4);

        // Must be set before setAdapter so the first holders get the square size.
        selectedAdapter.setItemSize(itemWidth);
        selectedRecycler.setAdapter(selectedAdapter);
        updateInfoText(0);
    }

    private void initViews() {
        inflate(getContext(), R.layout.muti_res_lv_image, this);
        infoText = (TextView) findViewById(R.id.tv_selected_info);

        pushFrame = findViewById(R.id.fl_push);
        pushFrame.setOnClickListener(this);

        pushIcon = findViewById(R.id.iv_push);
        confirmButton = findViewById(R.id.btn_confirm);
        hintView = findViewById(R.id.tv_hint);

        selectedRecycler = (RecyclerView) findViewById(R.id.rv_selected);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 4, LinearLayoutManager.VERTICAL, false);
        selectedRecycler.setLayoutManager(manager);
        confirmButton.setOnClickListener(this);


        View view = this.findViewById(R.id.ll_parent);
        if (view != null) {
            // setBackground needs API 16; older versions get a transparent color instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(null);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // consumes clicks so they do not reach the views behind
                }
            });
        }
    }

    private void updatePushState() {
        pushIcon.setSelected(expanded);
    }

    private void updateInfoText(int selectedCount) {
        // The string resource takes the selected count and then the maximum. It is parsed as HTML
        // so it can carry markup.
        Spanned spanned = Html.fromHtml(String.format(getResources().getString(R.string.muti_video_info_image_count),
                selectedCount, maxCount));
        infoText.setText(spanned);
    }

    @Override
    public synchronized void onItemDelete(Object item) {
        // Runs before SelectedAdapter removes the item, so count minus one is the new count; three
        // selected shows two. Deleting the last one brings back the hint and hides the grid.
        int itemCount = selectedAdapter.getItemCount();
        updateInfoText(itemCount - 1);
        if (selectedAdapter.getItemCount() - 1 == 0) {
            hintView.setVisibility(View.VISIBLE);
            selectedRecycler.setVisibility(View.GONE);
        }
        if (chooseListener != null) {
            // A deletion is reported through onItemSelected, with the removed item.
            chooseListener.onItemSelected((MediaItemRes) item);
        }
    }


    public synchronized void addItem(MediaItemRes item) {
        // Below the limit the item is added; at or above it nothing is added and the listener is
        // told the limit.
        if (selectedAdapter.getItemCount() < maxCount) {
            selectedAdapter.addItem(item);
            // Scrolls by the row count, rounded up, times the tile width. Five items make (5 + 3)
            // / 4 = 2 rows, so 520 px with 260 px tiles.
            selectedRecycler.smoothScrollBy(0,
                    ((selectedAdapter.getItemCount() + 4 - 1) / 4) * itemWidth);
            updateInfoText(selectedAdapter.getItemCount());
        } else {
            if (chooseListener != null) {
                chooseListener.onLimitReached(maxCount);
            }
        }
        // The hint gives way to the grid on every call, including one that hit the limit.
        if (hintView.getVisibility() == View.VISIBLE) {
            hintView.setVisibility(View.GONE);
            selectedRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only drops the adapter's container reference; the selected items and the count text stay as
     * they are.
     */
    public void clearItems() {
        if (selectedAdapter != null) {
            selectedAdapter.clearContainer();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm && chooseListener != null) {
            // With nothing selected, onEmptyConfirm fires, and onConfirm and onConfirmWithItems
            // still run afterwards with empty lists.
            if (selectedAdapter.getItemCount() == 0) {
                chooseListener.onEmptyConfirm();
            }
            List<Uri> uris = new ArrayList<>();
            // URIs follow the selection order; onConfirmWithItems receives the adapter's live
            // list.
            for (MediaItemRes res : selectedAdapter.getSelectedItems()) {
                uris.add(res.getUri());
            }
            chooseListener.onConfirm(uris);
            chooseListener.onConfirmWithItems(uris, selectedAdapter.getSelectedItems());
        }
        if (v.getId() == R.id.fl_push) {
            // updatePushState runs after toggleHeight so the icon reflects the flipped flag.
            toggleHeight();
            updatePushState();
        }
    }

    public void setMaxCount(int max) {
        // Applies to later addItem calls and to the next count text update; the text already shown
        // is not refreshed here.
        this.maxCount = max;
    }

    public void setOnChooseClickListener(SelectionListener confirmListener) {
        this.chooseListener = confirmListener;
    }

    public interface SelectionListener {
        void onConfirm(List<Uri> resultList);
        void onConfirmWithItems(List<Uri> resultList, List<MediaItemRes> itemList);
        void onItemSelected(MediaItemRes selectedItem);
        void onLimitReached(int maxNum);
        void onEmptyConfirm();
    }
}
