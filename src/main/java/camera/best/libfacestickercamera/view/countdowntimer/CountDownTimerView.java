package camera.best.libfacestickercamera.view.countdowntimer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The large countdown number over the preview.
 */
public class CountDownTimerView extends AppCompatTextView {

    /** Told when a countdown ends; the record screen takes no action then. */
    public interface FinishListener {
    }

    private FinishListener finishListener;

    public CountDownTimerView(Context context) {
        this(context, null);
    }

    public CountDownTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFinishLintener(FinishListener listener) {
        finishListener = listener;
    }
}
