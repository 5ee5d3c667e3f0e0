/*
 * Plain field holder pairing a texture id with an overlay mode.
 */
package org.ixvoro.videoeditor.theme.json;

public class VIThemeEffectMaterial {
    public int textureId;
    public int overlayMode;
}
