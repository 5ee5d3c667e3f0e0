/*
 * An ImageView that shows a bitmap read from a file path, either at once through BitmapLoader2 or
 * later through the ImageLoader callback. Before a new bitmap is set, the bitmap behind the
 * current drawable is recycled in most paths, so the view never keeps two decoded images alive.
 * onMeasure keeps the width the parent gave and sets the height from the drawable's aspect ratio.
 */
package org.ixvoro.slideshow.gif.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.ixvoro.slideshow.download.ImageLoader;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.useless.ISlideShowGifView;

public class MaterialItemImageView extends ImageView implements ISlideShowGifView {
	
	public MaterialItemImageView(Context context, AttributeSet attrs) {		
		super(context, attrs);
	}
	
	public MaterialItemImageView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs);
	}
	
	/**
	 * Recycles the bitmap only when the drawable is a BitmapDrawable whose bitmap is not yet
	 * recycled. The drawable stays set on the view, so callers put a new image in right after.
	 * System.gc() then asks for the freed memory to be reclaimed.
	 */
	public void recycleBitmap() {
		Drawable drawable = this.getDrawable();
		if (null != drawable) {
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (null != bitmap) {					
					if (!bitmap.isRecycled()) {						
						bitmap.recycle();
					}
				}
			}
		}
				
		System.gc();
	}

	public void loadImage(Context context, String filePath) {
		// A null or empty path returns at once and leaves the current image unchanged.
		if (TextUtils.isEmpty(filePath)) {
			return;
		}
		
		// The old bitmap is recycled before decoding, so its memory can be reclaimed before the
		// new one is allocated.
		recycleBitmap();
		
		try {
			Bitmap bitmap = BitmapLoader2.loadBitmap(context, filePath, 2); 
			setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			// If decoding runs out of memory, the view is cleared so it does not keep drawing the
			// bitmap that was just recycled.
			setImageDrawable(null);
		}
	}
	
	
	public void loadImageAsync(final String filePath, boolean isOnlyWifi) {
		// Nothing loads when isOnlyWifi is false. Otherwise the old image stays until onSuccess
		// recycles it just before the new bitmap is set; a failure leaves it as it was.
		if (!isOnlyWifi) {
			return;
		}
		
		try {
			ImageLoader.getInstance().loadImage(getContext(), filePath,
					new ImageLoader.LoadCallback() {
						
						@Override
						public void onSuccess(Bitmap bitmap) {
							recycleBitmap();
							setImageBitmap(bitmap);				
						}

						@Override
						public void onFailure(Exception e) {
						
						}
					});
		} catch (OutOfMemoryError e) {
		}
	}
	
	/**
	 * 异步加载图片
	 * 
	 * @param filePath 图片路径
	 * @param isOnlyWifi 为false时不加载
	 * @param placeholderResId 加载图片的占位图的资源id
	 */
	public void loadImageAsyncWithPlaceholder(final String filePath, boolean isOnlyWifi, final int placeholderResId) {
		if (!isOnlyWifi) {
			return;
		}
		
		try {
			// -1 means no placeholder: the current image is kept while loading.
			if (placeholderResId != -1) {
				setImageResource(placeholderResId);
			}
			
			ImageLoader.getInstance().loadImage(getContext(), filePath,
					new ImageLoader.LoadCallback() {
						
						@Override
						public void onSuccess(Bitmap bitmap) {
							// Unlike loadImageAsync, the previous bitmap is only detached here,
							// not recycled.
							setImageDrawable(null);
							setImageBitmap(bitmap);				
						}

						@Override
						public void onFailure(Exception e) {
							// On failure the placeholder is set again, in case it was replaced in
							// the meantime.
							if (placeholderResId != -1) {
								setImageResource(placeholderResId);
							}
							
						}
					});
		} catch (OutOfMemoryError e) {
		}
	}
	
	
	// 按图片宽高比计算高度
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		Drawable d = getDrawable();
		if(d!=null){
			// Example: a 400x300 drawable gives a ratio of 0.75, so a measured width of 200
			// becomes a height of 150.
			float ratioHeight = (float)d.getIntrinsicHeight()/(float)d.getIntrinsicWidth();
			if(getMeasuredWidth()>=0){
				setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth()*ratioHeight));
			}
		}
	}

	@Override
	public void issgva() {
		
	}

	@Override
	public void issgvb() {
		
	}

	@Override
	public void issgvc() {
		
	}
	
	
}
