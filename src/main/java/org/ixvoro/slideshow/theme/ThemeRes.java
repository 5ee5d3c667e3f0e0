package org.ixvoro.slideshow.theme;

/**
 * A theme image: in the assets or a folder (sourceType 0, imageName) or online (1, onlineName
 * under the loader's base URL).
 */
public class ThemeRes {
    public int sourceType;
    public String imageName;
    public String onlineName;
}
