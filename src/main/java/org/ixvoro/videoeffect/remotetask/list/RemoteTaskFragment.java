/*
 * Hosts a vertical RecyclerView of PIP resources backed by PipResAdapter and serves as the
 * RemoteTaskView of a RemoteTaskPresenter. The presenter must be set before onStart, which calls
 * release() to show loading and reload. onStop calls stopView() and onDestroy calls clear().
 * Dragging up or down reorders rows in both the adapter and the presenter. Swiping right, or
 * clicking a row's child view, asks the presenter to delete that index. ItemTouchCallback tracks
 * the in-use row's position through moves and deletes, so that row cannot be swiped.
 */
package org.ixvoro.videoeffect.remotetask.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ixvoro.sys.activity.LoadingDialog;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.videoeffect.pip.PIPRes;

public class RemoteTaskFragment extends Fragment implements RemoteTaskView, AdapterView.OnItemClickListener {
    private LoadingDialog loadingDialog;
    private PipResAdapter adapter;
    private RecyclerView recyclerView;
    private RemoteTaskPresenter presenter;

    /**
     * Created with the fragment rather than the view, so setSelected works even if results arrive
     * before onViewCreated.
     */
    private final ItemTouchCallback touchCallback = new ItemTouchCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,ItemTouchHelper.RIGHT);

    // Drag up or down to reorder, swipe right to delete.
    private class ItemTouchCallback extends ItemTouchHelper.SimpleCallback{
        /**
         * -2 matches no adapter position, not even -1 (RecyclerView.NO_POSITION), so until
         * setSelected runs every row can be swiped.
         */
        private int selectedPosition = -2;

        public ItemTouchCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int deleteIndex = viewHolder.getAdapterPosition();

            // Removing a row above the selected one moves the selected row up, for example
            // selected 4 and delete 2 gives 3.
            if (deleteIndex < selectedPosition) {
                selectedPosition --;
            }

            Log.i("result", "onSwiped: " + deleteIndex +"  selectposition: " + selectedPosition);
            presenter.deleteItem(deleteIndex);
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;

        }

        @Override
        public boolean isLongPressDragEnabled() {

            return super.isLongPressDragEnabled();
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            // The selected item cannot be swiped away
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder.getAdapterPosition() == selectedPosition) {
                // Skipping super means the selected row is not drawn at its swipe offset.
                return;
            }

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Opacity falls linearly with distance: a swipe of half the row width gives alpha
                // 0.5 and a full width gives 0.
                float alpha = 1 - Math.abs(dX) / viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                viewHolder.itemView.setTranslationX(dX);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int startPosition = viewHolder.getAdapterPosition();
            int endPosition = target.getAdapterPosition();
            // Moves one adjacent step at a time so the rows in between shift instead of the two
            // ends trading places. For example, start 1 and end 3 on [a,b,c,d] gives [a,c,d,b].
            // The adapter and presenter lists get the same steps.
            if (startPosition > endPosition) {
                for (int i = startPosition; i > endPosition; i--) {
                    adapter.moveItem(i, i - 1);
                    presenter.moveItem(i, i - 1);
                }
            } else {
                for (int i = startPosition; i < endPosition; i++) {
                    adapter.moveItem(i, i + 1);
                    presenter.moveItem(i, i + 1);
                }
            }
            // One notification covers the whole multi-step move.
            adapter.notifyItemMoved(startPosition, endPosition);
            // The selected row follows the move. If it was the dragged row it goes to endPosition,
            // if it sat between and was passed over it moves back one, and if it sat between and
            // was pushed down it moves forward one. For example, start 1, end 3 and selected 2
            // gives 1.
            if (selectedPosition == startPosition) {
                selectedPosition = endPosition;
            } else if (startPosition < selectedPosition && selectedPosition <= endPosition) {
                selectedPosition--;
            } else if (endPosition <= selectedPosition && selectedPosition < startPosition) {
                selectedPosition++;
            }
            return true;
        }
    };

    public static RemoteTaskFragment newInstance(){

        Bundle args = new Bundle();
        RemoteTaskFragment fragment = new RemoteTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showLoading() {
        // The single dialog instance is reused, so an open one is dismissed before it is shown
        // again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.newInstance("Loading...");
            loadingDialog.setLoadingStyle(LoadingDialog.LOADING_STYLE_CUSTOM);
        }

        loadingDialog.show(getFragmentManager(), "loading");
    }

    @Override
    public void onItemRemoved(int deleteIndex) {
        adapter.removeItem(deleteIndex);
    }

    @Override
    public void showItems(List<PIPRes> items) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        for (PIPRes item : items) {
            // Each item is appended after the rows already present, so the list must be empty
            // first (reset by release) to avoid duplicates.
            adapter.addItem(item, adapter.getItemCount());
        }

        recyclerView.scrollToPosition(0);
    }

    @Override
    public void setPresenter(RemoteTaskPresenter presenter) {
        this.presenter = presenter;
        // Attaches this fragment to the presenter so that its getValue() returns this view.
        presenter.setValue(this, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is the whole view, which onViewCreated relies on when it casts.
        return new RecyclerView(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        presenter.clear();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Mirrors onSwiped: a delete above the selected row moves it up one, and negative
        // positions from detached holders are skipped.
        if (position >= 0 && position < touchCallback.selectedPosition) {
            touchCallback.selectedPosition--;
        }
        presenter.deleteItem(position);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the list each time the fragment starts.
        presenter.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.stopView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view;


        // HORIZONTAL makes onDraw draw a 2dp #747474 line under each row.
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), LinearLayoutManager.HORIZONTAL, ScreenUtils.dip2px(getContext(), 2.0f), Color.parseColor("#747474")));
        // The fragment receives the row child-view clicks and turns them into deletes.
        adapter = new PipResAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public void reset() {
        adapter.refreshAll();
    }

    @Override
    public void setSelected(int position) {
        // Records the in-use row so onChildDraw and the index adjustments can protect it.
        touchCallback.setSelectedPosition(position);
    }

    /**
     * Reserves and paints a dividerSize strip for each child, using the theme's listDivider
     * drawable, a colour fill, or both.
     */
    private class DividerDecoration extends RecyclerView.ItemDecoration {

        private Paint dividerPaint;
        /**
         * Overwritten by the size passed to the four-argument constructor.
         */
        private int dividerSize = 2;
        private int orientation;
        private final int[] attrs = new int[]{
                android.R.attr.listDivider
        };
        private Drawable divider;
        public DividerDecoration(Context context, int orientation, int size, int color) {
            // Chains to the two-argument constructor first, so the orientation check and the theme
            // drawable load happen before the size and paint are set.
            this(context, orientation);
            this.dividerSize = size;
            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setColor(color);
            dividerPaint.setStyle(Paint.Style.FILL);
        }

        public DividerDecoration(Context context, int orientation) {
            // Only the two LinearLayoutManager orientations are accepted, and any other value
            // throws IllegalArgumentException.
            if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
                throw new IllegalArgumentException("请输入正确的参数！");
            }
            this.orientation = orientation;
            TypedArray a = context.obtainStyledAttributes(attrs);
            // May be null if the theme has no listDivider, which the draw methods check.
            divider = a.getDrawable(0);
            a.recycle();
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Space is reserved only below each child, whatever the orientation.
            outRect.set(0, 0, 0, dividerSize);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // VERTICAL draws strips at each child's right edge, and HORIZONTAL draws strips below
            // each child.
            if (orientation == LinearLayoutManager.VERTICAL) {
                drawHorizontal(c, parent);
            } else {
                drawVertical(c, parent);
            }
        }

        // 垂直方向绘制
        private void drawVertical(Canvas c, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getMeasuredWidth() - parent.getPaddingRight();

            final int childSize = parent.getChildCount();
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The strip starts just past the child's bottom margin and spans the padded width
                // of the list.
                final int top = child.getBottom() + layoutParams.bottomMargin;
                final int bottom = top + dividerSize;
                if (divider != null) { // 画图片
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
                if (dividerPaint != null) { // 画颜色
                    c.drawRect(left, top, right, bottom, dividerPaint);
                }
            }
        }

        // 水平方向绘制
        private void drawHorizontal(Canvas c, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();

            final int childSize = parent.getChildCount();
            for (int i = 0; i < childSize; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The strip starts just past the child's right margin and spans the padded height
                // of the list.
                final int left = child.getRight() + layoutParams.rightMargin;
                final int right = left + dividerSize;
                if (divider != null) { // 画图片
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
                if (dividerPaint != null) { // 画颜色
                    c.drawRect(left, top, right, bottom, dividerPaint);
                }
            }
        }
    }

}
