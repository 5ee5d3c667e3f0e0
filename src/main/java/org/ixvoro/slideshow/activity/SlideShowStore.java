/*
 * Holds process-wide static state that the screens share: storage directory paths and the images,
 * videos and media items the user has picked. The path fields start with defaults from their
 * initializers and are overwritten once initPaths runs with a Context. The selection lists are
 * plain static references, so one screen assigns them and the next reads them back.
 */
package org.ixvoro.slideshow.activity;

import android.content.Context;

import common.app.storage.AppStorage;

import java.io.File;
import java.util.List;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.sys.base.ImageMediaItem;
import org.ixvoro.sys.media.MediaItemRes;
import org.ixvoro.sys.video.service.VideoMediaItem;
import org.norratec.onlinemusiclibrary.music.config.Prefs;

public class SlideShowStore implements IActivity
{
	public static String rootDir;
	public static boolean initialized;

	/**
	 * Builds both paths under the same storage root from the app name, so the temp folder is that
	 * name with a leading dot and the DCIM folder is the bare name. Prefs.basePath gets the same
	 * value as tempPath.
	 */
	public static void initPaths( Context context )
	{
		Prefs.basePath = tempPath = AppStorage.getRootDir( ).getAbsolutePath( )
				+ File.separator + "." + context.getString( R.string.app_name );
		dcimPath = AppStorage.getRootDir( ).getAbsolutePath( )
				+ File.separator + context.getString( R.string.app_name );
	}

	/**
	 * These defaults apply until initPaths is called, because field initializers run when the
	 * class is loaded.
	 */
	public static String tempPath =AppStorage.getRootDir(  ).getAbsolutePath(  )+File.separator+"./Temp"; //临时资源目录
	public static String dcimPath = AppStorage.getRootDir(  ).getAbsolutePath(  )+ File.separator +"DCIM";

	/**
	 * Assigned by the photo selector when the user confirms, and read again when the selector
	 * reopens in add mode.
	 */
	public static List< ImageMediaItem > selectedImages;
	public static List< VideoMediaItem > selectedVideos;

	public static List< MediaItemRes > selectedMedia;

	/**
	 * Appends a separator only when one is missing, so "/x/files" and "/x/files/" both give
	 * "/x/files/temps".
	 */
	public static String getTempsDir( ){
		String dir = SlideShowApplication.getAppContext( ).getExternalFilesDir( null ).getAbsolutePath( );
		if( !dir.endsWith( File.separator ) ){
			dir += File.separator;
		}
		return dir + "temps";
	}



}
