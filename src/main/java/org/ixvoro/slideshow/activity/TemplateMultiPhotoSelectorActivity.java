/*
 * Photo picker screen that hands the confirmed images on, either by opening the video editor or by
 * returning to the screen that opened it. Which path it takes depends on the "AddImage" intent
 * extra, which onResume reads into addingImage. SlideShowStore carries the selection between
 * screens in both directions.
 */
package org.ixvoro.slideshow.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.videoeditor.activity.VideoEditorActivity;
import org.norratec.photoselectorforvideo.MultiPhotoSelectorActivity;

public class TemplateMultiPhotoSelectorActivity extends MultiPhotoSelectorActivity implements IActivity
{

	private AdView adView;

	/**
	 * Chooses the confirm path: false opens the editor, true returns a result.
	 */
	boolean addingImage = false;

	@Override
	public void onItemDeselected( ImageMediaItem mediaItem )
	{
	}

	@Override
	public void onConfirmWithItems( List< Uri > chosenPhotos , List< ImageMediaItem > selectedImages )
	{
		// A null or empty selection does nothing, and the picker stays open.
		if ( selectedImages != null && selectedImages.size( ) > 0 )
		{
			if ( ! addingImage )
			{
				// First pass: the selection is stored both as images and as the general media list
				// before the editor starts, and this picker finishes so back does not return to
				// it.
				Intent i = new Intent( TemplateMultiPhotoSelectorActivity.this , VideoEditorActivity.class);
				SlideShowStore.selectedImages = selectedImages;
				// The editor takes its starting items from selectedMedia.
				SlideShowStore.selectedMedia = new ArrayList< MediaItemRes >( selectedImages );
				startActivity( i );
				finish( );
			}
			else
			{
				// Add mode: the new selection replaces the stored list and result code 2006 tells
				// the caller to reload it.
				SlideShowStore.selectedImages = selectedImages;
				setResult( 2006 );
				finish( );
			}
		}
	}


	@Override
	public void useless( )
	{

	}

	@Override
	public void onConfirm( List< Uri > chosenPhotos )
	{

	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Caps the selection at 60 photos.
		setMaxCount( 60 );
	}

	@Override
	protected void onDestroy( )
	{
		super.onDestroy( );

		if ( adView != null )
		{
			adView.destroy( );
		}
	}

	@Override
	protected void onPause( )
	{
		super.onPause( );

		if ( adView != null )
		{
			adView.pause( );
		}
	}

	@Override
	public void notWork( ) {

	}

	@Override
	protected void onResume( ) {
		super.onResume( );

		if ( adView != null ) {
			adView.resume( );
		}

		// Read again on every resume, so the mode follows the current intent.
		addingImage = getIntent( ).getBooleanExtra( "AddImage" , false );
		if ( addingImage ) {
			List< ImageMediaItem > list = SlideShowStore.selectedImages;
			if ( list != null && list.size( ) > 0 ) {
				// Pre-checks the images picked earlier so the user edits the existing set instead
				// of starting over.
				restoreChosenItems( list );
			}
		}
	}
}
