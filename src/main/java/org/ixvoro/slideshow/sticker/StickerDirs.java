/*
 * Builds the sticker storage path "<app storage root>/<package name>/Material/Stickers", the same
 * formula BitmapSticker.getStickerDir uses.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;

import common.app.storage.AppStorage;

import org.ixvoro.slideshow.useless.ISticker;

public class StickerDirs implements ISticker{

	public static String getStickerDir(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		return AppStorage.getRootDir().getPath() + "/" + packageName + "/Material/Stickers";
	}


}
