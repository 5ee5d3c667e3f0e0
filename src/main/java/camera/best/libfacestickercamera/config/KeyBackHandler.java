package camera.best.libfacestickercamera.config;

import android.os.CountDownTimer;

/**
 * The shot countdown: onTick every interval until the time is up, then onFinish; cancel stops it
 * without onFinish.
 */
public abstract class KeyBackHandler extends CountDownTimer {

    public KeyBackHandler(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
