/*
 * Shows a prompt when the user backs out. With fullScreen set it shows a full-window popup that
 * wraps the native ad view. Otherwise it shows a yes/no dialog whose yes button calls the
 * registered BackAdListener. showBackAd first closes any popup or dialog it opened before, so only
 * one prompt is visible at a time.
 */
package org.ixvoro.slideshow.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.IAd;
import org.ixvoro.view.view_native_layout;

public class  BackAdLayout extends FrameLayout implements IAd
{
	boolean fullScreen = false;
	view_native_layout nativeLayout;
	public FrameLayout container;
	private View contentView;
	private View anchorView;
	private Dialog dialog;
	private PopupWindow popupWindow;
	private Context context;
	private BackAdListener listener;


	public boolean isFullScreen( )
	{
		return fullScreen;
	}

	/**
	 * Each call builds a fresh popup or dialog instead of reusing the previous one.
	 */
	public void showBackAd( )
	{
		if ( popupWindow != null )
		{
			popupWindow.dismiss( );
			popupWindow = null;
		}

		if ( dialog != null )
		{
			dialog.dismiss( );
		}

		// The ad view is detached from its current parent before it goes into container, since a
		// view can have only one parent. The parent must be a FrameLayout or the cast fails.
		if ( fullScreen )
		{
			FrameLayout v = ( ( FrameLayout ) nativeLayout.getParent( ) );
			if ( v != null )
			{
				v.removeView( nativeLayout );
			}
			container.addView( nativeLayout );

			popupWindow = new PopupWindow( this );
			popupWindow.setWidth( ViewGroup.LayoutParams.MATCH_PARENT );
			popupWindow.setHeight( ViewGroup.LayoutParams.MATCH_PARENT );
			popupWindow.setContentView( contentView );
			// Translucent black backdrop that fills the window behind the content.
			ColorDrawable dw = new ColorDrawable( 0x88000000 );
			popupWindow.setBackgroundDrawable( dw );
			popupWindow.setOutsideTouchable( false );
			// Focusable so the popup receives touches and the back key while it is shown, and
			// outside taps do not dismiss it.
			popupWindow.setFocusable( true );
			popupWindow.showAtLocation( anchorView , Gravity.CENTER , 0 , 0 );
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder( context , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT );
			alertDialog.setTitle( R.string.back_exit_title );
			// Only the yes button reaches the listener. No simply closes the dialog.
			alertDialog.setPositiveButton( R.string.yes , new DialogInterface.OnClickListener( )
			{
				@Override
				public void onClick( DialogInterface dialog , int which )
				{
					dialog.dismiss( );
					if ( listener != null )
					{
						listener.onBackAdClick( );
					}
				}
			} );

			alertDialog.setNegativeButton( R.string.no , new DialogInterface.OnClickListener( )
			{
				@Override
				public void onClick( DialogInterface dialog , int whichButton )
				{
					dialog.dismiss( );
				}
			} );

			dialog = alertDialog.create( );
			dialog.show( );
		}
	}

	public FrameLayout getLy_back_ad_native_container( )
	{
		return container;
	}

	public view_native_layout getVnative_layout_back( )
	{
		return nativeLayout;
	}

	public void setOnBackAdNativeItemListener( BackAdListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Callback for a confirmed exit from the dialog path. It is not called from the popup path.
	 */
	public interface BackAdListener
	{
		void onBackAdClick( );
	}

	@Override
	public void doSomethiing( )
	{

	}

	@Override
	public void rest( )
	{

	}

	protected BackAdLayout( )
	{
		super( null );
	}
}
