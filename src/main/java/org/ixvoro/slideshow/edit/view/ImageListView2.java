/*
 * Hosts a grid of image items backed by an ImageListAdapter, with a close button, a confirm button
 * and a selected-count label. It reports close taps, touch-downs and item taps to an
 * ImageListView.ImageListViewListener. The confirm button cycles the adapter between single-pick,
 * multi-pick and select-all, posting the adapter updates to the main-thread Handler. Callers feed
 * data through setSrcList, read the picks back with getSelectList, and push an outside position in
 * with setCurSelect. That call is skipped once after a grid tap so the grid's own selection is not
 * redone.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.imagelist.ImageListAdapter;
import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.slideshow.utils.VideoImageRes;

public class ImageListView2 extends LinearLayout implements IEditView {
    private GridView gridView;
    private TextView selectCountView;
    private ImageListView.ImageListViewListener listener;
    private List<VideoImageRes> srcList = null;
    private boolean isConfirmed = false;
    /**
     * True only after the select-all state is entered; the confirm handler reads it to tell
     * select-all apart from plain multi-pick when the button is already selected.
     */
    private boolean isMultiMode = false;

    private Context context;
    private Button confirmButton = null;
    /**
     * Set by a grid tap and consumed by the next setCurSelect call, which then returns without
     * scrolling or reselecting.
     */
    private boolean hasItemClicked = false;

    public ImageListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageListView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override public void didntWork() {

    }

    /**
     * On each ACTION_DOWN anywhere in this view the listener hears onDragStart before the event
     * goes on to the children. The super call still decides delivery and the return value, so grid
     * scrolling and taps keep working.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onDragStart();
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override public void cantWork() {

    }

    private void init(final Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflating with attachToRoot true makes this LinearLayout the parent of the layout's
        // views, so the findViewById calls below search inside it.
        inflater.inflate(R.layout.layout_bottom_imagelist2, this, true);
        gridView = (GridView) findViewById(R.id.bottom_gridview);
        selectCountView = (TextView) findViewById(R.id.tv_imagecount);

        findViewById(R.id.bt_close).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });

        confirmButton = (Button) findViewById(R.id.bt_confirm);
        // The button starts unselected with the select_multi label, and the click handler treats
        // selected=false as this entry state.
        confirmButton.setText(this.context.getText(R.string.select_multi));
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (v != null) {
                    // There are three states. Unselected goes to multi-pick with the title_done
                    // text. Selected with isMultiMode false goes to select-all with the
                    // select_single text. Selected with isMultiMode true returns to the start,
                    // clearing the picks and restoring select_multi.
                    if (v.isSelected()) {
                        if (isMultiMode) {
                            // The flags and the button's selected state are reset at once, while
                            // the adapter and label updates run later on the handler.
                            isMultiMode = false;
                            isConfirmed = false;
                            v.setSelected(false);

                            handler.post(new Runnable() {
                                @Override public void run() {
                                    if (adapter != null) {
                                        adapter.setMultiSelect(false);
                                        adapter.clearSelection();
                                        adapter.notifyDataSetChanged();
                                    }


                                    if (confirmButton != null) {
                                        confirmButton.setText(context.getText(R.string.select_multi));
                                    }
                                }
                            });
                        } else {
                            // The button stays selected here, so the next click lands in the
                            // isMultiMode branch and leaves select-all.
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    isMultiMode = true;
                                    isConfirmed = true;
                                    if (adapter != null) {
                                        adapter.setMultiSelect(true);
                                        adapter.selectAll();
                                        adapter.notifyDataSetChanged();
                                    }

                                    if (confirmButton != null) {
                                        confirmButton.setText(context.getText(R.string.select_single));
                                    }
                                }
                            });
                        }
                    } else {
                        v.setSelected(true);
                        handler.post(new Runnable() {
                            @Override public void run() {
                                isMultiMode = false;
                                isConfirmed = true;
                                if (adapter != null) {
                                    adapter.setMultiSelect(true);
                                }

                                if (confirmButton != null) {
                                    confirmButton.setText(context.getText(R.string.title_done));
                                }
                            }
                        });
                    }
                }
            }
        });

        // The adapter's own item callback is left empty; taps are handled by the grid listener
        // below instead.
        adapter = new ImageListAdapter(context);
        adapter.setItemClickCallback(new ImageListAdapter.OnItemClickCallback() {
            @Override public void onItemClick(int pos) {
            }
        });

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Raised before anything else so the next setCurSelect call is ignored, then the
                // tap toggles that position in the adapter, redraws the grid and forwards the
                // position via onItemClick2.
                hasItemClicked = true;
                if (adapter != null) {
                    adapter.toggleSelection(view, position);
                    adapter.notifyDataSetChanged();
                }

                if (listener != null) {
                    listener.onItemClick2(position);
                }
            }
        });
    }

    private ImageListAdapter adapter;
    /**
     * Field initializers run before the constructor body calls init, so the click runnables can
     * post to it; a no-argument Handler binds to the looper of the thread constructing the view.
     */
    Handler handler = new Handler();

    public List<VideoImageRes> getSelectList() {
        // Null when no adapter exists; otherwise whatever the adapter reports as selected.
        if (adapter != null)
            return adapter.getSelectedItems();
        else
            return null;
    }

    public void clearSelection() {
        if (adapter != null) {
            // Drops the adapter's item list by passing null, refreshes the grid, then asks the
            // adapter to clear its cached views.
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            adapter.clearViews();
        }
    }

    public boolean isExpandSelected() {
        // Reads the selected flag that setExpandStatus writes on bottom_long; false when the
        // layout has no such view.
        View view = findViewById(R.id.bottom_long);
        if (view != null) {
            return view.isSelected();
        } else {
            return false;
        }
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setCurSelect(int i) {
        if (hasItemClicked) {
            hasItemClicked = false;
            return;
        }

        // Scrolls the grid so position i sits at the top, then marks it selected, refreshing only
        // when selectPosition reports a change.
        if (gridView != null) {
            gridView.smoothScrollToPositionFromTop(i, 0);
        }

        if (adapter != null) {
            if (adapter.selectPosition(i)) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public void setExpandStatus(boolean isMax) {
        // isMax true marks bottom_long selected and false clears it; nothing happens if the layout
        // lacks that view.
        if (findViewById(R.id.bottom_long) != null) {
            //找到"下方"长展示图片选取View
            if (isMax) {
                findViewById(R.id.bottom_long).setSelected
                        (true);
            } else {
                findViewById(R.id.bottom_long).setSelected
                        (false);
            }
        }
    }

    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        this.listener = listener;
    }

    public void setSrcList(List<VideoImageRes> newData) {
        // Stores the list, hands it to the adapter and refreshes the grid.
        this.srcList = newData;
        if (adapter != null) {
            adapter.setItems(newData);
            adapter.notifyDataSetChanged();
        }

        // The count label is formatted from str_selected_pic_count with the list size as its
        // argument; a null list leaves the previous text in place.
        if (srcList != null) {
            String str = context.getString(R.string.str_selected_pic_count);
            selectCountView.setText(String.format(str, srcList.size()));
        }
    }
}
