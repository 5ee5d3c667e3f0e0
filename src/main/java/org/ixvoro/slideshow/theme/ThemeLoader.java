package org.ixvoro.slideshow.theme;

import android.content.Context;

import java.io.File;

import org.ixvoro.ui.util.JsonLoader;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.ixvoro.videoeditor.theme.view.ThemeCatalog;
import org.ixvoro.videoeditor.theme.view.ThemeItem;

/**
 * Loads a theme of the catalog by its index: the package's config.json and its effects.
 */
public class ThemeLoader {
    private final Context context;

    public ThemeLoader(Context context) {
        this.context = context;
    }

    /**
     * Null for an index outside the catalog or a package without a readable config.json.
     */
    public Theme loadTheme(int themeIndex) {
        ThemeCatalog catalog = new ThemeCatalog(context);
        if (themeIndex < 0 || themeIndex >= catalog.getThemeCount()) {
            return null;
        }
        ThemeItem item = catalog.getTheme(themeIndex);
        boolean assets = item.type == 0;
        VIThemeJson json = JsonLoader.loadJson(context, item.url + File.separator + "config.json", assets, VIThemeJson.class);
        if (json == null || org.ixvoro.common.theme.ThemeLoader.defaultIndex < json.supportVersion) {
            return null;
        }
        org.ixvoro.common.theme.ThemeLoader theme = new org.ixvoro.common.theme.ThemeLoader();
        theme.loadTheme(context, json, item.url, assets);
        // the head and tail play before and after the slides
        theme.introMs = theme.hasHeadEffect ? theme.headDuration : 0;
        theme.endMs = theme.hasTailEffect ? theme.tailDuration : 0;
        return theme;
    }
}
