/*
 * A FrameLayout that shows the effects from a SpecialEffectRepository in a horizontal list and
 * reports choices to a SpecialEffectViewListener. Both constructors inflate the layout and then
 * build the list, so the view is complete once it is constructed. The listener is set afterwards,
 * and clicks made before that only move the selection. An item click looks up the effect at the
 * clicked position, passes it to the listener, then marks it selected in the adapter; the confirm
 * and cancel buttons map straight to onConfirm and onCancel.
 */
package org.ixvoro.slideshow.filter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.filter.effect.SpecialEffectAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRepository;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.useless.filter.IFilterView;
import org.ixvoro.sys.util.ScreenUtils;
import org.ixvoro.sys.resource.widget.WBHorizontalListView;

public class SpecialEffectView extends FrameLayout implements IFilterView
{
    private Context context = null;
    private SpecialEffectViewListener viewListener;
    private int width = 100;
    private int height = 100;

    private SpecialEffectRepository effectSource;

    protected SpecialEffectAdapter effectAdapter;

    private WBHorizontalListView effectList;

    public SpecialEffectView( Context context ) {
        super( context );
        this.context = context;
        inflateLayout( context );
    }

    public SpecialEffectView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        this.context = context;
        inflateLayout( context );
    }

    private void initViews() {
        height = ScreenUtils.getScreenHeight( context ) - ScreenUtils.dip2px( context, 130.0f );

        effectList = (WBHorizontalListView) findViewById( R.id.square_filter_list );
        // Created before the adapter is built below, which reads its count and entries.
        effectSource = new SpecialEffectRepository();
        effectList.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                if( effectSource != null ) {
                    // The array given to the adapter is filled from the repository in index order,
                    // so the clicked position names the same effect in both.
                    SpecialEffectRes effectRes = effectSource.getRes( position );
                    if( effectRes != null && viewListener != null ) {
                        viewListener.onEffectSelected( position, effectRes );
                    }
                    // The selection is updated even when the listener is missing or the lookup
                    // returned null.
                    if( effectAdapter != null ) {
                        effectAdapter.setSelectedPosition( position );
                    }
                }
            }
        } );

        // 使用该滤镜源来构造Adapter和设置为LIstView
        int count = effectSource.getCount();
        SpecialEffectRes[] sources = new SpecialEffectRes[count];

        for( int i = 0; i < count; i++ ) {
            sources[i] = effectSource.getRes( i );
        }

        effectAdapter = new SpecialEffectAdapter( getContext(), sources );
        effectList.setAdapter( effectAdapter );

        findViewById( R.id.confirm_button ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v ) {
                if( viewListener != null ) {
                    viewListener.onConfirm();
                }
            }
        } );

        findViewById( R.id.cancel_button ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v ) {
                if( viewListener != null ) {
                    viewListener.onCancel();
                }
            }
        } );

    }

    private void inflateLayout( Context context ) {
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) getContext().getSystemService( inflater );
        li.inflate( R.layout.inshot_special_effect_view, this, true );

        // initViews runs only after inflation because it looks up children of the inflated layout.
        initViews();
    }

    /**
     * The adapter is detached from the list before its holders are recycled, and both references
     * are nulled, so a second call does nothing.
     */
    public void release() {
        if( effectList != null ) {
            effectList.setAdapter( null );
            effectList = null;
        }

        if( effectAdapter != null ) {
            effectAdapter.recycleHolders();
            effectAdapter = null;
        }
    }

    public void setSpecialEffectViewListener( SpecialEffectViewListener l ) {
        viewListener = l;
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

    public interface SpecialEffectViewListener {
        void onConfirm();

        void onCancel();

        void onEffectSelected( int position, SpecialEffectRes eff );
    }
}
