/*
 * Draws the button entirely in onDraw from fields that the setters change. The ring is a stroke a
 * tenth of the smaller side wide, the optional progress arc is drawn over it, and a filled disc
 * sits inside. setVideo and setProcess request a redraw; setTotal and the colour setters do not,
 * so their effect shows at the next redraw.
 */
package camera.best.libkirakriacamera.view.circleProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round shutter button: a filled disc in a ring. In video mode the ring fills clockwise from
 * the top with the recording progress, process out of total.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int normalColor = 0x33FFFFFF;
    private int secondColor = Color.WHITE;
    private int videoProcessColor = 0xFFFF774E;
    private boolean video = false;
    /**
     * process out of total gives the arc's share; total 0 hides the arc.
     */
    private int process = 0;
    private int total = 100;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so the view takes touches and fires click listeners like a button.
        setClickable(true);
    }

    public void setVideo(boolean video) {
        this.video = video;
        postInvalidate();
    }

    /** Safe from any thread. */
    public void setProcess(int process) {
        this.process = process;
        postInvalidate();
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** The ring's colour. */
    public void setNormalColor(int color) {
        normalColor = color;
    }

    /** The inner disc's colour. */
    public void setSecondColor(int color) {
        secondColor = color;
    }

    /** The colour of the recording progress on the ring. */
    public void setVideoProcessColor(int color) {
        videoProcessColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side keeps the circle whole and centred in a view that is not square.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For 100×100 the stroke is 10 and the oval runs from 5 to 95, so the stroke covers 0 to
        // 100.
        ring.set(cx - size / 2 + stroke / 2, cy - size / 2 + stroke / 2, cx + size / 2 - stroke / 2, cy + size / 2 - stroke / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(normalColor);
        canvas.drawOval(ring, paint);
        // total > 0 guards the division; process is capped at total, so the arc never passes a
        // full turn.
        if (video && total > 0 && process > 0) {
            paint.setColor(videoProcessColor);
            // Computed in float: process 30 of total 120 gives 360 × 30 / 120 = 90°.
            canvas.drawArc(ring, -90f, 360f * Math.min(process, total) / total, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // In video mode the disc takes the progress colour as well.
        paint.setColor(video ? videoProcessColor : secondColor);
        // At size 100 the disc radius is 50 − 18 = 32, leaving 8 px between it and the ring's
        // inner edge at 40.
        canvas.drawCircle(cx, cy, size / 2 - stroke * 1.8f, paint);
    }
}
