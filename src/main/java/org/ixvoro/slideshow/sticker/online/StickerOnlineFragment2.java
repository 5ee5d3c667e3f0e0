/*
 * Shows sticker groups in a DragListView in the saved order and lets the user reorder them by
 * dragging from a row's selection overlay. onAttach stores the context, then onCreateView inflates
 * the layout and calls setupDragList. setupDragList loads every group from StickerManager,
 * rebuilds sortedStickers and selectedIds from the saved sort config, and hands both lists to a
 * StickerOnlineAdapter, which edits them in place. Drag swaps are forwarded to the adapter, which
 * saves the new order.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.sticker.StickerManager;
import org.ixvoro.slideshow.sticker.scrollviewPager.DragListView;
import org.ixvoro.slideshow.sticker.scrollviewPager.StickerCategory;
import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

public class StickerOnlineFragment2 extends Fragment implements IStickerOnline {

    // 上下文引用
    private Context context = null;
    // 拖拽列表
    private DragListView dragListView;
    // 数据适配器
    private StickerOnlineAdapter adapter = null;
    // 贴纸管理器
    private StickerManager stickerManager = null;
    // 全部贴纸分组
    private List<StickerCategory> stickers;
    // 已排序的贴纸数据
    private List<StickerCategory> sortedStickers = new ArrayList<>();
    // 已保存顺序中的贴纸名称
    private List<String> selectedIds = new ArrayList<>();

    /**
     * Needs both context and dragListView to be set, so it runs from onCreateView after onAttach.
     */
    public void setupDragList() {
        stickerManager = StickerManager.getInstance(context);
        stickers = stickerManager.getAllStickers();
        refreshStickerOrder();
        adapter = new StickerOnlineAdapter(context, sortedStickers, selectedIds);
        dragListView.setAdapter(adapter);
        dragListView.setDragItemListener(new DragListView.DragItemListener() {

            // Holds the row's selected state from before the drag image is made, so it can be put
            // back afterwards.
            private boolean selected;
            private Rect hitRect = new Rect();

            @Override
            public boolean onItemExchange(int start, int end) {
                // Returns whether the swap happened, as reported by moveItem.
                return adapter.moveItem(start, end);
            }

            @Override
            public void onDragAction(int index, View view, int newAction, int rawX, int rawY) {
                super.onDragAction(index, view, newAction, rawX, rawY);
            }

            @Override
            public void onItemMoved(int from, int to, View origin, View current) {
                super.onItemMoved(from, to, origin, current);
            }

            @Override
            public Bitmap afterDragBitmapCreated(View origin, Bitmap source) {
                origin.setSelected(selected);
                View selectionOverlay = origin.findViewById(R.id.selection_overlay);
                if (selectionOverlay != null) {
                    selectionOverlay.setSelected(false);
                }
                return source;
            }

            @Override
            public void beforeDragBitmapCreated(View origin) {
                selected = origin.isSelected();
                View selectionOverlay = origin.findViewById(R.id.selection_overlay);
                origin.setSelected(true);
                if (selectionOverlay != null) {
                    selectionOverlay.setSelected(true);
                }
            }

            @Override
            public boolean isDragHandleHit(View origin, int x, int y) {
                View selectionOverlay = origin.findViewById(R.id.selection_overlay);
                if (selectionOverlay != null && selectionOverlay.getVisibility() == View.VISIBLE) {
                    float relatedX = x - ViewLocationUtil.getViewX(origin);
                    float relatedY = y - ViewLocationUtil.getViewY(origin);
                    selectionOverlay.getHitRect(hitRect);
                    if (hitRect.contains((int) relatedX, (int) relatedY)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onDragEnd() {
                super.onDragEnd();
            }
        });
    }

    /**
     * Strips the first and last characters of a config like ";a;b;", splits the rest on ";", and
     * then orders the state-2 groups by those ids. For ";b;a;" with groups [a, b], the ids are [b,
     * a] and the list becomes [b, a].
     */
    public void refreshStickerOrder() {
        // Both lists are cleared in place because the adapter holds references to these same
        // objects.
        selectedIds.clear();
        sortedStickers.clear();
        String sortConfig = stickerManager.getSortConfig();
        // A missing config, or one shorter than two characters, returns before any groups are
        // added, so the list shows nothing.
        if (sortConfig == null || sortConfig.isEmpty()) {
            return;
        }
        if (sortConfig.length() < 2) {
            return;
        }
        String sortInfo = sortConfig.substring(1, sortConfig.length() - 1);
        // A single id has no inner separator and is added whole.
        if (sortInfo.contains(";")) {
            for (String id : sortInfo.split(";")) {
                selectedIds.add(id);
            }
        } else {
            selectedIds.add(sortInfo);

        }
        for (int i = 0; i < stickers.size(); i++) {
            StickerCategory sticker = stickers.get(i);
            if (sticker.getState() == 2) {
                sortedStickers.add(sticker);
            }
        }
        // Reordering runs only when the counts match; otherwise the state-2 groups stay in manager
        // order.
        if (sortedStickers.size() == selectedIds.size()) {
            for (int i = 0; i < selectedIds.size(); i++) {
                // Each pass searches from i onward and swaps a name match into slot i. An id with
                // no match leaves slot i as it was.
                for (int j = i; j < sortedStickers.size(); j++) {
                    if (selectedIds.get(i).equals(sortedStickers.get(j).getName())) {
                        Collections.swap(sortedStickers, i, j);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for setupDragList, which runs later from onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_stickers, container, false);
        dragListView = (DragListView) view.findViewById(R.id.sticker_dragList);
        setupDragList();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}

    @Override
    public void isoa() {}

    @Override
    public void isob() {}

    @Override
    public void isoc() {}
}
