/*
 * Draws one underline at the foot of each text line of a TextDrawer, shifted by deltaX and deltaY,
 * in the drawer's colour and alpha. The drawer's box is cut into equal bands, one per line. Each
 * band gets a stroke along its bottom, and DOUBLE adds a second stroke above it.
 */
package org.ixvoro.sys.text;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the TextDrawer's underline style under each line of its text, in the text colour: one
 * line, two lines, dashes or dash-dots.
 */
public class Underliner {

    private final TextDrawer textDrawer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Underliner(TextDrawer textDrawer) {
        this.textDrawer = textDrawer;
        paint.setStyle(Paint.Style.STROKE);
    }

    public void draw(Canvas canvas, int deltaX, int deltaY) {
        TextDrawer.UNDERLINES_STYLE style = textDrawer.getUnderlineStyle();
        if (style == null || style == TextDrawer.UNDERLINES_STYLE.NONE) {
            return;
        }
        Rect bounds = textDrawer.getBounds();
        String[] lines = textDrawer.getLines();
        int lineCount = textDrawer.isMultiLine() && lines != null ? Math.max(1, lines.length) : 1;
        // The stroke grows with the text size but is never under 1 px; e.g. size 45 gives 3 px.
        float stroke = Math.max(1f, textDrawer.getTextSize() / 15f);
        paint.setStrokeWidth(stroke);
        paint.setColor(textDrawer.getColor());
        paint.setAlpha(textDrawer.getAlpha());
        if (style == TextDrawer.UNDERLINES_STYLE.DASHED) {
            // Dashes scale with the stroke; at 3 px this is 12 on, 6 off.
            paint.setPathEffect(new DashPathEffect(new float[]{stroke * 4, stroke * 2}, 0));
        } else if (style == TextDrawer.UNDERLINES_STYLE.POINT_DASHED) {
            paint.setPathEffect(new DashPathEffect(new float[]{stroke * 4, stroke * 2, stroke, stroke * 2}, 0));
        } else {
            // The paint is reused, so a dash effect from an earlier draw must be cleared here.
            paint.setPathEffect(null);
        }
        float lineHeight = bounds.height() / (float) lineCount;
        float left = deltaX + bounds.left;
        float right = deltaX + bounds.right;
        for (int i = 1; i <= lineCount; i++) {
            // E.g. a box 90 high with 3 lines gives bands of 30, so lines sit at 30, 60 and 90
            // below the top, raised by half the stroke so the stroke stays inside the box.
            float y = deltaY + bounds.top + i * lineHeight - stroke / 2;
            canvas.drawLine(left, y, right, y, paint);
            if (style == TextDrawer.UNDERLINES_STYLE.DOUBLE) {
                canvas.drawLine(left, y - stroke * 2, right, y - stroke * 2, paint);
            }
        }
    }
}
