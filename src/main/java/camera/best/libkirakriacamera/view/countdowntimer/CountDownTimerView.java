package camera.best.libkirakriacamera.view.countdowntimer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The large countdown number over the preview.
 */
public class CountDownTimerView extends AppCompatTextView {

    /** Told when a countdown ends; the camera screens take no action then. */
    public interface FinishListener {
    }

    private FinishListener finishListener;

    public CountDownTimerView(Context context) {
        this(context, null);
    }

    public CountDownTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFinishListener(FinishListener listener) {
        finishListener = listener;
    }
}
