/*
 * Image list panel that puts a draggable grid, a count title, a close button and a three-state
 * select button on the edit_view layout. Drag steps reorder the list given to setSrcList in place
 * and report onOrderChanged. Taps toggle selection and are reported through ImageListViewListener.
 * The select button cycles from off to multi-select, then to select all, then back to off, with
 * adapter changes posted to handler. setCurSelect scrolls to and selects an item on request, but
 * skips one call after each user tap by way of itemClicked.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.imagelist.ImageListAdapter;
import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.slideshow.utils.VideoImageRes;

/**
 * 图像列表页面
 */
public class ImageListView extends LinearLayout implements IEditView {
    private DragGridView gridView;
    private ImageListAdapter adapter;
    private ImageListViewListener listener;
    private List<VideoImageRes> srcList = null;
    private TextView titleView;
    private Context context;
    private boolean isSelectMode = false;
    /**
     * True only after the button's select-all step; it decides whether the next press on a
     * selected button exits selection or selects everything.
     */
    private boolean isSelectAll = false;
    private Button selectAllButton = null;

    public interface ImageListViewListener {
        void onCloseClick();

        void onDragStart();

        void onOrderChanged();

        void onItemRemove(int index);

        void onItemClick2(int index);

    }

    public void setImageListViewListener(ImageListViewListener l) {
        listener = l;
    }

