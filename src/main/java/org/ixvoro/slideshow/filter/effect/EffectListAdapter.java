/*
 * Binds each effect from a SpecialEffectManager to a list row that holds a DoubleSeekBar2 range
 * control, a preview image and a clickable container, and reports seek changes and container
 * clicks to one EffectItemListener. The manager, listener, video duration and indicator flag are
 * set through setters and take effect on rows bound afterwards. Two thumb bitmaps are shared by
 * the seek bars of all rows, and preview bitmaps are cached by effect name. Both are created
 * lazily in getView and recycled by release, after which getView returns null because the context
 * has been cleared.
 */
package org.ixvoro.slideshow.filter.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.filter.IFilterEffect;
import org.norratec.onlinemusiclibrary.music.DoubleSeekBar2;

public class EffectListAdapter extends BaseAdapter implements IFilterEffect
{
    /**
     * Cleared by release; getView checks it and returns no row once it is gone.
     */
    private Context context;
    SpecialEffectManager manager;

    private View emptyView = null;
    /**
     * Each row that getView inflates is kept here so release can strip bitmaps from rows the list
     * still holds; a recycled convertView is not added again.
     */
    private List<View> views = new ArrayList<>();
    /**
     * Keyed by effect name, so two effects with the same name share one preview bitmap.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    private EffectItemListener itemListener;

    private int videoDuration = 0;
    private int displayMode = 1;
    private boolean showIndicator = false;
    /**
     * Shared by the seek bars of all rows; decoded on first bind and decoded again if found
     * recycled, for example after release.
     */
    private Bitmap thumbLeft;
    private Bitmap thumbRight;

    public EffectListAdapter( Context context ) {
        this.context = context;
    }

    @Override
    public void filter() {
    }

    @Override
    public void effect() {
    }

