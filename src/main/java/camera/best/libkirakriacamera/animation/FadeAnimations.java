/*
 * Starts alpha animations on a view; fadeOut is a fixed preset of startAlphaAnimation, which
 * configures one AlphaAnimation and starts it at once.
 */
package camera.best.libkirakriacamera.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class FadeAnimations {
    public static void fadeOut(View v) {
        // Fades from opaque to transparent over one second, then reverses, repeating forever.
        startAlphaAnimation(v, 1, 0, 1000, AlphaAnimation.REVERSE, AlphaAnimation.INFINITE);
    }

    public static void startAlphaAnimation(View v, float start, float end, long duration, int repeatMode, int repeatCount) {
        AlphaAnimation fadeOut = new AlphaAnimation(start, end);
        fadeOut.setDuration(duration);
        fadeOut.setRepeatMode(repeatMode);
        fadeOut.setRepeatCount(repeatCount);
        v.startAnimation(fadeOut);
    }
}
