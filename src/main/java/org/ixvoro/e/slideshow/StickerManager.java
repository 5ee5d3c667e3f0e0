/*
 * Ties a StickerCanvasView to the app: it registers itself as the view's StickerData callback,
 * forwards view events to added StickerData listeners and to a single StickerListener, and tracks
 * the current sticker and the selected sticker id. Stickers come from GIF assets or files, or from
 * bitmaps, placed either with a default centred transform or with 3x3 matrix values passed in.
 * Bitmaps from bitmap stickers are recorded so deleting a sticker can recycle its bitmap.
 * updateStickerFade uses a StickerCollection's start/end ratios to fade in, show or hide each
 * sticker for a playback time.
 */
package org.ixvoro.e.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.sys.stickerkit.callback.StickerData;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;

public class StickerManager implements StickerData {

	/**
	 * Created only when a view is given; without one, addListener silently drops listeners.
	 */
	private List<StickerData> listeners;
	private Sticker curSticker;
	/**
	 * Bitmaps handed to bitmap stickers; onDeleteCurrent recycles the one that belongs to the
	 * deleted sticker.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Holds a sticker id as given by the view, not a list position; -1 means nothing selected.
	 */
	private int selectedIndex = -1;
	private StickerCanvasView canvasView;

	StickerCollection stickerSet;

	public StickerManager(StickerCanvasView view) {
		this.canvasView = view;
		if (canvasView != null) {
			canvasView.initView();
			canvasView.resetView();
			canvasView.setStickerCallBack(this);
			listeners = new ArrayList<StickerData>();
		}
	}

	@Override
	public void onStickerChanged() {
		if (listeners != null) {
			for (StickerData data : listeners) {
				data.onStickerChanged();
			}
		}
		if (listener != null) {
			listener.onStickersChanged();
		}

	}

	/**
	 * Type 0 reads from assets, any other type from a file. The scale makes the sticker half the
	 * output width, and the translation uses a fifth of the output size: output 1000x500 and
	 * sticker width 250 give scale 2 and a shift of (400, 200). The new sticker becomes current
	 * while the view's selection is cleared.
	 */
	public Sticker loadSticker(Context context, final int type, final String path, final int outWidth,
			final int outHeight) {
		float maxWidth = outWidth / 5.0f;
		float maxHeight = outHeight / 5.0f;
		GifSticker sticker = new GifSticker(outWidth);
		try {
			if (type == 0) {
				sticker.loadFromAssets(context.getAssets(), path);
			} else {
				sticker.loadFromFile(path);
			}
		} catch (IOException e) {
			// A load failure is logged and no sticker is added. The view must not be null.
			e.printStackTrace();
			return null;
		}
		float scale = outWidth / 2.0f / sticker.getWidth();
		Matrix baseMatrix = new Matrix();
		Matrix transX = new Matrix();
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(scale, scale);
		transX.postTranslate((outWidth - maxWidth) / 2.0f, (outHeight - maxHeight) / 2.0f);

		canvasView.addSticker(sticker, baseMatrix, transX, scaleMatrix);

		canvasView.unselectSticker();
		curSticker = sticker;
		canvasView.invalidate();
		return sticker;
	}

