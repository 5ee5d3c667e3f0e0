package camera.best.libkirakriacamera.view.countdowntimer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A caption over the preview, such as the chosen filter's name: showText sets the text and its
 * timing, play fades it in over the first time, keeps it, and fades it out once the second time
 * has passed.
 */
public class ShowMessage extends AppCompatTextView {

    private int fadeMillis = 500;
    private int showMillis = 1000;

    public ShowMessage(Context context) {
        this(context, null);
    }

    public ShowMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setShadowLayer(4f, 0f, 0f, Color.BLACK);
        setAlpha(0f);
    }

    public void showText(String text, int fadeMillis, int showMillis) {
        setText(text);
        this.fadeMillis = fadeMillis;
        this.showMillis = showMillis;
    }

    public void play() {
        animate().cancel();
        setAlpha(0f);
        animate().setStartDelay(0).alpha(1f).setDuration(fadeMillis).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().alpha(0f).setStartDelay(showMillis).setDuration(fadeMillis);
            }
        });
    }
}
