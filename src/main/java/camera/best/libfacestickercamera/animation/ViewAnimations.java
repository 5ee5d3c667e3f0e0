/*
 * Alpha animation helpers: fadeOut fades a view from opaque to transparent over one second. It
 * reverses and repeats without end, so the view keeps pulsing until its animation is cleared.
 */
package camera.best.libfacestickercamera.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewAnimations {

  public static void fadeOut(View v) {
    animateAlpha(v, 1.0f, 0.0f, 1000, Animation.REVERSE, Animation.INFINITE);
  }

  /**
   * Starts the animation at once and replaces any animation already on the view; mode is an
   * Animation repeat mode, and repeatCount may be Animation.INFINITE.
   */
  public static void animateAlpha(View v, float fromAlpha, float toAlpha, long duration, int mode, int repeatCount) {
    AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
    alphaAnimation.setDuration(duration);
    alphaAnimation.setRepeatMode(mode);
    alphaAnimation.setRepeatCount(repeatCount);
    v.startAnimation(alphaAnimation);
  }
}
