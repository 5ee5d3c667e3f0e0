/*
 * Counts down a fixed duration on an Android Handler, calling onTick at each interval and onFinish
 * once the deadline passes. start computes an absolute stopTime from the elapsed-time clock and
 * posts a message. handleMessage then reschedules itself until cancel sets the flag and drops
 * queued messages.
 */
package camera.best.libkirakriacamera.config;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountdownTimer {
    private final long millisInFuture;
    private final long countDownInterval;
    private long stopTime;
    private boolean cancelled = false;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountdownTimer.this) {
                if (cancelled) return;
                long millsFinished = stopTime - SystemClock.elapsedRealtime();
                if (millsFinished <= 0) {
                    onFinish();
                } else if (millsFinished < countDownInterval) {
                    onTick(millsFinished);
                    sendMessageDelayed(obtainMessage(1), millsFinished);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millsFinished);
                    // skip ticks that onTick took too long to handle
                    millsFinished = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();
                    // Example with an interval of 1000 ms and an onTick that takes 2500 ms: 0 +
                    // 1000 − 2500 = −1500, raised to −500 and then 500. The next tick therefore
                    // lands 3000 ms after this one, on the interval grid.
                    while (millsFinished < 0L)
                        millsFinished += CountdownTimer.this.countDownInterval;

                    sendMessageDelayed(obtainMessage(1), millsFinished);
                }
            }
        }
    };

    public CountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onFinish();

    public abstract void onTick(long millisUntilFinished);

    public final synchronized void cancel() {
        cancelled = true;
        handler.removeMessages(1);
    }

    public final synchronized CountdownTimer start() {
        cancelled = false;
        if (millisInFuture <= 0L) {
            onFinish();
        } else {
            stopTime = SystemClock.elapsedRealtime() + millisInFuture;
            handler.sendMessage(handler.obtainMessage(1));
        }
        return this;
    }
}
