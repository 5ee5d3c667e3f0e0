/*
 * Fields only, filled from JSON: theme name and icon, a support version, background and blur
 * settings, use-type values for lists, the music file with start and end milliseconds, and the
 * effect entries.
 */
package org.ixvoro.videoeditor.theme.json;

import java.util.List;

/**
 * config.json at the root of a theme package.
 */
public class VIThemeJson {
    public String themeName;
    public String themeIconName;
    public int supportVersion;
    public int imageBgType;
    public int blurSize;
    public int themeTransListUseType;
    public int themeResScaleListUseType;
    public int themeResEffectListUseType;
    public int musicPathType;
    public String musicFileName;
    public int musicSaveType;
    public int musicStartMs;
    public int musicEndMs;
    // "#RRGGBB" or "#AARRGGBB"
    public String backgroundColor;
    public List<VIThemeEffectItem> effectList;
}
