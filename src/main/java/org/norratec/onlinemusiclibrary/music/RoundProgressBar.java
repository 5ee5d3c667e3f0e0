/*
 * Draws a download ring sized from the view's current width and height on every draw. The
 * constructor sets up the paints once, scaled by screen density. setProgress clamps the value and
 * asks for a redraw.
 */
package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as a ring: a grey circle with an arc for the part done, 0..100 starting at
 * the top and running clockwise, and the percent in the middle.
 */
public class RoundProgressBar extends View {

    /**
     * Full scale: progress / MAX is the share of the 360-degree ring that gets filled.
     */
    private static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress = 0;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Density turns dp into pixels: at density 2 the strokes are 4 px wide and the text is 18
        // px.
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(0xFF7F7F7F);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(2 * density);
        arcPaint.setColor(0xFFE7374E);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9 * density);
    }

    public int getProgress() {
        return progress;
    }

    /** Values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        // Clamping keeps the sweep within 0..360 degrees, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the circle, so the radius shrinks by its width to keep it
        // inside the view: a 100x60 view with a 4 px stroke gives centre (50, 30) and radius 26.
        float radius = Math.min(cx, cy) - stroke;
        if (radius <= 0)
            return;
        canvas.drawCircle(cx, cy, radius, ringPaint);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // An angle of -90 starts the arc at the top, e.g. progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(arcRect, -90, 360f * progress / MAX, false, arcPaint);
        // Ascent is negative and descent positive, so moving the baseline by half their sum
        // centres the text vertically on cy.
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", cx, textY, textPaint);
    }
}
