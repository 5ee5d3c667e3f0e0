/*
 * Plain holder pairing a texture id with its file name.
 */
package org.ixvoro.videoeditor.theme.json;

public class VIThemeEffectTexture {
    public int id;
    public String fileName;
}
