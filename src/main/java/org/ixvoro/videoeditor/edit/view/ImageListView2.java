/*
 * Shows the slideshow's resources in a plain GridView backed by a TransListAdapter, with a count
 * label, an add button and a three-state select button, and reports to an
 * ImageListView.ImageListViewListener. setInputOperator gives the adapter its SlideshowManager
 * source and sets the count. Thumbnails come from the manager's loader cache or an asynchronous
 * load and are set straight on the ImageView tagged with "ImageListView" plus the resource id,
 * without posting through the handler. There is no drag reordering or removal: the only listener
 * calls made here are onAddClick, onItemSelected and onDragStart, the last sent for any touch that
 * starts inside the view.
 */
package org.ixvoro.videoeditor.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.ixvoro.engine.loader.ResourceLoader;
import org.ixvoro.image.ImageRequest;
import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.R;

public class ImageListView2 extends LinearLayout {

    private GridView gridView;
    private TextView countText;
    private TransListAdapter adapter;
    /**
     * Uses ImageListView's listener interface, so one listener implementation can serve both
     * views.
     */
    private ImageListView.ImageListViewListener listener;
    private Context context;
    /**
     * Source of resources, count and thumbnail loader; null until setInputOperator, and thumbnail,
     * click and count code check for it.
     */
    private SlideshowManager inputOperator = null;
    private boolean multiSelect = false;
    /**
     * True only in the select button's third state, after every item was selected; it decides
     * whether the next press cancels or selects all.
     */
    private boolean allSelected = false;
    private Button selectButton = null;
    /**
     * Set by each grid tap and consumed by the next setCurSelect call, which then returns without
     * scrolling or selecting.
     */
    private boolean itemClicked = false;
    /**
     * Bound to the Looper of the constructing thread; here only the select button's runnables are
     * posted through it.
     */
    Handler handler = new Handler();

