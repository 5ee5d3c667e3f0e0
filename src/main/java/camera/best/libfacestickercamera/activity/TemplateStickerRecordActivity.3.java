package camera.best.libfacestickercamera.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import camera.best.libfacestickercamera.Border.BorderManager;
import camera.best.libfacestickercamera.Border.shape.BorderShapes;
import camera.best.libfacestickercamera.camera.CameraLoader;
import camera.best.libfacestickercamera.codec.audio.AudioEncoder;
import camera.best.libfacestickercamera.view.RectOnCamera;

import java.io.File;

import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;

public abstract class TemplateStickerRecordActivity extends FragmentActivityTemplate_two implements
		RectOnCamera.AutoFocusListener, View.OnClickListener, AudioEncoder.Callback2 {

	private int screenWidth;
	private int screenHeight;

	/** 模版 */
	protected BorderManager borderStyle;

	private Bitmap capturedBitmap;
	private int previewWidth;
	private int previewHeight;
	private double recordStartTime;
	private String savedFilePath;
	private Bitmap previewBitmap;
	private CameraLoader cameraController;
	private GLSurfaceView glSurfaceView;
	private Bitmap resultBitmap;
	private boolean cameraActive = false;
	private boolean destroyed = false;
	private int clampedSize = 0;
	/**
	 * This is the preview height-to-width ratio, 16/9, used by updatePreviewLayout.
	 */
	private float aspectRatio = 1.7777778F;
	private FilterGroup filterGroup = new FilterGroup(filters);

	/** 模版style */
	private BorderShapes.BorderShape borderShape;

	/** 是否绘制模版边框线 */
	private boolean drawBorder = false;

	/**
	 * Cell indexes start at 1, matching the index that drawTemplateLayout expects.
	 */
	private int captureIndex = 1;
	private boolean isRecording = false;
	private boolean isPaused = false;
	private int recordCount = 0;
	private double recordElapsedTime = 0.0;
	private Matrix previewMatrix = new Matrix();

	class ExitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			exitRecording();
		}
	}


	/**
	 * Despite its name, this listener opens the filter bar.
	 */
	private class CaptureClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showFilterBar();
		}
	}
	
	private boolean deleteMediaByPath(String videoPath) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// The path is matched against the images table's DATA column.
			cursor = MediaStore.Images.Media.query(getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=?",
					new String[]{videoPath}, null);
			// Only the first matching row is used. The result is true only when exactly one row is
			// deleted.
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				int jj = getContentResolver().delete(contentUri, null, null);
				if(jj == 1){
					result = true;
				}
			} else {//媒体库中没有记录时直接删除文件
				File file = new File(videoPath);
				if (file.exists()) {
					result = file.delete();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * 按模版布局把第index格的图片画到capturedBitmap上，
	 * 画最后一格时根据drawBorder画出边框线
	 *
	 * @param template 当前格的图片
	 * @param index 格子序号，从1开始
	 */
	private void drawTemplateLayout(Bitmap template, int index) {
		// Each call adds one cell to the same capturedBitmap, so cells build up across calls. The
		// border is drawn only along with the last cell, which puts it on top of every cell as
		// long as cells arrive in index order.
		Canvas canvas = new Canvas(capturedBitmap);
		// All cell positions come from clampedSize, so capturedBitmap must be at least clampedSize
		// wide and clampedSize * fDiff high.
		int width = clampedSize;
		// 抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// A RECTANGLE shape makes the canvas height 4/3 of the width, for example 900 wide gives
		// 1200 high; any other shape keeps it square. Every cell offset below is scaled by this
		// factor.
		float fDiff = borderShape == BorderShapes.BorderShape.RECTANGLE ? 4f / 3f : 1f;
		int format = borderStyle.getLayoutType();
		switch (format) {
			case 1: {
				// 单格
				canvas.drawBitmap(template, null, new Rect(0, 0, width, (int) (width * fDiff)),
						null);
				if (drawBorder) {
					Paint paint = createWhitePaint();
					float fLineWidth = paint.getStrokeWidth();
					// 画模版
					float fOffset = fLineWidth / 2f;
					float fX1 = 0f + fOffset;
					float fY1 = 0f + fOffset;
					float fX2 = width - fOffset;
					float fHeight = width * fDiff;
					float fY2 = fHeight - fOffset;
					// 上线
					canvas.drawLine(0f, fY1, width, fY1, paint);
					// 右线
					canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
					// 下线
					canvas.drawLine(0f, fY2, width, fY2, paint);
					// 左线
					canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
				}
			}
			break;
			case 2: {
				// 左右两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
						}
						break;
					// Indexes outside the layout's cell count are ignored.
					default:
						break;
				}
			}
			break;
			case 3: {
				// 上下两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fY3 = width * fDiff / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 4: {
				// 横向三格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 3f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, width * 2 / 3f, 0, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 3f;
							float fX4 = fX3 * 2;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
							canvas.drawLine(fX4, 0f, fX4, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 5: {
				// 纵向三格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 3f, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff * 2 / 3f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fY3 = fHeight / 3f;
							float fY4 = fY3 * 2;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(0f, fY4, width, fY4, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 6: {
				// 左一格，右侧上下两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
							canvas.drawLine(fX3, fY3, width, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 7: {
				// 上一格，下方左右两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						break;
					case 3:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						Paint paint = createWhitePaint();
						float fLineWidth = paint.getStrokeWidth();
						// 画模版
						float fOffset = fLineWidth / 2f;
						float fX1 = 0f + fOffset;
						float fY1 = 0f + fOffset;
						float fX2 = width - fOffset;
						float fHeight = width * fDiff;
						float fY2 = fHeight - fOffset;
						float fX3 = width / 2f;
						float fY3 = fHeight / 2f;
						// 上线
						canvas.drawLine(0f, fY1, width, fY1, paint);
						// 右线
						canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
						// 下线
						canvas.drawLine(0f, fY2, width, fY2, paint);
						// 左线
						canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
						// 中间线
						canvas.drawLine(0f, fY3, width, fY3, paint);
						canvas.drawLine(fX3, fY3, fX3, fHeight, paint);
						break;
					default:
						break;
				}
			}
			break;
			case 8: {
				// 田字四格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						break;
					case 4:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2;
							float fY3 = fHeight / 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 9: {
				// 三行两列六格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						canvas.drawBitmap(template, width / 2f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff / 3f, null);
						break;
					case 4:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 3f, null);
						break;
					case 5:
						canvas.drawBitmap(template, 0, width * fDiff * 2f / 3f, null);
						break;
					case 6:
						canvas.drawBitmap(template, width / 2f, width * fDiff * 2f / 3f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 3f;
							float fY4 = fY3 * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(0f, fY4, width, fY4, paint);
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 10: {
				// 上方左宽右窄两格，下方左右两格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						// The top row is split at 2/3 of the width, while the bottom row is split
						// at 1/2.
						canvas.drawBitmap(template, width * 2f / 3f, 0, null);
						break;
					case 3:
						canvas.drawBitmap(template, 0, width * fDiff / 2f, null);
						break;
					case 4:
						canvas.drawBitmap(template, width / 2f, width * fDiff / 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 2f;
							float fX4 = width / 3f * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
							canvas.drawLine(fX3, fY3, fX3, fHeight, paint);
							canvas.drawLine(fX4, 0f, fX4, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 11: {
				// 左侧上下两格，右侧一格
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						// The left column is split at 2/3 of the height. Cell 3 fills the whole
						// right half.
						canvas.drawBitmap(template, 0, width * fDiff / 3f * 2f, null);
						break;
					case 3:
						canvas.drawBitmap(template, width / 2f, 0, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fX3 = width / 2f;
							float fY3 = fHeight / 3f * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(fX3, 0f, fX3, fHeight, paint);
							canvas.drawLine(0f, fY3, fX3, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			case 12: {
				// 上下两格，上格占2/3
				switch (index) {
					case 1:
						canvas.drawBitmap(template, 0, 0, null);
						break;
					case 2:
						// The second cell starts at 2/3 of the height, so the top cell takes 2/3
						// and the bottom cell 1/3.
						canvas.drawBitmap(template, 0, width * fDiff / 3f * 2f, null);
						if (drawBorder) {
							Paint paint = createWhitePaint();
							float fLineWidth = paint.getStrokeWidth();
							// 画模版
							float fOffset = fLineWidth / 2f;
							float fX1 = 0f + fOffset;
							float fY1 = 0f + fOffset;
							float fX2 = width - fOffset;
							float fHeight = width * fDiff;
							float fY2 = fHeight - fOffset;
							float fY3 = fHeight / 3f * 2f;
							// 上线
							canvas.drawLine(0f, fY1, width, fY1, paint);
							// 右线
							canvas.drawLine(fX2, 0f, fX2, fHeight, paint);
							// 下线
							canvas.drawLine(0f, fY2, width, fY2, paint);
							// 左线
							canvas.drawLine(fX1, fHeight, fX1, 0f, paint);
							// 中间线
							canvas.drawLine(0f, fY3, width, fY3, paint);
						}
						break;
					default:
						break;
				}
			}
			break;
			// An unknown layout type draws nothing and leaves capturedBitmap unchanged.
			default: {
			}
			break;

		}
	}

	/**
	 * 若摄像头未准备好，50ms后重试
	 */
	private void waitUntilReady() {
		// cameraActive is set before the preview size is known, so it is already true while
		// polling.
		cameraActive = true;
		try {
			if (cameraController.getPreviewSize() == null) {
				// Polls every 50ms until the camera reports a preview size. Polling stops once
				// destroyed is set.
				messageHandler.postDelayed(new Runnable() {
					public void run() {
						if (!destroyed) {
							waitUntilReady();
						}
					}
				}, 50);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		layoutGuideViews();
	}

	/**
	 * 更新preview layout
	 */
	private void updatePreviewLayout() {
		// 设置预览尺寸
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) glSurfaceView.getLayoutParams();
		// aspectRatio is height over width, about 16:9. If a full-width preview would be at least
		// as tall as the screen, the height is fitted and the width narrowed. Otherwise the width
		// is fitted and the height shortened. For example, a 1080x2340 screen gives a 1080x1920
		// preview.
		if (screenWidth * aspectRatio >= screenHeight) {
			layoutParams.width = (int) (screenHeight / aspectRatio);
			layoutParams.height = screenHeight;
		} else {
			layoutParams.height = (int) (screenWidth * aspectRatio);
			layoutParams.width = screenWidth;
		}
		// The chosen preview size is kept in previewWidth and previewHeight.
		previewHeight = layoutParams.height;
		previewWidth = layoutParams.width;
		// The preview is pinned to the top, so any leftover screen height lies below it.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		glSurfaceView.setLayoutParams(layoutParams);
	}
}
