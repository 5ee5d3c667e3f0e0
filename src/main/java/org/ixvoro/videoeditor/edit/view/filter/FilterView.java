/*
 * Hosts the filter screen: an expandable list of input pictures or videos above a horizontal strip
 * of filter thumbnails, plus two buttons. The constructor keeps the placeholder bitmap, then
 * inflates the layout and wires everything in initViews. Tapping a thumbnail looks the filter up
 * in FilterCatalog, hands it with the current picture selection to the FilterActionListener, and
 * moves the highlight in FilterAdapter. toggleExpand animates the picture list between its layout
 * height and nearly the full screen, and release tears down the adapter and bitmaps once the
 * screen is done.
 */
package org.ixvoro.videoeditor.edit.view.filter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;
import org.ixvoro.videoeditor.R;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.resouce.InputRes;

/**
 * 滤镜效果应用界面
 */
public class FilterView extends FrameLayout{

    private Context context;

    public FilterView(Context context, int key, Bitmap defaultImg) {
        super(context);
        this.context = context;
        // Both fields are assigned before initLayout because initViews reads placeholderBitmap
        // while it fills the adapter.
        selectedIndex = key;
        placeholderBitmap = defaultImg;
        initLayout(context);
    }

    /**
     * 滤镜列表
     */
    private WBHorizontalListView listView;

    /**
     * 待处理图片列表，可以展开或收缩
     */
    private ImageListView imageListView;

    /**
     * 滤镜列表适配器
     */
    protected FilterAdapter adapter;

    /**
     * 滤镜目录
     */
    private FilterCatalog catalog;

    private int selectedIndex = 0;
    private Bitmap placeholderBitmap = null;
    
    /**
     * Both values are overwritten in initViews, so the initial 100 never reaches the animation.
     */
    private int collapsedHeight = 100;
    private int expandedHeight = 100;

    private FilterActionListener listener;
    private ImageListView.ImageListViewListener imageListViewListener;

    private void initViews() {

        imageListView = (ImageListView) findViewById(R.id.filter_image_list);
        imageListView.setMultiSelect(false);

        // The collapsed height is whatever the inflated layout gives the list. The expanded height
        // is the screen height minus 110dp; for example, on a 1920-pixel screen where dip2px turns
        // 110 into 330, it is 1590.
        collapsedHeight = imageListView.getLayoutParams().height;
        expandedHeight = ScreenUtils.getScreenHeight(context)
				- ScreenUtils.dip2px(context, 110f);

        listView = (WBHorizontalListView) findViewById(R.id.filter_image_choose_list);
        catalog = new FilterCatalog(getContext());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The filter comes from the catalog, which holds the same objects the adapter
                // shows, so the tapped position maps directly. Nothing is applied without at least
                // one selected item; otherwise a toast asks for one.
                if (null != catalog) {
                    InstaFilter filter = (InstaFilter) catalog.getRes(position);
                    if (null != filter && listener != null && null != imageListView) {
                        List<InputRes> selectList = imageListView.getSelectList();
                        if (null != selectList && selectList.size() > 0) {
                            listener.onFilterApplied(selectList, filter);
                        } else {
                            ToastUtils.showToastText(context, "Please select the picture or video first!", Toast.LENGTH_SHORT);
                        }
                    }
                    // The highlight moves even when no filter was applied because the selection
                    // was empty or no listener is set.
                    if (null != adapter) {
                        adapter.setSelectedPosition(position);
                    }
                }
            }
        });

        int total = catalog.getCount();
        InstaFilter[] objs = new InstaFilter[total];
        // A placeholder passed to the constructor is used unless it is null or already recycled;
        // in that case the asset image is loaded instead.
        if(null == placeholderBitmap || placeholderBitmap.isRecycled()) {
            placeholderBitmap = BitmapLoader2.loadAssetBitmap(this.getResources(), "filter/mm.jpg");
        }
        
        // Every filter gets the same placeholder bitmap as its source, so recycling it in release
        // affects all of them at once.
        for (int i = 0; i < total; i++) {
            objs[i] = (InstaFilter) catalog.getRes(i);
            objs[i].setSrcBitmap(placeholderBitmap);
        }

        adapter = new FilterAdapter(getContext(), objs);
        listView.setAdapter(adapter);

        // 滤镜应用
        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // 取消滤镜应用
        findViewById(R.id.complete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Inflation must finish before initViews, because its findViewById calls search the children
     * just added to this view.
     */
    private void initLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_filter_effect, this, true);
        initViews();
    }

    /**
     * 展开或收起待处理图片列表
     */
    public void toggleExpand() {
        if (null != imageListView) {
            // The animation starts from the list's current height rather than from a stored
            // constant. The expanded flag flips at once, before any frame runs.
            int height = imageListView.getLayoutParams().height;
            int targetHeight = expandedHeight;
            boolean status = imageListView.isExpanded();
            if (status) {
                imageListView.setExpandStatus(false);
                targetHeight = collapsedHeight;
            } else {
                imageListView.setExpandStatus(true);
            }
            ValueAnimator animator = ValueAnimator.ofInt(height, targetHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (null != imageListView) {
                        int val = (Integer) animation.getAnimatedValue();
                        imageListView.getLayoutParams().height = val;
                        imageListView.requestLayout();
                        if (null != listView) {
                            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) listView.getLayoutParams();
                            // The filter strip's bottom margin follows the picture list's height
                            // on every frame, so the strip stays just above the list as it grows
                            // or shrinks.
                            param.bottomMargin = val;
                        }
                    }
                }
            });
            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // The adapter is detached before its holders are recycled, so the list stops binding and
        // drawing rows whose bitmaps are about to be freed.
        if(null != listView) {
            listView.setAdapter(null);
            listView = null;
        }

        if(null != adapter) {
            adapter.recycleAll();
            adapter = null;
        }

        // The placeholder is recycled even when the caller passed it in, so this view owns that
        // bitmap after construction.
        if(null != placeholderBitmap) {
            if(!placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
            }
            placeholderBitmap = null;
        }

        if(null != imageListView) {
            imageListView.clearSelection();
        }

    }

    public ImageListView getImgListView() {
        return imageListView;
    }

    /**
     * The listener is also kept in a field, but it reaches the picture list only if that list was
     * found during inflation.
     */
    public void setImageListViewListener(ImageListView.ImageListViewListener listener) { 
    	imageListViewListener = listener;
    	if(null != imageListView) {
    		imageListView.setImageListViewListener(listener);
    	}
    }
    
    public void setOnBaseFilterViewListener(FilterActionListener listener) {
        this.listener = listener;
    }

    /**
     * 设置SlideshowManager和输入数据操作器
     *
     * @param inputOperator
     */
    public void setSrcOperator(SlideshowManager inputOperator) {
        if (null != imageListView) {
            imageListView.setInputOperator(inputOperator);
        }
    }

    /**
     * 滤镜处理完成回调接口
     */
    public interface FilterActionListener {

        /**
         * Called from a thumbnail tap only when the picture list reports a non-empty selection;
         * the list passed is the one read at the moment of the tap.
         */
        public void onFilterApplied(List<InputRes> selectList,
                                    InstaFilter filter);

        public void onConfirm();

        public void onCancel();
    }
}
