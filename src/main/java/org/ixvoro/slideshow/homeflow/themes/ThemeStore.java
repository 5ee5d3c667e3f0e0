/*
 * Keeps a most-recent-first list of theme names as a JSON array in preferences and reorders theme
 * lists to match it. saveRecentTheme moves a name to the front without duplicating it. sortByStore
 * swaps stored names toward the front of a given list.
 */
package org.ixvoro.slideshow.homeflow.themes;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowTheme;
import com.valvatec.dialog.PreferenceHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class ThemeStore implements IHomeFlowTheme {

    private static ThemeStore instance;

    public static ThemeStore getInstance() {
        if (null == instance) {
            synchronized (ThemeStore.class) {
                if (null == instance) {
                    instance = new ThemeStore();
                }
            }
        }
        return instance;
    }

    private ThemeStore() { }

    public void saveRecentTheme(Context context, String themeName) {
        String json = PreferenceHelper.getPreference(context, "sp_theme_store", "key_theme_store");
        if (TextUtils.isEmpty(json)) {
            // An empty or missing preference starts a fresh one-element array.
            saveThemeStore(context, new JSONArray().put(themeName).toString());
            return;
        }

        try {
            JSONArray oldData = new JSONArray(json);
            List<String> newData = new ArrayList<>();
            // The new name goes first and older entries keep their order. A name already in the
            // list is skipped, so each name is stored once.
            newData.add(themeName);
            for (int i = 0; i < oldData.length(); i++) {
                String oldName = oldData.getString(i);
                if (!newData.contains(oldName)) {
                    newData.add(oldName);
                }
            }
            // Example: stored ["a","b"] and saving "b" gives ["b","a"]. Unparsable stored JSON
            // throws into the empty catch, leaving the preference unchanged.
            JSONArray target = new JSONArray(newData);
            saveThemeStore(context, target.toString());
        } catch (Exception e) { }
    }

    public void saveThemeStore(Context context, String storeJson) {
        PreferenceHelper.setPreference(context, "sp_theme_store", "key_theme_store", storeJson);
    }

    public void sortByStore(Context context, List<Theme> themes) {
        String storeJson = PreferenceHelper.getPreference(context, "sp_theme_store", "key_theme_store");
        if (TextUtils.isEmpty(storeJson)) return;
        try {
            JSONArray jArray = new JSONArray(storeJson);
            // Reordering is skipped entirely when more names are stored than themes are given.
            // Stored names are walked from last to first, and each one's first match in themes is
            // swapped into the index it has in the store. Example: stored ["b","a"] with themes
            // [a,b,c]: "a" swaps index 1 with 0, giving [b,a,c], then "b" swaps 0 with 0, leaving
            // [b,a,c].
            if (jArray.length() <= themes.size()) {
                int start = 0;
                for (int i = jArray.length() - 1; i >= start; i--) {
                    String themeName = jArray.getString(i);
                    for (int j = 0; j < themes.size(); j++) {
                        if (themes.get(j).name.equals(themeName)) {
                            Collections.swap(themes, i, j);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ihfa() {}

    @Override
    public void ihfb() {}

    @Override
    public void ihfc() {}

    @Override
    public void ihfta() {}

    @Override
    public void ihftb() {}

    @Override
    public void ihftc() {}

}
