package camera.best.libfacestickercamera.view.countdowntimer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A caption over the preview (a countdown second, the flash mode, a filter's name): setMessage
 * sets the text and its timing, show fades it in, keeps it, and fades it out.
 */
public class ShowMessage extends AppCompatTextView {

    private int fadeMillis = 300;
    private int showMillis = 500;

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

    /** The text, shown with the last timing. */
    public void setMessage(String text) {
        setText(text);
    }

    /** The text, faded in and out over fadeMillis and kept showMillis in between. */
    public void setMessage(String text, int fadeMillis, int showMillis) {
        setText(text);
        this.fadeMillis = fadeMillis;
        this.showMillis = showMillis;
    }

    public void show() {
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().setStartDelay(0).alpha(1f).setDuration(fadeMillis).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().alpha(0f).setStartDelay(showMillis).setDuration(fadeMillis);
            }
        });
    }
}
