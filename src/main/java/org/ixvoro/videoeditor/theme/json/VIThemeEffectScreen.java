/*
 * Plain holder for one screen's list of layer animations.
 */
package org.ixvoro.videoeditor.theme.json;

import java.util.List;

public class VIThemeEffectScreen {
    public List<VIThemeEffectAnimation> animations;
}
