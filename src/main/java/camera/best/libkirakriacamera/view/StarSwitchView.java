/*
 * Maps a horizontal touch position to a progress clamped to 0..1 and draws that progress back as a
 * thumb position. onTouchEvent turns x into progress through setProgress, which stores it, asks
 * for a redraw and notifies the listener. onDraw places the thumb from the stored value. Both
 * paths inset the track by the thumb radius, a third of the view height, so the thumb centre stays
 * that far from each edge.
 */
package camera.best.libkirakriacamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider for the amount of star highlights: a track with a round thumb, progress 0 at the left
 * end to 1 at the right. Dragging or tapping moves the thumb and reports the new progress.
 */
public class StarSwitchView extends View {

    public interface StarProgressListener {
        void onProgressChanged(float progress);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private StarProgressListener listener;
    private float progress = 0f;

    public StarSwitchView(Context context) {
        this(context, null);
    }

    public StarSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and scaled to pixels: at density 2 the 3 becomes 6 px.
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x66FFFFFF);
        trackPaint.setStrokeWidth(3 * density);
        fillPaint.setColor(Color.rgb(255, 230, 60));
        fillPaint.setStrokeWidth(3 * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnStarSwitchViewListener(StarProgressListener listener) {
        this.listener = listener;
    }

    /** Places the thumb and reports the progress, as a drag there would. */
    public void setDefaultProgress(float progress) {
        setProgress(progress);
    }

    private float thumbRadius() {
        // Radius follows the height, so the view's height sets the thumb size: a 60 px tall view
        // gets a 20 px radius.
        return getHeight() / 3f;
    }

    private void setProgress(float value) {
        // Touches past either end clamp to 0 or 1; the listener is told even when the value has
        // not changed.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float left = thumbRadius();
            // Usable track length: a 300×60 view has r = 20 and width 260, so a touch at x = 150
            // gives (150 − 20) / 260 = 0.5.
            float width = getWidth() - 2 * left;
            // A view no wider than 2r has no track; skipping avoids dividing by zero or by a
            // negative length.
            if (width > 0) {
                setProgress((event.getX() - left) / width);
            }
            // The event is consumed even when skipped, so the gesture's later MOVE and UP events
            // still arrive.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        float y = getHeight() / 2f;
        // Inverse of the touch mapping: progress 0.5 in the 300×60 example puts x at 20 + 260 ×
        // 0.5 = 150.
        float x = r + (getWidth() - 2 * r) * progress;
        canvas.drawLine(r, y, getWidth() - r, y, trackPaint);
        // Drawn after the track so the filled part covers it, and the thumb last so it sits on
        // top.
        canvas.drawLine(r, y, x, y, fillPaint);
        canvas.drawCircle(x, y, r, thumbPaint);
    }
}
