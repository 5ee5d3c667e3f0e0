/*
 * Wraps the DragGridView from the edit_view layout with an ImageListAdapter and keeps the list
 * passed to setSrcList in step with drag reordering. Each onItemSwitched step moves one element in
 * srcList, refreshes the adapter and fires onOrderChanged. Presses, grid item clicks and the
 * adapter's own item callback are forwarded to EditViewListener. Drags reorder nothing until
 * setSrcList has given a non-null list.
 */
package org.ixvoro.slideshow.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.imagelist.ImageListAdapter;
import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.slideshow.utils.VideoImageRes;

public class EditView extends FrameLayout implements IEditView {
    private DragGridView gridView;
    private ImageListAdapter adapter;
    private EditViewListener listener;
    /**
     * Held by reference, so reordering here changes the caller's own list.
     */
    private List<VideoImageRes> srcList = null;

    public interface EditViewListener {
        void onDragStart();

        void onItemRemove(int index);

        void onItemClick4(int index);

        void onOrderChanged();
    }

    public void setEditViewListener(EditViewListener l) {
        listener = l;
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_view, this, true);
        gridView = (DragGridView) findViewById(R.id.edit_view_grid);
        adapter = new ImageListAdapter(context);
        // The adapter's per-item callback is reported as a removal; srcList is not changed here,
        // and the adapter is only refreshed after the listener returns.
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
                // This check rejects indexes at or past the end; negative indexes are handled in
                // the branches below.
                if (srcList != null && to < srcList.size() && from < srcList.size()) {
                    VideoImageRes remove = null;
                    // Adjacent steps swap neighbours: [A,B,C] with from 0 and to 1 removes B and
                    // reinserts it at 0, giving [B,A,C].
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
                    adapter.notifyDataSetChanged();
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
                if (adapter != null) {
                    adapter.toggleSelection(view, i);
                }
                if (listener != null) {
                    listener.onItemClick4(i);
                }
            }
        });
    }

    public void setSrcList(List<VideoImageRes> list) {
        srcList = list;
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    @Override
    public void didntWork() {

    }

    @Override
    public void cantWork() {

    }
}
