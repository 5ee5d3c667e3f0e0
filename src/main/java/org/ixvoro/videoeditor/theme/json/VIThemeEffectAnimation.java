package org.ixvoro.videoeditor.theme.json;

/**
 * Start and end values of one layer's motion. materialId -2 is the base layer, -1 the overlay.
 */
public class VIThemeEffectAnimation {
    public int materialId;
    public float[] scaleX;
    public float[] transX;
    public float[] transY;
}
