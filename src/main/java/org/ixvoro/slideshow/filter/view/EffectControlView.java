/*
 * A LinearLayout panel that inflates a list of effects with four buttons and passes user actions
 * on to one EffectControlListener. Construction inflates the layout, wires the buttons and builds
 * an EffectListAdapter with its container indicator shown. The effect manager and the video
 * duration come later, through setters that forward them to the adapter. Seek changes and item
 * clicks from the adapter's rows become onSeek and onItemClick, and release hands bitmap cleanup
 * to the adapter.
 */
package org.ixvoro.slideshow.filter.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.filter.effect.EffectListAdapter;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.useless.filter.IFilterView;

public class EffectControlView extends LinearLayout implements IFilterView
{
    ListView effectList;
    private Context context = null;
    EffectControlListener controlListener;

    SpecialEffectManager effectManager;
    EffectListAdapter effectListAdapter;

    public EffectControlView( Context context ) {
        super( context );
        this.context = context;
        initViews( context );
    }

    private void initViews( Context context ) {
        this.context = context;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The layout is attached to this view, so the findViewById calls below search its
        // children.
        li.inflate( R.layout.filter_horizontal_list_view, this, true );

        effectList = (ListView) findViewById( R.id.filter_horizontal_list_2 );

        findViewById( R.id.btn_reset ).setOnClickListener( new ConfirmClickListener() );

        findViewById( R.id.btn_previous ).setOnClickListener( new PreviousClickListener() );

        findViewById( R.id.btn_next ).setOnClickListener( new NextClickListener() );

        findViewById( R.id.btn_all ).setOnClickListener( new ResetClickListener() );

        // Runs last because it needs effectList to have been found.
        initAdapter();
    }

    private void initAdapter() {
        effectListAdapter = new EffectListAdapter( context );
        effectListAdapter.setIndicatorVisible( true );
        effectListAdapter.setItemListener( new EffectListAdapter.EffectItemListener() {

            @Override
            public void onSeekChanged( int pos, float min, float max, boolean userInteraction ) {
                // The seek change is passed on without the userInteraction flag.
                if( controlListener != null ) {
                    controlListener.onSeek( pos, min, max );
                }
            }

            @Override
            public void onItemClick( int pos ) {
                // The listener runs first and the rows are rebound after it, so any change it
                // makes is reflected.
                if( controlListener != null ) {
                    controlListener.onItemClick( pos );
                }
                if( effectListAdapter != null ) {
                    effectListAdapter.notifyDataSetChanged();
                }
            }
        } );
        // During construction no manager has been set yet, so the manager reaches the adapter
        // through setSpecialEffectManager.
        if( effectManager != null ) {
            effectListAdapter.setEffectManager( effectManager, 0 );
        }
        effectList.setAdapter( effectListAdapter );
    }

    /**
     * Only the adapter's bitmaps and references are released; the control listener stays set.
     */
    public void release() {
        if( effectListAdapter != null ) {
            effectListAdapter.release();
        }
    }

    public void setSpecialEffectControlListener( EffectControlListener l ) {
        controlListener = l;
    }

    public void setSpecialEffectManager( SpecialEffectManager manager ) {
        this.effectManager = manager;
        // Notifying right away lets the existing rows show the new manager's effects.
        if( effectListAdapter != null ) {
            effectListAdapter.setEffectManager( manager, 0 );
            effectListAdapter.notifyDataSetChanged();
        }
    }

    public void setVideoDuration( int durationMs ) {
        if( effectListAdapter != null ) {
            // Unlike setSpecialEffectManager, this does not notify, so rows keep the old scale
            // until the list rebinds them. Setting the duration before the manager makes it apply
            // at once.
            effectListAdapter.setVideoDuration( durationMs );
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

    class PreviousClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v ) {
            if( controlListener != null ) {
                controlListener.onPrevious();
            }
        }
    }

    class NextClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v ) {
            if( controlListener != null ) {
                controlListener.onNext();
            }
        }
    }

    class ResetClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v ) {
            if( controlListener != null ) {
                controlListener.onReset();
            }
        }
    }

    class ConfirmClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View v ) {
            if( controlListener != null ) {
                controlListener.onConfirm();
            }
        }
    }

    public interface EffectControlListener {
        void onConfirm();

        void onNext();

        void onPrevious();

        void onReset();

        void onSeek( int pos, float min, float max );

        void onItemClick( int pos );
    }

}
