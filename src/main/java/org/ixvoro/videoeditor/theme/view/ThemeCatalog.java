/*
 * Builds the ordered list of themes a theme picker shows: thirteen built-in asset themes first,
 * then the downloaded themes reported by ThemeFileCache in ThemeStore's order. Each entry is a
 * ThemeItem whose type marks it as asset or downloaded, and callers look entries up by position,
 * by name or by url. The constructor and reload run the same two steps in the same order, so the
 * built-ins sit at the start of the list. Because reload clears the list first, an index obtained
 * before a reload may point to a different theme afterwards.
 */
package org.ixvoro.videoeditor.theme.view;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.homeflow.FileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeStore;
import org.ixvoro.slideshow.theme.Theme;

public class ThemeCatalog {
    /**
     * Built-ins come first and downloaded themes are appended after them; positions in this list
     * are the indices that findIndexByName and findIndexByPath return.
     */
    private List<ThemeItem> themes = new ArrayList<ThemeItem>();

    public ThemeCatalog(final Context context) {
        addBuiltinThemes();
        loadLocalThemes(context);
    }

    private void loadLocalThemes(final Context context) {
        final ThemeFileCache themeFileCache = new ThemeFileCache(context);
        themeFileCache.loadThemeList(new ThemeFileCache.ThemeListListener() {
            @Override
            public void onListLoaded(List<Theme> list) {
                // Items are appended inside the listener, so downloaded themes join the list only
                // when the cache reports; a null list adds nothing.
                if (list != null) {
                    // Sorting happens before the loop, so downloaded themes are appended in store
                    // order.
                    ThemeStore.getInstance().sortByStore(context, list);

                    for (Theme theme : list) {
                        // Joins the theme directory and the name with exactly one separator: both
                        // "/a/themes" and "/a/themes/" give "/a/themes/Foo" for a theme named Foo.
                        // The result becomes the item's url.
                        String path = themeFileCache.getThemeDir();
                        if (path.endsWith("/")) {
                            path += theme.name;
                        } else {
                            path += File.separator + theme.name;
                        }
                        // localPath is the theme directory followed directly by the MD5 of
                        // theme.icon, with no separator added; downloaded items are never marked
                        // as assets.
                        themes.add(createLocalTheme(theme, theme.name,
                                themeFileCache.getThemeDir() + FileCache.md5(theme.icon), path, false));
                    }
                }
            }
        });
    }

    /**
     * Each call passes the icon asset as localPath and the theme's asset folder as url. Only
     * Colorful, GoodTime, ModernTimes, Love and SweetLife are selectable.
     */
    private void addBuiltinThemes() {
        themes.add(createTheme("Enter", "VITheme/Enter/enter.png", "VITheme/Enter", true, false));
        themes.add(createTheme("Colorful", "VITheme/Colorful/icon.png", "VITheme/Colorful", true, true));
        themes.add(createTheme("GoodTime", "VITheme/GoodTime/good_time.png", "VITheme/GoodTime", true, true));
        themes.add(createTheme("ModernTimes", "VITheme/ModernTimes/icon.png", "VITheme/ModernTimes", true, true));
        themes.add(createTheme("Love", "VITheme/Love/icon.png", "VITheme/Love", true, true));
        themes.add(createTheme("SweetLife", "VITheme/SweetLife/icon.png", "VITheme/SweetLife", true, true));
        themes.add(createTheme("Horror", "VITheme/Horror/icon.png", "VITheme/Horror", true, false));
        themes.add(createTheme("Gate", "VITheme/Gate/gate_icon.png", "VITheme/Gate", true, false));
        themes.add(createTheme("Fence", "VITheme/Fence/fence_icon.png", "VITheme/Fence", true, false));
        themes.add(createTheme("Transparency", "VITheme/Transparency/transparen.png", "VITheme/Transparency", true, false));
        themes.add(createTheme("Wave", "VITheme/Wave/wav.png", "VITheme/Wave", true, false));
        themes.add(createTheme("Circle", "VITheme/Circle/circle.png", "VITheme/Circle", true, false));

        themes.add(createTheme("Exit", "VITheme/Exit/exit.png", "VITheme/Exit", true, false));
    }

    public int getThemeCount() {
        return themes.size();
    }

    /**
     * Returns the first index whose name matches; null, empty or unknown names give -1.
     */
    public int findIndexByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0; i < getThemeCount(); i++) {
                if (name.equals(getTheme(i).name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Matches against url, which is the asset folder for a built-in theme and the joined directory
     * path for a downloaded one; null, empty or unknown paths give -1.
     */
    public int findIndexByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            for (int i = 0; i < getThemeCount(); i++) {
                if (path.equals(getTheme(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public ThemeItem getTheme(int index) {
        return themes.get(index);
    }

    protected ThemeItem createTheme(String name, String localPath, String url,
                                    boolean isAsset, boolean selectable) {
        ThemeItem ti = new ThemeItem();
        ti.name = name;
        ti.url = url;
        ti.localPath = localPath;
        // 0: asset theme, 1: downloaded theme
        ti.type = isAsset ? 0 : 1;
        ti.selectable = selectable;
        return ti;
    }

    /**
     * Unlike createTheme, this keeps the Theme config on the item and marks it selectable whatever
     * the caller passes.
     */
    protected ThemeItem createLocalTheme(Theme theme, String name, String localPath, String url,
                                         boolean isAsset) {
        ThemeItem ti = new ThemeItem();
        ti.themeConfig = theme;
        ti.name = name;
        ti.url = url;
        ti.localPath = localPath;
        ti.type = isAsset ? 0 : 1;
        ti.selectable = true;
        return ti;
    }

    public void reload(Context context) {
        themes.clear();
        addBuiltinThemes();
        loadLocalThemes(context);
    }
}
