package org.ixvoro.videoeditor.theme.json;

/**
 * A scale/position animation of the theme, with the duration of the item it came from.
 */
public class VIThemeVIResScalePos {
    public int duration;
    public VIThemeEffectAnimation animation;
}