    public ImageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_view, this, true);
        gridView = (DragGridView) findViewById(R.id.edit_view_grid);
        titleView = (TextView) findViewById(R.id.image_list_title);
        findViewById(R.id.image_list_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });

        selectAllButton = (Button) findViewById(R.id.bt_selectall);
        selectAllButton.setText(this.context.getText(R.string.string_select_all));

        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The cycle depends on the button's selected state and on isSelectAll. An
                // unselected button becomes selected, turns multi-select on and shows
                // string_select_none. A selected button without everything selected selects all
                // and shows string_cancel_select. A selected button with everything selected is
                // unselected, turns multi-select off, clears the selection and shows
                // string_select_all.
                if (null != v) {
                    if (v.isSelected()) {
                        if (isSelectAll) {//已全选时退出选择
                            isSelectAll = false;
                            isSelectMode = false;
                            v.setSelected(false);
                            // Adapter updates run on a later looper turn through handler. This
                            // branch resets the flags at once, while the others set them inside
                            // the posted runnable, so their flags change only when it runs.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.setMultiSelect(false);
                                        adapter.clearSelection();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (selectAllButton != null) {
                                        selectAllButton.setText(context.getText(R.string.string_select_all));
                                    }
                                }
                            });
                        } else {//全选
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isSelectAll = true;
                                    isSelectMode = true;
                                    if (adapter != null) {
                                        adapter.setMultiSelect(true);
                                        adapter.selectAll();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (selectAllButton != null) {
                                        selectAllButton.setText(context.getText(R.string.string_cancel_select));
                                    }
                                }
                            });
                        }
                    } else {
                        v.setSelected(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isSelectAll = false;
                                isSelectMode = true;
                                if (adapter != null) {
                                    adapter.setMultiSelect(true);
                                }
                                if (selectAllButton != null) {
                                    selectAllButton.setText(context.getText(R.string.string_select_none));
                                }
                            }
                        });
                    }
                }
            }
        });

        adapter = new ImageListAdapter(context);
        // The adapter's callback position goes to onItemRemove; srcList is not modified here.
        adapter.setItemClickCallback(new ImageListAdapter.OnItemClickCallback() {
            @Override
            public void onItemClick(int pos) {
                if (listener != null) {
                    listener.onItemRemove(pos);
                }
                adapter.notifyDataSetChanged();
            }
        });
        gridView.setAdapter(adapter);
        gridView.setOnChangeListener(new DragGridView.OnChangeListener() {
            @Override
            public void onItemSwitched(int from, int to) {
                Log.i("SlideShow", "Switch from " + from + "  to " + to);
                // Indexes at or past size skip everything, including onOrderChanged. Adjacent
                // positions swap, e.g. [A,B,C] from 1 to 2 gives [A,C,B]. Longer jumps remove at
                // from and insert at to, appending when to equals the shrunk size, e.g. [A,B,C,D]
                // from 1 to 3 gives [A,C,D,B].
                if (srcList != null && to < srcList.size() && from < srcList.size()) {
                    VideoImageRes remove = null;
                    if (to - from == 1) {
                        if (to < srcList.size() && from >= 0) {
                            remove = srcList.remove(to);
                            srcList.add(from, remove);
                        }
                    } else if (from - to == 1) {
                        if (from < srcList.size() && to >= 0) {
                            remove = srcList.remove(from);
                            srcList.add(to, remove);
                        }
                    } else if (from > to) {
                        if (from >= 0 && from < srcList.size()) {
                            remove = srcList.remove(from);
                        }
                        if (remove != null) {
                            if (to >= 0 && to < srcList.size()) {
                                srcList.add(to, remove);
                            } else if (to >= 0) {
                                srcList.add(remove);
                            } else {
                                srcList.add(0, remove);
                            }
                        }
                    } else {
                        if (from >= 0 && from < srcList.size()) {
                            remove = srcList.remove(from);
                        }
                        if (remove != null) {
                            if (to >= 0 && to < srcList.size()) {
                                srcList.add(to, remove);
                            } else if (to < 0) {
                                srcList.add(0, remove);
                            } else {
                                srcList.add(remove);
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (listener != null) {
                        listener.onOrderChanged();
                    }
                }
            }

            @Override
            public void onTouchDown() {
                if (listener != null) {
                    listener.onDragStart();
                }
            }

            @Override
            public void onDragEnd() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the tap so that the next setCurSelect call only clears this flag instead
                // of scrolling and selecting.
                itemClicked = true;
                if (adapter != null) {
                    adapter.toggleSelection(view, i);
                }
                if (listener != null) {
                    listener.onItemClick2(i);
                }
            }
        });
    }

    /**
     * Stores the list by reference, refreshes the adapter and shows the list's size through the
     * all_music_list_fmt format; a null list keeps the old title.
     */
    public void setSrcList(List<VideoImageRes> list) {
        srcList = list;
        if (adapter != null) {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
        if (srcList != null) {
            String cnt = context.getString(R.string.all_music_list_fmt);
            String msg = String.format(cnt, srcList.size());
            titleView.setText(msg);
        }
    }

    /**
     * Returns whatever the adapter reports as selected, or null when there is no adapter.
     */
    public List<VideoImageRes> getSelectList() {
        if (adapter != null) {
            return adapter.getSelectedItems();
        }
        return null;
    }

    /**
     * Empties the adapter's items and calls clearViews; srcList, the title and the select button's
     * state stay as they are.
     */
    public void clearSelection() {
        if (adapter != null) {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            adapter.clearViews();
        }
    }

    /**
     * Expansion is the selected state of the image_list_expand view, and false when the layout has
     * no such view.
     */
    public boolean isExpanded() {
        View v = this.findViewById(R.id.image_list_expand);
        if (v != null) {
            return v.isSelected();
        }
        return false;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Recounts from srcList, for use after the caller has changed the list's size.
     */
    public void updateTitle() {
        if (srcList != null && srcList != null) {
            String cnt = context.getString(R.string.all_music_list_fmt);
            String msg = String.format(cnt, srcList.size());
            titleView.setText(msg);
        }
    }

    /**
     * Does nothing when the layout lacks image_list_expand.
     */
    public void setExpandStatus(boolean isExpand) {
        View v = this.findViewById(R.id.image_list_expand);
        if (v != null) {
            if (isExpand) {
                this.findViewById(R.id.image_list_expand).setSelected(true);
            } else {
                this.findViewById(R.id.image_list_expand).setSelected(false);
            }
        }
    }

    @Override
    public void didntWork() {

    }

    @Override
    public void cantWork() {

    }

    /**
     * Scrolls curIndex to the top and redraws only when selectPosition returns true; right after a
     * user tap, the call just clears itemClicked.
     */
    public void setCurSelect(int curIndex) {
        if (!itemClicked) {
            if (gridView != null) {
                gridView.smoothScrollToPositionFromTop(curIndex, 0);
            }
            if (adapter != null && adapter.selectPosition(curIndex)) {
                adapter.notifyDataSetChanged();
            }
        } else {
            itemClicked = false;
        }
    }

    /**
     * Set by a grid tap and consumed by the next setCurSelect call.
     */
    private boolean itemClicked = false;

    /**
     * Created on the thread that builds this view, so posted runnables run on that thread's
     * Looper.
     */
    Handler handler = new Handler();
}