	/**
	 * Each matrix is set only from an array of exactly nine values; otherwise it stays identity.
	 */
	public Sticker loadStickerWithMatrix(Context context, final int type, final String path,
			 final int displayWidth, final int displayHeight,
			final float[] transmatrix, final float[] basematrix, final float[] scalematrix) {

		GifSticker sticker = new GifSticker(displayWidth);
		try {
			if (type == 0) {
				sticker.loadFromAssets(context.getAssets(), path);
			} else {
				sticker.loadFromFile(path);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Matrix baseMatrix = new Matrix();
		Matrix transX = new Matrix();
		Matrix scaleMatrix = new Matrix();
		Matrix rotateMatrix = new Matrix();
		if (transmatrix != null && transmatrix.length == 9) {
			transX.setValues(transmatrix);
		}
		if (basematrix != null && basematrix.length == 9) {
			baseMatrix.setValues(basematrix);
		}

		if (scalematrix != null && scalematrix.length == 9) {
			scaleMatrix.setValues(scalematrix);
		}

		canvasView.addSticker(sticker, baseMatrix, transX, scaleMatrix);

		canvasView.unselectSticker();
		curSticker = sticker;
		canvasView.invalidate();
		return sticker;
	}

	@Override
	public void onStickerPicked(Sticker tag) {
		this.curSticker = tag;
	}

	@Override
	public void onSelectionCleared() {
		curSticker = null;
		selectedIndex = -1;
		if (listeners != null) {
			for (StickerData temp : listeners) {
				temp.onSelectionCleared();
			}
		}
	}

	@Override
	public void onTouchReleased() {
		if (listener != null) {
			listener.onStickerReleased();
		}
	}

	@Override
	public void onDeleteCurrent() {
		int index = selectedIndex;
		if (curSticker != null) {
			canvasView.removeCurSticker();
			index = curSticker.id;
			Bitmap bitmap = curSticker.getBitmap();
			for (int i = bitmaps.size() - 1; i >= 0; i--) {
				if (bitmap == bitmaps.get(i)) {
					bitmaps.remove(bitmap);
					bitmap.recycle();
					index = curSticker.id;
					break;
				}
			}
			curSticker = null;
			selectedIndex = -1;

		}
		if (listener != null) {
			listener.onStickerRemoved(index);
		}

		if (listeners != null) {
			for (StickerData temp : listeners) {
				temp.onDeleteCurrent();
			}
		}
	}

	@Override
	public void onStickerFocused(Sticker tag) {
		curSticker = tag;
		if (tag != null) {
			selectedIndex = tag.id;
		} else {
			selectedIndex = -1;
		}
		if (listeners != null) {
			for (StickerData temp : listeners) {
				temp.onStickerFocused(tag);
			}
		}
		if (listener != null && tag != null) {
			listener.onStickerSelected(tag.id);
		}
	}

	/**
	 * Scales the bitmap to a fifth of the output width: output 1000x500 and bitmap width 400 give
	 * scale 0.5 and a shift of (400, 200). Returns the view's id for the sticker, or -1 when the
	 * bitmap or sizes fail the checks.
	 */
	public int addBitmapSticker(Bitmap bitmap, final int outWidth, final int outHeight) {
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && outWidth > 0
				&& outHeight > 0) {
			float maxWidth = outWidth / 5.0f;
			float maxHeight = outHeight / 5.0f;
			Sticker sticker = new Sticker(outWidth);
			sticker.setBitmap(bitmap);
			float scale = maxWidth / sticker.getWidth();
			Matrix baseMatrix = new Matrix();
			Matrix transX = new Matrix();
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(scale, scale);
			transX.postTranslate((outWidth - maxWidth) / 2.0f, (outHeight - maxHeight) / 2.0f);

			bitmaps.add(bitmap);

			int id = canvasView.addSticker(sticker, baseMatrix, transX, scaleMatrix);
			canvasView.unselectSticker();
			curSticker = sticker;
			canvasView.invalidate();
			return id;
		}
		return -1;
	}

	/**
	 * Matrix arrays of any length other than nine leave that matrix at identity; returns -1 under
	 * the same checks as addBitmapSticker.
	 */
	public int addBitmapStickerWithMatrix(Bitmap bitmap, final int displayWidth, final int displayHeight,
			final float[] transmatrix, final float[] basematrix, final float[] scalematrix) {
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && displayWidth > 0
				&& displayHeight > 0) {
			Sticker sticker = new Sticker(displayWidth);
			sticker.setBitmap(bitmap);
			Matrix baseMatrix = new Matrix();
			Matrix transX = new Matrix();
			Matrix scaleMatrix = new Matrix();
			Matrix rotateMatrix = new Matrix();

			if (transmatrix != null && transmatrix.length == 9) {
				transX.setValues(transmatrix);
			}

			if (basematrix != null && basematrix.length == 9) {
				baseMatrix.setValues(basematrix);
			}

			if (scalematrix != null && scalematrix.length == 9) {
				scaleMatrix.setValues(scalematrix);
			}

			bitmaps.add(bitmap);
			int id = canvasView.addSticker(sticker, baseMatrix, transX, scaleMatrix);
			canvasView.unselectSticker();
			curSticker = sticker;
			canvasView.invalidate();
			return id;
		}
		return -1;
	}

