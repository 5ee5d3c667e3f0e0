/*
 * Supplies sticker bitmaps from the source kind in imageSourceType: packaged resources, assets,
 * local cache files, or files under the app's sticker directory. getImageBitmap and getIconBitmap
 * decode cache files here, plus asset icons, and pass every other kind to StickerResource.
 * loadBitmap first stores the context and then hands the decoded bitmap to the callback. For the
 * online kind, the sampleSize field names the file inside the sticker's folder.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import common.app.storage.AppStorage;

import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;

public class BitmapSticker extends StickerResource implements ISticker {

	private int sampleSize = 1;

	/**
	 * Returns null when the file cannot be opened, because FileNotFoundException is an
	 * IOException, or when BitmapFactory cannot decode it. The context argument is not used.
	 */
	private Bitmap decodeFile(Context context, String path, int sampleSize) {
		Bitmap nativeShell = null;

		InputStream in = null;
		try {
			in = new FileInputStream(path);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// Files are decoded with alpha; asset images below use RGB_565, which has no alpha
			// channel.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			nativeShell = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return nativeShell;
	}

	/**
	 * Catches every exception, so a missing asset or a failed decode both give null.
	 */
	public static Bitmap decodeAsset(Context context, String assetName, int sampleSize) {
		Bitmap bitmap = null;
		if (assetName == null)
			return null;
		try {
			InputStream in = context.getResources().getAssets().open(assetName);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = sampleSize;
			options.inPurgeable = true;
			options.inInputShareable = true;
			
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}
	}


	@Override
	public Bitmap getImageBitmap() {
		if (this.imageSourceType == null) {
			return null;
		}

		if (this.imageSourceType == DownloadSourceUtil.DownloadSource.CACHE) {
			// Cached images are always decoded at full size; the sampleSize field is not applied
			// here.
			return decodeFile(context, getImageLocation(), 1);
		}

		return super.getImageBitmap();
	}
	
	@Override
	public Bitmap getIconBitmap() {
		if (getIconFileName() == null) {
			return null;
		}
		if (getIconType() == DownloadSourceUtil.DownloadSource.CACHE) {
			return decodeFile(context, getIconFileName(), 1);
		} else if( getIconType() == DownloadSourceUtil.DownloadSource.ASSERT){
			// A sample size of 2 halves both sides, so a 200x200 asset icon decodes to 100x100.
			return BitmapSticker.decodeAsset(context, getIconFileName(), 2);
		}
		return super.getIconBitmap();
	} 
 

	public Bitmap loadOnlineBitmap(Context context, String filePath,int resIndex) {
		Bitmap bitmap = null;
		// Example: a name of "hearts" with resIndex 1 gives "<sticker dir>/hearts/1".
		File file = new File(getStickerDir(context) + "/" + filePath + "/" + resIndex);
		if (file.exists()) {
			bitmap = BitmapLoader2.loadBitmap(context, file.getAbsolutePath());
		}
		return bitmap;
	}

	public String getStickerDir(Context context) {
		String packageName = context.getApplicationContext().getPackageName();
		return AppStorage.getRootDir().getPath() + "/" + packageName + "/Material/Stickers";
	}

	@Override
	public void loadBitmap(Context context, LoadCallback callback) {
		setContext(context);
		// A null type matches none of the branches below, so onFailed is the only callback made.
		if (this.imageSourceType == null) {
			if (callback != null) {
				callback.onFailed();
			}
		}

		// With a null callback the RES and ASSERT branches decode nothing, while the CACHE and
		// ONLINE branches still decode before checking.
		if (this.imageSourceType == DownloadSourceUtil.DownloadSource.RES) {
			if (callback != null) {
				callback.onLoaded(BitmapLoader2.decodeResource(context.getResources(), this.imageResId));
			}
		} else if (this.imageSourceType == DownloadSourceUtil.DownloadSource.ASSERT) {
			if (callback != null) {
				callback.onLoaded(BitmapLoader2.loadAssetBitmap(context.getResources(), getImageLocation()));
			}
		} else if (this.imageSourceType == DownloadSourceUtil.DownloadSource.CACHE) {
			Bitmap b = decodeFile(context, getImageLocation(), 1);
			if (callback != null) {
				callback.onLoaded(b);
			}
		} else if (this.imageSourceType == DownloadSourceUtil.DownloadSource.ONLINE) {
			// getSampleSize is passed as resIndex, so a sampleSize of 1 loads the file named "1".
			Bitmap b = loadOnlineBitmap(context, getName(), getSampleSize());
			if (callback != null) {
				callback.onLoaded(b);
			}
		}
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	@Override
	public void isa() {
	}

	@Override
	public void isb() {
	}

	@Override
	public void isc() {
	}

}
