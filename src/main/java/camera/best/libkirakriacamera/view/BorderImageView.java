/*
 * An image view that, when showBorder is on, draws a stroked rectangle inset by half its stroke
 * width after the image itself.
 */
package camera.best.libkirakriacamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that can draw a coloured frame along its edges, for the selected item of a list.
 */
public class BorderImageView extends AppCompatImageView {

    private final Paint borderPaint = new Paint();
    private boolean showBorder = false;

    public BorderImageView(Context context) {
        this(context, null);
    }

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // 3 dp wide, in pixels, so 6 px at density 2.
        borderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setShowBorder(boolean show) {
        showBorder = show;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBorder) {
            // The stroke is centred on the rectangle's edge, so an inset of half its width keeps
            // the whole line inside the view: 3 px for a 6 px stroke.
            float half = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
        }
    }
}
