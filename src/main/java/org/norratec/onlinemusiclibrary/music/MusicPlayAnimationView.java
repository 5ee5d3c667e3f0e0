package org.norratec.onlinemusiclibrary.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * "Now playing" sign: three bars that rise and fall while the view is shown. It moves from row
 * to row, so it draws at the left of whatever space its parent gives it.
 */
public class MusicPlayAnimationView extends View {

    private static final int BARS = 3;
    private static final long FRAME_MS = 80;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frame = 0;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            frame++;
            invalidate();
        }
    };

    public MusicPlayAnimationView(Context context) {
        this(context, null);
    }

    public MusicPlayAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFFE7374E);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float barWidth = 3 * density;
        float gap = 2 * density;
        float maxHeight = Math.min(getHeight(), 16 * density);
        float bottom = (getHeight() + maxHeight) / 2;
        for (int i = 0; i < BARS; i++) {
            // each bar runs through 8 heights, out of step with its neighbours
            int step = (frame + i * 3) % 8;
            float level = (step < 4 ? step + 1 : 8 - step) / 4f;
            float left = i * (barWidth + gap);
            canvas.drawRect(left, bottom - maxHeight * level, left + barWidth, bottom, barPaint);
        }
        if (getVisibility() == VISIBLE) {
            removeCallbacks(nextFrame);
            postDelayed(nextFrame, FRAME_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }
}
