package org.ixvoro.anim.interpolator;

import android.view.animation.Interpolator;

/**
 * Reveal curve of the home header background: slow at both ends (ease in and out).
 */
public class BackgroundRevealInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0) + 0.5f;
    }
}
