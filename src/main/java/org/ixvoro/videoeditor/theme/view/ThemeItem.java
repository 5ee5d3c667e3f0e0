package org.ixvoro.videoeditor.theme.view;

import android.content.Context;

import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.theme.Theme;

public class ThemeItem {
    public String name = "None";
    public int type = 0;
    public boolean selectable = false;
    public String url = null;
    public String localPath = null;
    public boolean isNew = false;
    public boolean isLocked = false;
    public Theme themeConfig = null;

    /**
     * True when the store has downloaded and unpacked themeConfig's package, as the store and My
     * themes tell it (ThemeFileCache.isThemeDownloaded).
     */
    public boolean isDownloaded(Context context) {
        return new ThemeFileCache(context).isThemeDownloaded(this.themeConfig);
    }
}