    /**
     * Bitmaps are detached from every tracked row before they are recycled, so no row is left
     * drawing a recycled bitmap. The listener and context are cleared, while the manager and the
     * list of rows are kept.
     */
    public void release() {
        itemListener = null;

        context = null;

        if( null != views ) {
            int size = views.size();
            for( int i = 0; i < size; ++i ) {
                View view = views.get( i );
                DoubleSeekBar2 seekBar = (DoubleSeekBar2) view.findViewById( R.id.effect_double_seek );
                if( null != seekBar ) {
                    seekBar.clearBitmaps();
                }
                ImageView iv = (ImageView) view.findViewById( R.id.effect_image );
                if( null != iv ) {
                    iv.setImageBitmap( null );
                }
            }
        }

        if( null != thumbLeft ) {
            if(!thumbLeft.isRecycled() ) {
                thumbLeft.recycle();
            }
            thumbLeft = null;
        }

        if( null != thumbRight ) {
            if(!thumbRight.isRecycled() ) {
                thumbRight.recycle();
            }
            thumbRight = null;
        }

        if( null != bitmapCache ) {
            Collection<Bitmap> _bitmaps = bitmapCache.values();
            for( Bitmap _bitmap : _bitmaps ) {
                if( null != _bitmap && !_bitmap.isRecycled() ) {
                    _bitmap.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    public void setIndicatorVisible(boolean visibleOrNot) {
        showIndicator = visibleOrNot;
    }

    @Override
    public int getCount() {
        // With no manager set, the list shows no rows.
        if( manager != null ) {
            return manager.size();
        }
        return 0;
    }

    @Override
    public Object getItem( int position ) {
        if( manager != null ) {
            // The manager returns null for an out-of-range position, and getView then skips the
            // range and image steps.
            return manager.getEffect( position );
        }
        return null;
    }

    @Override
    public long getItemId( int position ) {
        return 0;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {
        // Without a context nothing can be inflated or decoded, so a released adapter, or one with
        // no manager, returns no view.
        if( context == null || manager == null ) {
            return null;
        }

        if( convertView == null ) {
            convertView = LayoutInflater.from( context ).inflate( R.layout.item_slideshow_effect, parent, false );

            views.add( convertView );
        }

        SpecialEffectRes effRes = (SpecialEffectRes) getItem( position );

        if( thumbLeft == null || thumbLeft.isRecycled() ) {
            thumbLeft = BitmapFactory.decodeResource( context.getResources(), R.drawable.handler_mask_circle_left );
        }
        if( thumbRight == null || thumbRight.isRecycled() ) {
            thumbRight = BitmapFactory.decodeResource( context.getResources(), R.drawable.handler_mask_circle_right );
        }

        DoubleSeekBar2 doubleSeek = (DoubleSeekBar2) convertView.findViewById( R.id.effect_double_seek );
        if( doubleSeek != null ) {
            doubleSeek.setIndexId( position );
            // The old listener is removed before the duration and range are applied, so any change
            // callback the recycled bar raises during this setup has no listener to reach; the new
            // listener is attached afterwards.
            doubleSeek.setOnValueChangedListener( null );
            doubleSeek.setVideoDuration( videoDuration );
            if( effRes != null ) {
                // The range ends are the effect's intensity and ratio scaled by the video duration
                // and truncated by the int cast: an intensity of 0.25 and a ratio of 0.75 with a
                // duration of 8000 give 2000 and 6000.
                doubleSeek.setRange( (int) (effRes.getIntensity() * videoDuration), (int) (effRes.getRatio() * videoDuration) );
            }
            doubleSeek.setShowLabels( true );
            doubleSeek.setBitmaps( thumbLeft, thumbRight );
            doubleSeek.setOnValueChangedListener( new DoubleSeekBar2.OnValueChangedListener() {
                @Override
                public void onValueChanged( DoubleSeekBar2 view, float min, float max, boolean userInteraction ) {
                    if( itemListener != null ) {
                        // The id comes from setIndexId above, which holds the position this row
                        // was last bound to.
                        int id = view.getIndexId();
                        itemListener.onSeekChanged( id, min, max, userInteraction );
                    }
                }
            } );
            doubleSeek.invalidate();
        }

        ImageView iv = (ImageView) convertView.findViewById( R.id.effect_image );
        if( iv != null && effRes != null ) {
            // Clears the image a recycled row carried from its previous effect, so the row stays
            // blank if no bitmap can be loaded.
            iv.setImageBitmap( null );

            if( bitmapCache == null ) {
                bitmapCache = new HashMap<>();
            }

            Bitmap bitmap = null;

            if( bitmapCache.containsKey( effRes.getName() ) ) {
                bitmap = bitmapCache.get( effRes.getName() );
            }

            // A missing entry, or one recycled by release, is reloaded. A failed load is not
            // cached, so the next bind tries again.
            if( bitmap == null || bitmap.isRecycled() ) {
                bitmap = effRes.loadBitmap( context );

                if( bitmap != null && !bitmap.isRecycled() ) {
                    bitmapCache.put( effRes.getName(), bitmap );
                }
            }

            if( bitmap != null && !bitmap.isRecycled() ) {
                iv.setImageBitmap( bitmap );
            }
        }

        FrameLayout container = (FrameLayout) convertView.findViewById( R.id.item_container );
        if( container != null ) {
            // the tag carries the item position offset by 1000
            container.setTag( "" + (position + 1000) );
            // Visibility is read at bind time, so a change through setIndicatorVisible shows only
            // after the rows are rebound.
            if( showIndicator ) {
                container.setVisibility( View.VISIBLE );
            } else {
                container.setVisibility( View.GONE );
            }
            container.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    if( itemListener != null ) {
                        String indexStr = (String) v.getTag();
                        if( indexStr != null ) {
                            // Subtracting the offset recovers the position, so the tag "1003"
                            // gives 3.
                            int index = Integer.parseInt( indexStr ) - 1000;
                            itemListener.onItemClick( index );
                        }
                    }
                }
            } );
        }
        return convertView;
    }

    public void setItemListener( EffectItemListener l ) {
        itemListener = l;
    }

    /**
     * Stores the manager; rows pick it up at their next bind, so callers notify the adapter
     * afterwards, as EffectControlView does.
     */
    public void setEffectManager( SpecialEffectManager manager, int displayMode ) {
        this.manager = manager;
    }

    /**
     * getView uses this to scale each effect's range; rows that are already bound keep the old
     * scale until they are rebound.
     */
    public void setVideoDuration( int durationMs ) {
        this.videoDuration = durationMs;
    }

    public interface EffectItemListener {
        void onSeekChanged( int id, float leftValue, float rightValue, boolean inChangingProgress );

        void onItemClick( int pos );
    }

}
