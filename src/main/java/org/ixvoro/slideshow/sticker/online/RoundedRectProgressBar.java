/*
 * Horizontal bar that draws a rounded background, a fill proportional to progress (0-100) and
 * centred text. startAnimation advances progress by one every 30 ms up to 70 on its own;
 * setProgress stores a target and, once the bar has reached 70, maps it into 70-100. At 100, a
 * text set through setTextString replaces the percentage.
 */
package org.ixvoro.slideshow.sticker.online;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import beauty.musicvideo.videoeditor.videoshow.R;

import org.ixvoro.slideshow.useless.sticker.IStickerOnline;

public class RoundedRectProgressBar extends View implements IStickerOnline {

    private int textColor;
    private float cornerRadius;
    private int backgroundColor;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    int progress = 0;

    private int progressColor;
    /**
     * Last value given to setProgress; the animation reads it when it reaches 70.
     */
    private int targetProgress = 0;

    private boolean showText = true;
    private String progressText = null;
    private boolean finishedNotified = false;

    Handler handler = new Handler();
    /**
     * Adds one per tick and reschedules every 30 ms while below 70, so from 0 the bar reaches 70
     * after about 2.1 s and stops. If a target of 100 has already arrived, it jumps to 100 at that
     * point.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            progress++;
            if (progress < 70) {
                handler.postDelayed(progressRunnable, 30);
            }
            if (progress >= 70 && targetProgress >= 100) {
                progress = 100;
            }
            postInvalidate();
        }
    };

    public interface OnProgressListener {
        void onProgressChanged(int progress);

        void onFinished();
    }

    public OnProgressListener progressListener = null;

    public RoundedRectProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		/* Attributes */
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedRectProgressBar, defStyle, 0);

        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            // getIndex gives the position within the RoundedRectProgressBar styleable: 0
            // background, 1 progress color, 2 corner radius, 3 text color. Attributes not set in
            // XML are skipped, leaving their fields at 0.
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    backgroundColor = a.getColor(attr, 0xff888888);
                    break;
                case 2:
                    cornerRadius = a.getDimensionPixelSize(attr, 0);
                    break;
                case 1:
                    progressColor = a.getColor(attr, 0xff00ff00);
                    break;
                case 3:
                    textColor = a.getColor(attr, 0xffffffff);
                    break;
            }
        }
        a.recycle();
    }

    // 使用属性定义style
    public RoundedRectProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void startAnimation() {
        handler.post(progressRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        RectF backgroundRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);

        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.FILL);
        // Fill width scales with progress: 40 on a 300 px bar fills 120 px.
        RectF progressRect = new RectF(0, 0, getMeasuredWidth() * progress / 100.0f, getMeasuredHeight());
        canvas.drawRoundRect(progressRect, cornerRadius, cornerRadius, paint);

		/* 文字代码段 */
        paint.setColor(textColor);
        paint.setTextSize(getMeasuredHeight() / 2.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        if (progress >= 100) {
            progress = 100;
        }
        String text = progress + "%"; //默认为百分比显示，显示"Apply"后隐藏
        // The custom text replaces the percentage only at 100. onFinished fires once, on the
        // first such redraw.
        if (progress == 100 && progressText != null) {
            if (progressListener != null && !finishedNotified) {
                finishedNotified = true;
                progressListener.onFinished();
            }
            text = progressText;
        }

        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Centres the text vertically: half the free height above the font box, minus top, which
        // is negative.
        int baseline = (getMeasuredHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;

		/* Text Font */
        float textX = getMeasuredWidth() / 2.0f;
        float textY = getMeasuredHeight();

        // Called on every draw with the clamped value.
        if (progressListener != null) {
            progressListener.onProgressChanged(progress);
        }
        if (showText)
            canvas.drawText(text, textX, baseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Below 70 the value is only stored for the animation. From 70 on, 0-100 maps linearly into
     * 70-100: 50 gives 15+70 = 85, 99 gives 99, 100 gives 100; only arguments above 100 are
     * capped.
     */
    public void setProgress(int progress) {
        targetProgress = progress;
        if (this.progress < 70) {
            return;
        }
        this.progress = (int) (progress * 0.3) + 70;
        if (progress > 100) {
            this.progress = 100;
        }
        postInvalidate();
    }

    public void setShowProgressText(boolean isShowing) {
        showText = isShowing;
    }

    public void setTextString(String text) {
        progressText = text;
        postInvalidate();
    }

    public void setOnProgressListener(OnProgressListener pl) {
        this.progressListener = pl;
    }

    @Override
    public void isa() {

    }

    @Override
    public void isb() {

    }

    @Override
    public void isc() {

    }

    @Override
    public void isoa() {

    }

    @Override
    public void isob() {

    }

    @Override
    public void isoc() {

    }
}