	public void addBitmap(Bitmap bitmap) {
		if (bitmaps != null) {
			bitmaps.add(bitmap);
		}
	}

	public void addListener(StickerData listener) {
		if (listeners != null) {
			listeners.add(listener);
		}
	}

	

	/**
	 * Walks backwards so a removal does not shift entries not yet visited.
	 */
	public void removeRecycledBitmaps() {
		if (bitmaps != null) {
			Bitmap temp = null;
			for (int i = bitmaps.size() - 1; i >= 0; i--) {
				temp = bitmaps.get(i);
				if (temp != null && temp.isRecycled()) {
					bitmaps.remove(i);
				}
			}
		}
	}


	/**
	 * The current sticker is read back from the view after it selects the id.
	 */
	public void setCurSelected(int stickerId) {
		if (canvasView != null) {
			canvasView.unselectSticker();
			canvasView.setCurSelected(stickerId);
			canvasView.invalidate();
			curSticker = canvasView.getCurRemoveSticker();
		} else {
			curSticker = null;
		}
		selectedIndex = stickerId;
	}

	public int getStickersCount(){
		if (canvasView != null) {
			return canvasView.getStickersCount();
		}
		return 0;
	}
	
	public void setCurSticker(Sticker sticker) {
		this.curSticker = sticker;
		if (sticker != null) {
			selectedIndex = sticker.id;
			if (canvasView != null) {
				canvasView.unselectSticker();
				canvasView.setCurSelected(selectedIndex);
				canvasView.invalidate();
			}
		} else {
			selectedIndex = -1;
		}
	}

	public void setListener(StickerListener listener) {
		this.listener = listener;
	}

	public interface StickerListener {
		void onStickerReleased();
		void onStickerRemoved(int id);
		void onStickerSelected(int id);
		void onStickersChanged();
	}

	public StickerListener listener;

	public void setStickerSet(StickerCollection list) {
		this.stickerSet = list;
	}

	/**
	 * 显示时间范围包含当前时间的贴纸，并隐藏其它贴纸
	 */
	public void updateStickerFade(int time, int stotreolen) {
		// Ratios are fractions of stotreolen and the fade lasts 200 time units. With stotreolen
		// 10000 and an item from 0.1 to 0.5, fadeInTime is 0.02 and endTime 0.48: at time 4500 the
		// factor is clamped to 0, at 4700 it is 0.5, and from 4800 it is 1. If endTime is not
		// after startRatio the alpha stays 0. Stickers outside their range are hidden and lose
		// selection.
		if (stickerSet == null)
			return;
		float fadeInTime = 200f / stotreolen;
		float sfactor = time * 1.0f / stotreolen;
		if (stickerSet.size() > 0 && stickerSet != null && canvasView != null) {
			for (int i = 0; i < stickerSet.size(); i++) {
				StickerItem sitem = stickerSet.get(i);
				if (sfactor >= sitem.startRatio && sfactor <= sitem.endRatio) {
					// 计算透明度
					float endTime = sitem.endRatio - fadeInTime;
					float factor = 0;
					if (endTime > sitem.startRatio) {
						float prepareTime = endTime - sfactor;
						if (prepareTime > 0)
							factor = 1 - prepareTime / fadeInTime;
						else
							factor = 1;
						if (factor > 1)
							factor = 1;
						else if (factor < 0)
							factor = 0;
					}
					canvasView.setStickerAlpha(sitem.textId, factor);
				} else {
					canvasView.hideSticker(sitem.textId);
					if (sitem.textId == selectedIndex) {
						canvasView.unselectSticker();
					}
				}
			}
			canvasView.invalidate();
		}
	}

	/**
	 * Redraws the canvas, e.g. after stickers were taken off its list directly.
	 */
	public void refresh() {
		if (canvasView != null) {
			canvasView.invalidate();
		}
	}

	/**
	 * Clears selection without notifying listeners, unlike onSelectionCleared.
	 */
	public void clearSelection() {
		selectedIndex = -1;
		curSticker = null;
		if (canvasView != null) {
			canvasView.unselectSticker();
			canvasView.invalidate();
		}
	}

}
