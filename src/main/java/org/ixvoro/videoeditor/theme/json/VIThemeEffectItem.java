package org.ixvoro.videoeditor.theme.json;

/**
 * One entry of a theme's effectList. effectType: 0 head, 1 tail, 2 special effect filter,
 * 3 transition, 4 scale/position, 5 overlay, 6 head transition, 7 tail transition, 8 mask,
 * 9 Instagram filter. The resource JSON is resPath/jsonFileName inside the theme folder.
 */
public class VIThemeEffectItem {
    public int id;
    public int effectType;
    public String effectName;
    public String resPath;
    public String jsonFileName;
    public int startEndType;
    public int duration;
    public int transEffectType;
    public int transUseType;
    // RGBA, 0..1 each; null for none
    public float[] bgColor;
    // filled by the loader from jsonFileName
    public transient VIThemeEffectRes effectRes;
}
