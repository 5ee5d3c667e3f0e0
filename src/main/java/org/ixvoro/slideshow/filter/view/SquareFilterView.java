/*
 * A FrameLayout that pairs an ImageListView of source images with a horizontal list of InstaFilter
 * previews and reports filter choices, confirm and cancel to a SquareFilterListener. Construction
 * inflates the layout, records the image list's collapsed and expanded heights, and gives every
 * filter the same preview bitmap, loading a bundled asset image when no usable one was passed in.
 * A filter click sends the image list's current selection together with the chosen filter.
 * toggleExpand animates the image list between its two heights and moves the filter list with it.
 * release recycles the preview bitmap, so the view owns the bitmap passed to its constructor.
 */
package org.ixvoro.slideshow.filter.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.List;

import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.R;
import org.ixvoro.videoeditor.edit.view.filter.FilterAdapter;
import org.ixvoro.videoeditor.edit.view.filter.FilterCatalog;
import org.ixvoro.slideshow.edit.view.ImageListView;
import org.ixvoro.slideshow.useless.filter.IFilterView;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;

public class SquareFilterView extends FrameLayout implements IFilterView
{
    private ImageListView imageList;
    private Context context = null;
    private ImageListView.ImageListViewListener imageListListener;
    private SquareFilterListener squareListener;

    private int mode = 0;
    /**
     * Every filter uses this as its preview source; release recycles it, including when the caller
     * supplied it.
     */
    private Bitmap bitmap = null;
    private List<VideoImageRes> srcList = null;
    private int collapsedHeight = 100;
    private int expandedHeight = 100;

    private FilterCatalog filterSource;

    protected FilterAdapter filterAdapter;

    private WBHorizontalListView filterList;

    public SquareFilterView( Context context, int mode, Bitmap bitmap ) {
        super( context );
        this.context = context;
        this.mode = mode;
        this.bitmap = bitmap;
        inflateLayout( context );
    }

    private void initViews() {
        imageList = (ImageListView) findViewById( R.id.img_list_view );
        // Taken from the inflated layout before any resize, so toggleExpand can return to it.
        collapsedHeight = imageList.getLayoutParams().height;
        // Screen height less 130 dp converted to pixels: if dip2px gives 390 on a 1920 px screen,
        // this is 1530.
        expandedHeight = ScreenUtils.getScreenHeight( context ) - ScreenUtils.dip2px( context, 130.0f );

        filterList = (WBHorizontalListView) findViewById( R.id.square_filter_list );
        filterSource = new FilterCatalog( getContext() );
        filterList.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                if( filterSource != null ) {
                    InstaFilter instaFilter = (InstaFilter) filterSource.getRes( position );
                    // The selection is read from the image list at click time, so it reflects the
                    // images picked when the filter is chosen.
                    if( instaFilter != null && squareListener != null && imageList != null ) {
                        List<VideoImageRes> list = imageList.getSelectList();
                        squareListener.onSelect( list, instaFilter );
                    }
                    if( filterAdapter != null ) {
                        filterAdapter.setSelectedPosition( position );
                    }
                }
            }
        } );

        // 使用该滤镜源来构造Adapter和设置为LIstView
        int count = filterSource.getCount();
        InstaFilter[] sources = new InstaFilter[count];

        // A recycled bitmap passed in is treated like a missing one and replaced by the asset
        // image.
        if( bitmap == null || bitmap.isRecycled() ) {
            bitmap = BitmapLoader2.loadAssetBitmap( getResources(), "filter/mm.jpg" );
        }

        for( int i = 0; i < count; i++ ) {
            sources[i] = (InstaFilter) filterSource.getRes( i );
            // Every filter is given the same bitmap reference.
            sources[i].setSrcBitmap( bitmap );
        }

        filterAdapter = new FilterAdapter( getContext(), sources );
        filterList.setAdapter( filterAdapter );

        findViewById( R.id.confirm_button ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v ) {
                if( squareListener != null ) {
                    squareListener.onConfirm();
                }
            }
        } );

        findViewById( R.id.cancel_button ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v ) {
                if( squareListener != null ) {
                    squareListener.onCancel();
                }
            }
        } );

    }

    private void inflateLayout( Context context ) {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService( inflater );
        li.inflate( R.layout.inshot_square_filter_view, this, true );

        // Runs after inflation because initViews looks up the inflated children.
        initViews();
    }

    public void toggleExpand() {
        if( imageList != null ) {
            // The start is the list's current height, not either stored height.
            int start = imageList.getLayoutParams().height;
            int end = expandedHeight;
            // The expand flag flips at once, before the animation runs: with a collapsed height of
            // 300 and an expanded height of 1530, a collapsed list animates from 300 to 1530 and
            // already reports itself expanded.
            if( imageList.isExpanded() ) {
                end = collapsedHeight;
                imageList.setExpandStatus( false );
            } else {
                imageList.setExpandStatus( true );
            }

            ValueAnimator va = ValueAnimator.ofInt( start, end );
            va.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
            {

                @Override
                public void onAnimationUpdate( ValueAnimator animation ) {
                    if( imageList != null ) {
                        int value = (Integer) animation.getAnimatedValue();
                        // Each frame sets the image list height and the filter list's bottom
                        // margin to the same value, so the margin tracks the height.
                        imageList.getLayoutParams().height = value;
                        imageList.requestLayout();
                        if( filterList != null ) {
                            LayoutParams layoutParams = (LayoutParams) filterList.getLayoutParams();
                            layoutParams.bottomMargin = value;
                        }
                    }
                }
            } );
            va.setDuration( 500 );
            va.start();
        }
    }

    /**
     * The adapter is detached before its items are recycled, and then the bitmap the filters share
     * is recycled. The image list only has its selection cleared.
     */
    public void release() {
        if( filterList != null ) {
            filterList.setAdapter( null );
            filterList = null;
        }

        if( filterAdapter != null ) {
            filterAdapter.recycleAll();
            filterAdapter = null;
        }

        if( bitmap != null ) {
            if( !bitmap.isRecycled() ) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        if( imageList != null ) {
            imageList.clearSelection();
        }
    }

    public ImageListView getImgListView() {
        return imageList;
    }

    /**
     * Stored and also forwarded to the image list, which is found during construction.
     */
    public void setImageListViewListener( ImageListView.ImageListViewListener l ) {
        imageListListener = l;
        if( imageList != null ) {
            imageList.setImageListViewListener( l );
        }
    }

    public void setOnInshotSquareFilterViewListener( SquareFilterListener l ) {
        squareListener = l;
    }

    public void setSrcList( List<VideoImageRes> resList ) {
        srcList = resList;
        if( imageList != null ) {
            imageList.setSrcList( srcList );
        }
    }

    @Override
    public void ifvb() {
    }

    @Override
    public void ifva() {
    }

    @Override
    public void ifvc() {
    }

    public interface SquareFilterListener {
        void onConfirm();

        void onCancel();

        void onSelect( List<VideoImageRes> resList, InstaFilter filter );
    }
}
