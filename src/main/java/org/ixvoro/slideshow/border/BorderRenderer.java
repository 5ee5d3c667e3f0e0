package org.ixvoro.slideshow.border;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.InputStream;

/** Builds piece borders and draws them at a given size. */
public class BorderRenderer {

    /** A border made of eight asset pieces; the paths are inside the assets. */
    public static WBBorderRes createBorder(String name, String icon, String left, String right, String top,
                                           String bottom, String leftTop, String leftBottom,
                                           String rightTop, String rightBottom) {
        WBBorderRes res = new WBBorderRes();
        res.setName(name);
        res.setIconFileName(icon);
        res.setBorderType(WBBorderRes.BorderType.PIECES);
        res.left = left;
        res.right = right;
        res.top = top;
        res.bottom = bottom;
        res.leftTop = leftTop;
        res.leftBottom = leftBottom;
        res.rightTop = rightTop;
        res.rightBottom = rightBottom;
        return res;
    }

    /**
     * Draws a piece border on a transparent width x height bitmap: the corners at the corners,
     * the edges stretched along the sides between them. Pieces missing from the assets are left
     * out. The last argument is a bitmap to draw on; null makes a new one.
     */
    public static Bitmap createBorderBitmap(Context context, int width, int height, WBBorderRes res, Bitmap target) {
        Bitmap out = target != null ? target : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Bitmap lt = load(context, res.leftTop);
        Bitmap rt = load(context, res.rightTop);
        Bitmap lb = load(context, res.leftBottom);
        Bitmap rb = load(context, res.rightBottom);
        int ltw = lt == null ? 0 : lt.getWidth(), lth = lt == null ? 0 : lt.getHeight();
        int rtw = rt == null ? 0 : rt.getWidth(), rth = rt == null ? 0 : rt.getHeight();
        int lbw = lb == null ? 0 : lb.getWidth(), lbh = lb == null ? 0 : lb.getHeight();
        int rbw = rb == null ? 0 : rb.getWidth(), rbh = rb == null ? 0 : rb.getHeight();

        Bitmap top = load(context, res.top);
        if (top != null) draw(canvas, top, new Rect(ltw, 0, width - rtw, top.getHeight()));
        Bitmap bottom = load(context, res.bottom);
        if (bottom != null) draw(canvas, bottom, new Rect(lbw, height - bottom.getHeight(), width - rbw, height));
        Bitmap left = load(context, res.left);
        if (left != null) draw(canvas, left, new Rect(0, lth, left.getWidth(), height - lbh));
        Bitmap right = load(context, res.right);
        if (right != null) draw(canvas, right, new Rect(width - right.getWidth(), rth, width, height - rbh));

        if (lt != null) draw(canvas, lt, new Rect(0, 0, ltw, lth));
        if (rt != null) draw(canvas, rt, new Rect(width - rtw, 0, width, rth));
        if (lb != null) draw(canvas, lb, new Rect(0, height - lbh, lbw, height));
        if (rb != null) draw(canvas, rb, new Rect(width - rbw, height - rbh, width, height));
        return out;
    }

    private static void draw(Canvas canvas, Bitmap piece, Rect dst) {
        canvas.drawBitmap(piece, null, dst, null);
        piece.recycle();
    }

    private static Bitmap load(Context context, String path) {
        if (path == null) {
            return null;
        }
        try (InputStream is = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }
}
