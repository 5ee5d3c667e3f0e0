/*
 * Takes every touch over the preview and tells single-finger taps from two-finger pinches. A
 * finger going down resets the gesture. A second finger starts a pinch and records the spread
 * between the fingers, and each move then reports the current spread divided by that one. A lift
 * with no pinch draws an 80 dp square at the finger and tells the listener, and a delayed task
 * hides the square again.
 */
package camera.best.libkirakriacamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer over the camera preview. A tap draws a focus square where the finger lifted
 * and tells the listener; two fingers pinching report the zoom as the ratio of their spread to
 * the spread at the start of the pinch.
 */
public class RectOnCamera extends View {

    public interface IAutoFocus {
        void onPreviewTouch(MotionEvent event);

        void onFocusChanged(boolean focused);

        void onModeChanged(boolean front);

        void onZoomChanged(double zoom);

        void onFocused();

        void onPreviewTouchEvent(MotionEvent event, boolean tap);
    }

    /** How long the focus square stays, in milliseconds. */
    private static final long FOCUS_SHOW_MILLIS = 800L;

    private final Paint paint = new Paint();
    private final RectF focusRect = new RectF();
    private IAutoFocus listener;
    private boolean showFocus = false;
    private boolean pinching = false;
    private double startSpread;

    /**
     * Posted 800 ms after a tap. It hides the square, reports focus false, then calls onFocused.
     */
    private final Runnable hideFocus = new Runnable() {
        @Override
        public void run() {
            showFocus = false;
            invalidate();
            if (listener != null) {
                listener.onFocusChanged(false);
                listener.onFocused();
            }
        }
    };

    public RectOnCamera(Context context) {
        this(context, null);
    }

    public RectOnCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setIAutoFocus(IAutoFocus listener) {
        this.listener = listener;
    }

    /**
     * Straight-line distance in pixels between the first two pointers, for example 300 for a gap
     * of 180 across and 240 down.
     */
    private static double spread(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts as a tap until a second finger arrives.
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch, so a third finger does not reset the
                // starting spread.
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    startSpread = spread(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A starting spread of 0, with both fingers on one spot, is skipped to avoid
                // dividing by zero. A start of 200 px and a current spread of 300 px report 1.5.
                if (pinching && event.getPointerCount() >= 2 && startSpread > 0 && listener != null) {
                    listener.onZoomChanged(spread(event) / startSpread);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that pinched at any point is not taken as a tap when the last finger
                // lifts.
                if (!pinching) {
                    // Half of the 80 dp square, so at density 2 the square is 160 px across,
                    // centred where the finger lifted.
                    float half = 40 * getResources().getDisplayMetrics().density;
                    focusRect.set(event.getX() - half, event.getY() - half, event.getX() + half, event.getY() + half);
                    showFocus = true;
                    invalidate();
                    // A new tap cancels the pending hide, so the square stays a full 800 ms after
                    // the latest tap.
                    removeCallbacks(hideFocus);
                    postDelayed(hideFocus, FOCUS_SHOW_MILLIS);
                    if (listener != null) {
                        listener.onFocusChanged(true);
                        listener.onPreviewTouch(event);
                        listener.onPreviewTouchEvent(event, true);
                    }
                }
                pinching = false;
                break;
            default:
                break;
        }
        // Consuming every event keeps the later moves and lifts of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showFocus) {
            canvas.drawRect(focusRect, paint);
        }
    }
}
