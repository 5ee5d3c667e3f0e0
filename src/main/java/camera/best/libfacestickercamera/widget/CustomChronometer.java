package camera.best.libfacestickercamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * The recording time shown while a clip is recorded: visible and counting from its base between
 * startTiming and stopTiming.
 */
public class CustomChronometer extends Chronometer {

    public CustomChronometer(Context context) {
        this(context, null);
    }

    public CustomChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startTiming() {
        setVisibility(VISIBLE);
        start();
    }

    public void stopTiming() {
        stop();
        setVisibility(INVISIBLE);
    }
}
