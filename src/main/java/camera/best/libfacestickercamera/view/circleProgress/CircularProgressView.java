package camera.best.libfacestickercamera.view.circleProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round record button: a disc in a ring. While a clip records (video mode) the ring fills
 * clockwise from the top with the elapsed time, process out of total.
 */
public class CircularProgressView extends View {

    private static final int RING_COLOR = 0x66FFFFFF;
    private static final int RECORD_COLOR = 0xFFFF4E4E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private boolean video = false;
    private int process = 0;
    private int total = 100;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ring.set(cx - size / 2 + stroke / 2, cy - size / 2 + stroke / 2, cx + size / 2 - stroke / 2, cy + size / 2 - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(RING_COLOR);
        canvas.drawOval(ring, paint);
        if (video && total > 0 && process > 0) {
            paint.setColor(RECORD_COLOR);
            canvas.drawArc(ring, -90f, 360f * Math.min(process, total) / total, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(video ? RECORD_COLOR : Color.WHITE);
        canvas.drawCircle(cx, cy, size / 2 - stroke * 1.8f, paint);
    }
}
