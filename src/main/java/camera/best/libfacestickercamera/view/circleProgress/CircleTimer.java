/*
 * Counts down on the UI thread by posting tick again every FRAME_MILLIS. Each tick works out the
 * fraction left from endTime on the uptime clock, so late ticks do not stretch the timer. onDraw
 * sweeps that fraction of the ring clockwise from the top.
 */
package camera.best.libfacestickercamera.view.circleProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The interval ring between collage shots: startTimer(seconds) shows it and empties the ring over
 * that time, then tells the listener. stop ends it without telling.
 */
public class CircleTimer extends View {

    public interface OverListener {
        void onTimerOver();
    }

    /**
     * Roughly 25 redraws per second.
     */
    private static final long FRAME_MILLIS = 40L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private OverListener listener;
    private long durationMillis;
    private long endTime;
    private float remaining = 0f;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.uptimeMillis();
            if (left <= 0) {
                remaining = 0f;
                invalidate();
                if (listener != null) {
                    listener.onTimerOver();
                }
                return;
            }
            // A 3 s timer with 750 ms left draws 0.25 of the ring, a 90° arc.
            remaining = left / (float) durationMillis;
            invalidate();
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public CircleTimer(Context context) {
        this(context, null);
    }

    public CircleTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setCircleTimerOver(OverListener listener) {
        this.listener = listener;
    }

    public void startTimer(float seconds) {
        // Cancels any countdown already running, so two tick chains never overlap.
        removeCallbacks(tick);
        // Clamped to at least 1 ms so the division in tick never divides by zero; a seconds value
        // of 0 or less ends on the first tick that finds the end passed.
        durationMillis = Math.max(1L, (long) (seconds * 1000));
        endTime = SystemClock.uptimeMillis() + durationMillis;
        remaining = 1f;
        setVisibility(VISIBLE);
        post(tick);
    }

    public void stop() {
        removeCallbacks(tick);
        remaining = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = paint.getStrokeWidth() / 2;
        // Inset by half the stroke width so the outer edge of the stroke is not clipped by the
        // view's bounds.
        ring.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(ring, -90f, 360f * remaining, false, paint);
    }
}
