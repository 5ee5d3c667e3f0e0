/*
 * Plain mutable record of an image's source, bitmap, index and loaded state.
 */
package org.ixvoro.ui.util;

import android.graphics.Bitmap;

public class ImageInfo {
	public int sourceType = 0;
	public String path = null;

	public Bitmap bitmap;
	public int index = -1;

	public boolean loaded = false;
}
