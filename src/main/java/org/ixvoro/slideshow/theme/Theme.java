package org.ixvoro.slideshow.theme;

/**
 * A theme: as the store lists it (uniqid, name, icon, preview image, data zip) and, once its
 * package is loaded, the settings of its config.json (see common.theme.ThemeLoader).
 */
public class Theme {
    // store entry
    public String uniqid;
    public int sortNum;
    public String name;
    public String icon;
    public String image;
    public String dataZip;

    // package settings
    public String themeName;
    public String themeIconName;
    public String themePath;
    // 0 assets, 1 file
    public int sourceType;
    public int imageBgType;
    public int blurSize;
    public int themeTransListUseType;
    public int backgroundColor;
    public int musicPathType;
    public String musicFileName;
    public int musicSaveType;
    public int musicStartMs;
    public int musicEndMs;

    public boolean hasHeadEffect;
    public int headStartEndType;
    public int headDuration;
    public boolean hasTailEffect;
    public int tailStartEndType;
    public int tailDuration;

    // lengths of the parts the theme adds around the slides, in ms
    public int introMs;
    public int transitionMs;
    public int titleMs;
    public int endMs;
}
