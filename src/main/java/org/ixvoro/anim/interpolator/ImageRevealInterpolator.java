package org.ixvoro.anim.interpolator;

import android.view.animation.Interpolator;

/**
 * Reveal curve of the home header image: starts fast and settles softly (ease out).
 */
public class ImageRevealInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float rest = 1.0f - input;
        return 1.0f - rest * rest * rest;
    }
}
