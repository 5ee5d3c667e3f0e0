package org.ixvoro.sys.sticker.drawonview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ixvoro.sys.common.callback.TaskCallback;
import org.ixvoro.sys.stickerkit.callback.StickerData;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;

/**
 * Draws stickers over a preview and lets the user handle them: a touch selects the topmost sticker
 * under the finger and drags it; the handle at the selected sticker's bottom-right corner scales
 * and rotates it around its centre; the handle at its top-left corner deletes it. Each event is
 * reported to the StickerData callback, which removes the sticker on delete (the view removes it
 * itself when there is no callback).
 */
public class StickerCanvasView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_HANDLE = 2;

    private final List<Sticker> stickers = new ArrayList<Sticker>();
    /** Per sticker fade, 0 opaque to 1 gone; a sticker without an entry is opaque. */
    private final Map<Sticker, Float> fades = new IdentityHashMap<Sticker, Float>();
    private final Set<Sticker> hidden = Collections.newSetFromMap(new IdentityHashMap<Sticker, Boolean>());
    private Sticker selected;
    private StickerData callBack;
    private int nextId = 1;

    private Paint bitmapPaint;
    private Paint framePaint;
    private Paint deletePaint;
    private Paint handlePaint;
    private float handleRadius;

    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;

    public StickerCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /** Sets up the paints and the handle size (12 dp). */
    public void initView() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(Color.WHITE);
        deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        deletePaint.setColor(Color.rgb(229, 57, 53));
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(Color.rgb(30, 136, 229));
    }

    /** Removes every sticker and the selection. */
    public void resetView() {
        stickers.clear();
        fades.clear();
        hidden.clear();
        selected = null;
        mode = MODE_NONE;
        invalidate();
    }

    public void setStickerCallBack(StickerData callBack) {
        this.callBack = callBack;
    }

    /**
     * Places the sticker at scale, then rotate, then trans, gives it the next id and returns it.
     */
    public int addSticker(Sticker sticker, Matrix rotate, Matrix trans, Matrix scale) {
        sticker.id = nextId++;
        sticker.matrix.set(scale);
        sticker.matrix.postConcat(rotate);
        sticker.matrix.postConcat(trans);
        stickers.add(sticker);
        return sticker.id;
    }

    /** The stickers in drawing order; removing one from this list takes it off the canvas. */
    public List<Sticker> getStickers() {
        return stickers;
    }

    public int getStickersCount() {
        return stickers.size();
    }

    public void unselectSticker() {
        selected = null;
    }

    /** Selects the sticker with this id, or nothing when there is none. */
    public void setCurSelected(int id) {
        selected = findById(id);
    }

    /** The selected sticker, which a delete would remove; null when none. */
    public Sticker getCurRemoveSticker() {
        return selected;
    }

    public void removeCurSticker() {
        if (selected != null) {
            stickers.remove(selected);
            fades.remove(selected);
            hidden.remove(selected);
            selected = null;
            invalidate();
        }
    }

    /** Shows the sticker faded by this much: 0 draws it opaque, 1 not at all. */
    public void setStickerAlpha(int id, float fade) {
        Sticker sticker = findById(id);
        if (sticker != null) {
            hidden.remove(sticker);
            fades.put(sticker, fade);
        }
    }

    public void hideSticker(int id) {
        Sticker sticker = findById(id);
        if (sticker != null) {
            hidden.add(sticker);
        }
    }

    public void showSticker(int id) {
        Sticker sticker = findById(id);
        if (sticker != null) {
            hidden.remove(sticker);
        }
    }

    /** The visible stickers drawn on a transparent bitmap of the view's size; null before layout. */
    public Bitmap getResultBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawStickers(new Canvas(result));
        return result;
    }

    /**
     * Writes every sticker as a PNG named prefix_id.png in dir, drawn at the output size
     * (outputWidth over the view width viewWidth) and cut to its box. Returns one StickerInfo per
     * written sticker. viewHeight and the callback are not needed for this.
     */
    public List<StickerInfo> createStickersFromFile(Context context, String dir, String prefix, int viewWidth,
                                                    int viewHeight, int outputWidth, TaskCallback callback) {
        List<StickerInfo> infos = new ArrayList<StickerInfo>();
        File folder = new File(dir);
        folder.mkdirs();
        float outScale = viewWidth > 0 ? outputWidth / (float) viewWidth : 1f;
        for (Sticker sticker : stickers) {
            Bitmap source = sticker.getBitmap();
            if (source == null || source.isRecycled()) {
                continue;
            }
            Matrix out = new Matrix(sticker.matrix);
            out.postScale(outScale, outScale);
            RectF box = new RectF(0, 0, sticker.getWidth(), sticker.getHeight());
            out.mapRect(box);
            int left = (int) Math.floor(box.left);
            int top = (int) Math.floor(box.top);
            int width = (int) Math.ceil(box.right) - left;
            int height = (int) Math.ceil(box.bottom) - top;
            if (width <= 0 || height <= 0) {
                continue;
            }
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            out.postTranslate(-left, -top);
            new Canvas(image).drawBitmap(source, out, bitmapPaint);
            File file = new File(folder, prefix + "_" + sticker.id + ".png");
            try {
                FileOutputStream stream = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                image.recycle();
                continue;
            }
            StickerInfo info = new StickerInfo(sticker.id, file.getPath(), left, top, width, height, image);
            // The placement holds only a uniform scale, a rotation and a translation, so it
            // splits back into the three matrices addSticker takes.
            float[] v = new float[9];
            sticker.matrix.getValues(v);
            float scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
            float degrees = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
            Matrix part = new Matrix();
            part.setScale(scale, scale);
            info.scale = valuesOf(part);
            part.setRotate(degrees);
            info.rotate = valuesOf(part);
            part.setTranslate(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
            info.trans = valuesOf(part);
            infos.add(info);
        }
        return infos;
    }

    private static float[] valuesOf(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    private Sticker findById(int id) {
        for (Sticker sticker : stickers) {
            if (sticker.id == id) {
                return sticker;
            }
        }
        return null;
    }

    /** The topmost visible sticker whose bitmap lies under the point. */
    private Sticker findStickerAt(float x, float y) {
        Matrix inverse = new Matrix();
        float[] point = new float[2];
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            if (hidden.contains(sticker) || !sticker.matrix.invert(inverse)) {
                continue;
            }
            point[0] = x;
            point[1] = y;
            inverse.mapPoints(point);
            if (point[0] >= 0 && point[1] >= 0 && point[0] <= sticker.getWidth() && point[1] <= sticker.getHeight()) {
                return sticker;
            }
        }
        return null;
    }

    /** A point of the sticker's bitmap in view pixels. */
    private static float[] mapped(Sticker sticker, float x, float y) {
        float[] point = {x, y};
        sticker.matrix.mapPoints(point);
        return point;
    }

    private boolean onHandle(float[] handle, float x, float y) {
        return Math.hypot(handle[0] - x, handle[1] - y) <= handleRadius * 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                if (selected != null && !stickers.contains(selected)) {
                    // Taken off the list through getStickers().
                    selected = null;
                }
                if (selected != null && onHandle(mapped(selected, 0, 0), x, y)) {
                    if (callBack != null) {
                        callBack.onDeleteCurrent();
                    } else {
                        removeCurSticker();
                    }
                    invalidate();
                    return true;
                }
                if (selected != null && onHandle(mapped(selected, selected.getWidth(), selected.getHeight()), x, y)) {
                    mode = MODE_HANDLE;
                } else {
                    Sticker hit = findStickerAt(x, y);
                    if (hit == null) {
                        if (selected == null) {
                            return false;
                        }
                        selected = null;
                        if (callBack != null) {
                            callBack.onSelectionCleared();
                        }
                        invalidate();
                        return true;
                    }
                    boolean again = hit == selected;
                    selected = hit;
                    mode = MODE_DRAG;
                    if (callBack != null) {
                        if (again) {
                            callBack.onStickerPicked(hit);
                        }
                        callBack.onStickerFocused(hit);
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selected == null || mode == MODE_NONE) {
                    return true;
                }
                if (mode == MODE_DRAG) {
                    selected.matrix.postTranslate(x - lastX, y - lastY);
                } else {
                    // Scale by the change of the finger's distance from the centre and turn by
                    // the change of its angle.
                    float[] centre = mapped(selected, selected.getWidth() / 2f, selected.getHeight() / 2f);
                    float x0 = lastX - centre[0];
                    float y0 = lastY - centre[1];
                    float x1 = x - centre[0];
                    float y1 = y - centre[1];
                    double d0 = Math.hypot(x0, y0);
                    double d1 = Math.hypot(x1, y1);
                    if (d0 > 0 && d1 > 0) {
                        float k = (float) (d1 / d0);
                        float degrees = (float) Math.toDegrees(Math.atan2(y1, x1) - Math.atan2(y0, x0));
                        selected.matrix.postScale(k, k, centre[0], centre[1]);
                        selected.matrix.postRotate(degrees, centre[0], centre[1]);
                    }
                }
                lastX = x;
                lastY = y;
                if (callBack != null) {
                    callBack.onStickerChanged();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mode != MODE_NONE && callBack != null) {
                    callBack.onTouchReleased();
                }
                mode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    private void drawStickers(Canvas canvas) {
        for (Sticker sticker : stickers) {
            Bitmap bitmap = sticker.getBitmap();
            if (hidden.contains(sticker) || bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            Float fade = fades.get(sticker);
            bitmapPaint.setAlpha(fade == null ? 255 : Math.round(255 * (1 - Math.max(0f, Math.min(1f, fade)))));
            canvas.drawBitmap(bitmap, sticker.matrix, bitmapPaint);
        }
        bitmapPaint.setAlpha(255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStickers(canvas);
        if (selected == null || hidden.contains(selected) || !stickers.contains(selected)) {
            return;
        }
        float w = selected.getWidth();
        float h = selected.getHeight();
        float[] corners = {0, 0, w, 0, w, h, 0, h};
        selected.matrix.mapPoints(corners);
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], framePaint);
        }
        canvas.drawCircle(corners[0], corners[1], handleRadius, deletePaint);
        float arm = handleRadius / 2;
        canvas.drawLine(corners[0] - arm, corners[1] - arm, corners[0] + arm, corners[1] + arm, framePaint);
        canvas.drawLine(corners[0] - arm, corners[1] + arm, corners[0] + arm, corners[1] - arm, framePaint);
        canvas.drawCircle(corners[4], corners[5], handleRadius, handlePaint);
    }
}
