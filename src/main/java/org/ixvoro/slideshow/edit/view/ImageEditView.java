/*
 * Hosts the image-editing screen: it inflates R.layout.img_edit into this FrameLayout, binds the
 * prev, next and random buttons and a transition toolbar, and reports their taps to one
 * ImageEditListener. The constructor inflates and binds at once, so the list view, both heights
 * and all click handlers exist before any setter runs. Setters store the listener and the source
 * list, and forward list data to the ImageListView2. A transition tap hands the list's current
 * selection to the listener and then refreshes the list. toggleExpand animates the list between
 * its collapsed and expanded heights, and release frees the held bitmap and clears the selection.
 */
package org.ixvoro.slideshow.edit.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.trans.TransAdapter;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.useless.edit.IEditView;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.slideshow.widget.TransToolBar;
import org.ixvoro.sys.util.ScreenUtils;

public class ImageEditView extends FrameLayout implements IEditView {
    /**
     * Every call site checks for a null listener, so taps do nothing until
     * setImageListViewRandomListener supplies one.
     */
    public interface ImageEditListener {
        void onPrevClicked();

        void onNextClicked();

        void onRandomClicked();

        /**
         * res is null when the chosen toolbar item is the none transition, and selectList is never
         * null or empty when this is called.
         */
        void onTransApplied(List<VideoImageRes> selectList, TransRes res);
    }

    private int mode = 0;
    private Bitmap bitmap = null;
    private ImageListView2 imageListView;
    private ImageListView.ImageListViewListener imageListViewListener;
    private ImageEditListener listener;
    private Context context;
    private List<VideoImageRes> srcList = null;
    public ImageEditView(Context context, int mode, Bitmap original) {
        super(context);
        this.context = context;
        this.mode = mode;
        bitmap = original;
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.img_edit, this, true);
        bindViews();
    }

    /**
     * Both start at 100 and are replaced in bindViews, before any expand toggle can run.
     */
    private int collapsedHeight = 100;
    private int expandedHeight = 100;

    private void bindViews() {
        imageListView = (ImageListView2) findViewById(R.id.drag_list);
        // Read once from the list's layout height as inflated. toggleExpand rewrites that height,
        // so reading it later could capture an animated or expanded value instead.
        collapsedHeight = imageListView.getLayoutParams().height;
        // The expanded list leaves 130 dp of the screen height uncovered, converted to pixels by
        // ScreenUtils.dip2px.
        expandedHeight = ScreenUtils.getScreenHeight(context) - ScreenUtils.dip2px(context, 130.0f);

        findViewById(R.id.prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrevClicked();
                }
            }
        });

        findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextClicked();
                }
            }
        });
        findViewById(R.id.random).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRandomClicked();
                }
            }
        });
        // The random icon and its text label fire the same callback, so either one can be tapped.
        findViewById(R.id.tv_random).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRandomClicked();
                }
            }
        });

        setupTransToolBar();
    }

    private void setupTransToolBar() {
        TransToolBar transToolbar = (TransToolBar) findViewById(R.id.trans_toolbar);
        transToolbar.setOnItemClickListener(new TransAdapter.OnTransItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id, TransRes item) {
                // A tap with no list view, a null selection list or an empty selection is ignored:
                // there is no callback and no refresh.
                if (imageListView != null) {
                    List<VideoImageRes> selectList = imageListView.getSelectList();
                    if (selectList != null && selectList.size() > 0) {
                        // the "none" transition is passed on as null
                        if (item.getNameResId() == R.string.TR_NONE) {
                            item = null;
                        }
                        if (listener != null) {
                            listener.onTransApplied(selectList, item);
                        }
                        // Refreshing after the listener runs lets the list redraw with the
                        // transition just applied.
                        refreshImageList();
                    }
                }
            }
        });
    }

    /**
     * The list's expand flag is flipped before animating and decides the target. The start is the
     * list's current height, so a toggle during a running animation starts from the midway height
     * instead of jumping. Example: with collapsed at 300 px and expanded at 1500 px, the first
     * call animates from 300 to 1500 over 500 ms, and the next call animates back to 300.
     */
    public void toggleExpand() {
        if (imageListView != null) {
            int startHeight = imageListView.getLayoutParams().height;
            int targetHeight = expandedHeight;
            if (!imageListView.isExpandSelected()) {
                imageListView.setExpandStatus(true);
                targetHeight = expandedHeight;
            } else {
                imageListView.setExpandStatus(false);
                targetHeight = collapsedHeight;
            }

            // 创建数值发生器
            ValueAnimator va = ValueAnimator.ofInt(startHeight, targetHeight);
            // 添加监听器，监听动画的过程
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if ((imageListView != null)) {
                        int value = (int) animation.getAnimatedValue();
                        // Each frame writes the height straight into the existing layout params,
                        // and requestLayout makes it take effect.
                        imageListView.getLayoutParams().height = value;
                        imageListView.requestLayout();

                        // On each frame the view with id token gets a bottom margin equal to the
                        // list height, so the two move together.
                        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) findViewById(R.id.token).getLayoutParams();
                        lparam.bottomMargin = value;
                    }
                }
            });
            va.setDuration(500);
            va.start();
        }
    }

    /**
     * The bitmap is recycled only if it is not already recycled, and the field is then cleared, so
     * a second call skips it. The list selection is cleared on every call.
     */
    public void release() {
        if (bitmap != null) {
            if (!bitmap.isRecycled())
                bitmap.recycle();
            bitmap = null;
        }

        if (imageListView != null) {
            imageListView.clearSelection();
        }
    }

    @Override
    public void cantWork() {

    }

    @Override
    public void didntWork() {

    }

    public ImageListView2 getImgListView() {
        return imageListView;
    }

    public void refreshImageList() {
        if (imageListView != null) {
            imageListView.notifyDataChanged();
        }
    }

    /**
     * The listener is forwarded to the list view, which exists after construction, so it takes
     * effect at once.
     */
    public void setImageListViewListener(ImageListView.ImageListViewListener listener) {
        imageListViewListener = listener;
        if (imageListView != null) {
            imageListView.setImageListViewListener(listener);
        }
    }

    public void setImageListViewRandomListener(ImageEditListener listener) {
        this.listener = listener;
    }

    public void setTransManager(TransResManager transManager) {
    }

    /**
     * Kept in the field and passed to the list view.
     */
    public void setSrcList(List<VideoImageRes> srcList) {
        this.srcList = srcList;
        if (imageListView != null) {
            imageListView.setSrcList(srcList);
        }
    }
}
