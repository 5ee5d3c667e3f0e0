package org.ixvoro.sys.text.draw.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.text.TextDrawer;

/**
 * A sticker whose bitmap is the text of a TextDrawer: its decoration (drawable, images,
 * underline) and then each character at the place the drawer laid it out, outline under fill.
 */
public class TextSticker extends Sticker {

    private final TextDrawer textDrawer;

    public TextSticker(int type, TextDrawer textDrawer) {
        super(type);
        this.textDrawer = textDrawer;
        redraw();
    }

    public TextDrawer getText() {
        return textDrawer;
    }

    /** Draws the text again into a new bitmap; call it after the drawer changed. */
    public void redraw() {
        textDrawer.refresh();
        Rect drawBounds = textDrawer.computeDrawBounds();
        int pad = textDrawer.getTraceWidth();
        int width = Math.max(1, drawBounds.width() + 2 * pad);
        int height = Math.max(1, drawBounds.height() + 2 * pad);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int dx;
        int dy;
        if (textDrawer.hasDrawable()) {
            dx = pad + textDrawer.drawablePaddingLeft;
            dy = pad + textDrawer.drawablePaddingTop;
            if (textDrawer.drawable != null) {
                textDrawer.drawable.setBounds(pad, pad, pad + textDrawer.drawableWidth, pad + textDrawer.drawableHeight);
            }
        } else {
            // The text sits in the middle of the box, which the images may widen.
            dx = pad + (drawBounds.width() - textDrawer.getBounds().width()) / 2;
            dy = pad + (drawBounds.height() - textDrawer.getBounds().height()) / 2;
        }
        textDrawer.draw(canvas, dx, dy);
        drawCharacters(canvas, dx, dy);
        Bitmap old = getBitmap();
        setBitmap(bitmap);
        if (old != null && old != bitmap && !old.isRecycled()) {
            old.recycle();
        }
    }

    private void drawCharacters(Canvas canvas, int dx, int dy) {
        String text = textDrawer.getText();
        // The drawer lays out the lines without their line breaks when it splits them.
        String chars = text.contains("\n") && !textDrawer.isWrapping() ? text.replace("\n", "") : text;
        Rect[] rects = textDrawer.getAlignedRects();
        if (rects == null) {
            return;
        }
        Paint fill = textDrawer.getPaint();
        Paint outline = textDrawer.getOutlinePaint();
        Rect glyph = new Rect();
        int count = Math.min(rects.length, chars.length());
        for (int i = 0; i < count; i++) {
            String c = chars.substring(i, i + 1);
            fill.getTextBounds(c, 0, 1, glyph);
            // A rect is the glyph's box moved to its place, so the pen goes back by the glyph's
            // own offset from its origin.
            float x = dx + rects[i].left - glyph.left;
            float y = dy + rects[i].top - glyph.top;
            if (textDrawer.getTraceWidth() > 0 && outline.getAlpha() > 0) {
                canvas.drawText(c, x, y, outline);
            }
            canvas.drawText(c, x, y, fill);
        }
    }
}
