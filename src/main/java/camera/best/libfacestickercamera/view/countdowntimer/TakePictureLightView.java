package camera.best.libfacestickercamera.view.countdowntimer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * The white flash over the screen when a photo is taken: startFlash shows it at full strength and
 * fades it out, then hides it.
 */
public class TakePictureLightView extends View {

    private static final long FADE_MILLIS = 300L;

    public TakePictureLightView(Context context) {
        this(context, null);
    }

    public TakePictureLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    public void startFlash() {
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(1f);
        animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        });
    }
}