    public ImageListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageListView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // ListView初始化
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates this view's own layout with attachToRoot true, so the ids below are found among
        // its children.
        l.inflate(R.layout.view_image_list2, this, true);
        gridView = (GridView) findViewById(R.id.imagelist_grid);
        countText = (TextView) findViewById(R.id.imagelist_count);
        findViewById(R.id.imagelist_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddClick();
                }
            }
        });
        selectButton = (Button) findViewById(R.id.imagelist_select);
        selectButton.setText(this.context.getText(R.string.imagelist_select));
        // Each press advances a cycle: unselected to multi-select (label select-all), then to all
        // selected (label cancel), then back to unselected with the selection cleared.
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v != null) {
                    if (v.isSelected()) {
                        // The button is already selected, so this is the second or third press;
                        // allSelected tells the two apart.
                        if (allSelected) {
                            allSelected = false;
                            multiSelect = false;
                            v.setSelected(false);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.setMultiSelect(false);
                                        adapter.clearSelection();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (selectButton != null) {
                                        selectButton.setText(context.getText(R.string.imagelist_select));
                                    }
                                }
                            });
                        } else {
                            // allSelected changes only when the handler runs this runnable, not
                            // during the click itself.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    allSelected = true;
                                    multiSelect = true;
                                    if (adapter != null) {
                                        adapter.setMultiSelect(true);
                                        adapter.selectAll();
                                        adapter.notifyDataSetChanged();
                                    }
                                    if (selectButton != null) {
                                        selectButton.setText(context.getText(R.string.imagelist_cancel));
                                    }
                                }
                            });
                        }
                    } else {
                        // First press: the button's selected state changes at once, while the
                        // adapter and label change in the posted runnable.
                        v.setSelected(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                allSelected = false;
                                multiSelect = true;
                                if (adapter != null) {
                                    adapter.setMultiSelect(true);
                                }
                                if (selectButton != null) {
                                    selectButton.setText(context.getText(R.string.imagelist_select_all));
                                }
                            }
                        });
                    }
                }
            }
        });
        adapter = new TransListAdapter(context);
        // The adapter calls back here for each thumbnail it needs.
        adapter.setListAdapter(new TransListAdapter.OnTransRequestListener() {

            @Override
            public void onThumbNeeded(final InputRes res) {
                // Thumbnails are supplied only for resources the current manager still holds, and
                // nothing loads while ResourceLoader.released is set or there is no loader.
                if (res != null && inputOperator != null && inputOperator.contains(res)) {
                    // 检查缓存里面是否存在这个bitmap
                    if (inputOperator.loader != null && !ResourceLoader.released) {
                        // The loader's cache is keyed by the icon path; a missing or recycled
                        // bitmap falls through to an asynchronous load.
                        final Bitmap bitmap = inputOperator.loader.getCachedBitmap(res.getIconPath());
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (gridView != null) {
                                // Applied synchronously in the thread that made the request; if no
                                // view with that tag is in the grid, nothing is set.
                                ImageView imageView = (ImageView) gridView.findViewWithTag("ImageListView" + res.id);
                                if (imageView != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        } else {
                            // The bitmap is applied inside the callback itself, on whichever
                            // thread the loader calls it, and the callback's InputRes value picks
                            // the view.
                            inputOperator.loader.loadBitmap(context.getApplicationContext(), res, new ImageRequest.Callback2() {

                                @Override
                                public void onImageLoaded(final Bitmap bitmap, final InputRes value, String key) {
                                    if (bitmap != null && !bitmap.isRecycled() && value != null && gridView != null) {
                                        ImageView imageView = (ImageView) gridView.findViewWithTag("ImageListView" + value.id);
                                        if (imageView != null) {
                                            imageView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tap so the next setCurSelect call is skipped.
                itemClicked = true;
                List<InputRes> mSelectionList = getSelectList();
                // Records whether the tapped item was in the selection before toggleSelect changes
                // it.
                boolean alSelect = false;
                if (adapter != null) {
                    InputRes res = adapter.getItem(position);
                    if (res != null && mSelectionList != null && mSelectionList.contains(res)) {
                        alSelect = true;
                    }
                    adapter.toggleSelect(view, position);
                    // The grid is redrawn right after the toggle so the new selection shows.
                    adapter.notifyDataSetChanged();
                }
                if (listener != null) {
                    // For an item that was already selected, the reported index is the manager's
                    // index of the last entry in the selection read after the toggle; if that list
                    // ends with the resource at index 2, onItemSelected gets 2. With an empty list
                    // or no manager the tapped position is reported.
                    if (alSelect) {
                        mSelectionList = getSelectList();
                        if (mSelectionList != null && mSelectionList.size() > 0) {
                            InputRes res = mSelectionList.get(mSelectionList.size() - 1);
                            if (inputOperator != null && res != null) {
                                int index = inputOperator.indexOf(res);
                                listener.onItemSelected(index);
                            } else {
                                listener.onItemSelected(position);
                            }
                        } else {
                            listener.onItemSelected(position);
                        }
                    } else {
                        listener.onItemSelected(position);
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every ACTION_DOWN anywhere in this view, grid or buttons, is reported before the
        // children see it; the event is then passed on unchanged.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onDragStart();
        }
        return super.dispatchTouchEvent(ev);
    }

    public List<InputRes> getSelectList() {
        // Null only when there is no adapter; callers handle null as well as an empty list.
        if (adapter != null) {
            return adapter.getSelectedItems();
        }
        return null;
    }

    public void clearSelection() {
        if (adapter != null) {
            // Refreshes and then clears the adapter; its source stays attached.
            adapter.notifyDataSetChanged();
            adapter.clear();
        }
    }

    public boolean isExpanded() {
        // Expanded state is the selected flag of the expand-flag view, or false if the layout has
        // no such view.
        View v = findViewById(R.id.imagelist_expand_flag);
        if (v != null) {
            return v.isSelected();
        }
        return false;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void updateCountText() {
        if (inputOperator != null) {
            // The count string resource is a format pattern filled with the manager's resource
            // count.
            String formate = context.getString(R.string.imagelist_count_fmt);
            countText.setText(String.format(formate, inputOperator.getResCount()));
        }
    }

    public void setCurSelect(int index) {
        // A call right after a tap is consumed here, because the tap already changed the
        // selection.
        if (itemClicked) {
            itemClicked = false;
            return;
        }
        if (gridView != null) {
            // Offset 0 puts the item at the top edge of the grid.
            gridView.smoothScrollToPositionFromTop(index, 0);
        }
        if (adapter != null) {
            // selectPosition reports whether the selection changed; the grid is redrawn only then.
            boolean changed = adapter.selectPosition(index);
            if (changed) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setExpandStatus(boolean isExpand) {
        // Sets the selected flag that isExpanded reads back.
        if (findViewById(R.id.imagelist_expand_flag) != null) {
            if (isExpand) {
                findViewById(R.id.imagelist_expand_flag).setSelected(true);
            } else {
                findViewById(R.id.imagelist_expand_flag).setSelected(false);
            }
        }
    }

    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        this.listener = listener;
    }

    public void setInputOperator(SlideshowManager inputOperator) {
        // Replaces the source, redraws and updates the count; a null manager leaves the count text
        // as it was.
        this.inputOperator = inputOperator;
        if (adapter != null) {
            adapter.setSource(inputOperator);
            adapter.notifyDataSetChanged();
        }
        if (this.inputOperator != null) {
            String formate = context.getString(R.string.imagelist_count_fmt);
            countText.setText(String.format(formate, inputOperator.getResCount()));
        }
    }

}
