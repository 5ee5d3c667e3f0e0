package org.ixvoro.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container of a native ad view; callers move it between parents and refresh it before showing.
 */
public class view_native_layout extends FrameLayout
{
    public view_native_layout( Context context )
    {
        super( context );
    }

    /** Lays out and redraws the current ad content. */
    public void refresh( )
    {
        requestLayout( );
        invalidate( );
    }
}
