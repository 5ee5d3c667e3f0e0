/*
 * Holds the process-wide list of themes fetched from a theme server. When ThemeConfigCache's
 * cached copy has expired, loadThemes requests fresh JSON through it; otherwise it parses the
 * cached JSON. parseThemes flattens each group's "conf" entries into Theme objects, sorts them by
 * sort_num on ThreadPools' executor and replaces the contents of themes before calling back.
 * Missing JSON or any parse failure sets the expiry key to -1 and reports onLoadFailed. init flips
 * which URL variant later loads use.
 */
package org.ixvoro.slideshow.homeflow.themes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ixvoro.slideshow.homeflow.ThemeConfigCache;
import org.ixvoro.slideshow.homeflow.ThreadPools;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowTheme;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager implements IHomeFlowTheme {

	private static ThemeManager instance;
	private boolean useAltServer = false;
	private List<Theme> downloadedThemes = new ArrayList<>();
	private List<Theme> themes = new CopyOnWriteArrayList<>();

	private String buildOnlineUrl() {
		// nextInt(5) + 1 picks one of hosts s1 to s5 at random on each call.
		int rand = new Random().nextInt(5) + 1;
		return "https://s" + rand + ".slidemaker.example/Material_library/public/V1/SlideShow/getGroupThemes?statue=1";
	}

	private String buildOfflineUrl() {
		int rand = new Random().nextInt(5) + 1;
		return "https://s" + rand + ".slidemaker.example/Material_library/public/V1/SlideShow/getGroupThemes?statue=2";
	}

	public interface ThemeCallback {
		void onThemesLoaded(List<Theme> themes);
		void onLoadFailed();
	}

	private ThemeManager() { }

	public static ThemeManager getInstance() {
		if (null == instance) {
			synchronized (ThemeManager.class) {
				if (null == instance) {
					instance = new ThemeManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Missing or JSON-null values become -1, which sorts such themes ahead of any with a
	 * non-negative sort_num.
	 */
	private int getIntOrDefault(JSONObject obj, String key) throws JSONException {
		return obj.isNull(key) ? -1 : obj.getInt(key);
	}

	/**
	 * Missing or JSON-null fields become "", so later TextUtils.isEmpty checks treat them as
	 * absent.
	 */
	private String getStringOrEmpty(JSONObject obj, String key) throws JSONException {
		return obj.isNull(key) ? "" : obj.getString(key);
	}

	private void parseThemes(final String json, final Context context, final ThemeCallback callback) {
		if (json == null) {
			new ThemeConfigCache(context).setExpireTime(context, "key_theme_expires", -1L);
			if (callback != null) callback.onLoadFailed();
			return;
		}
		final List<Theme> parsed = new ArrayList<>();

		try {
			JSONObject root = new JSONObject(json);
			// A status other than 1 leaves parsed empty, yet the sort step still runs, so themes
			// is cleared and the callback receives an empty list.
			if (root.getInt("status") == 1) {
				JSONArray dataArr = root.getJSONArray("data");
				for (int i = 0; i < dataArr.length(); i++) {
					JSONObject item = dataArr.getJSONObject(i);
					JSONArray confArr = item.getJSONArray("conf");
					for (int j = 0; j < confArr.length(); j++) {
						JSONObject themeJson = confArr.getJSONObject(j);
						Theme theme = new Theme();
						theme.uniqid = getStringOrEmpty(themeJson, "uniqid");
						theme.sortNum = getIntOrDefault(themeJson, "sort_num");

						// getJSONObject throws when "material" is absent, which aborts the whole
						// parse through the JSONException branch instead of skipping one theme.
						JSONObject material = themeJson.getJSONObject("material");
						theme.name = getStringOrEmpty(material, "name");
						theme.icon = getStringOrEmpty(material, "icon");
						theme.image = getStringOrEmpty(material, "image");
						theme.dataZip = getStringOrEmpty(material, "data_zip");
						parsed.add(theme);
					}
				}
			}
			// The sort, the swap into themes and the callback all run on a pool thread, not the
			// caller's, and onThemesLoaded receives the live shared list rather than a copy.
			ThreadPools.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					Collections.sort(parsed, new Comparator<Theme>() {
						@Override
						public int compare(Theme lhs, Theme rhs) {
							if (lhs == null || rhs == null) {
								return 0;
							}
							return lhs.sortNum > rhs.sortNum ? 1 : (lhs.sortNum < rhs.sortNum) ? -1 : 0;
						}
					});
					synchronized (themes) {
						themes.clear();
						themes.addAll(parsed);
					}
					if (callback != null) callback.onThemesLoaded(themes);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			new ThemeConfigCache(context).setExpireTime(context, "key_theme_expires", -1L);
			if (callback != null) callback.onLoadFailed();
		} catch (Exception e) {
			e.printStackTrace();
			new ThemeConfigCache(context).setExpireTime(context, "key_theme_expires", -1L);
			if (callback != null) callback.onLoadFailed();
		} catch (Throwable e) {
			e.printStackTrace();
			new ThemeConfigCache(context).setExpireTime(context, "key_theme_expires", -1L);
			if (callback != null) callback.onLoadFailed();
		}
	}

	public void init(Context context) {
		// Each call flips the flag: the first call selects the statue=1 URL and loads at once, and
		// a second call switches back to the statue=2 URL without loading.
		useAltServer = !useAltServer;
		if (useAltServer) loadThemes(context, null);
	}

	public void loadThemes(final Context context, final ThemeCallback callback) {
		final ThemeConfigCache config = new ThemeConfigCache(context);
		config.setListener(new ThemeConfigCache.ConfigListener() {
			@Override
			public void onLoaded(String json) {
				parseThemes(json, context, callback);
			}

			@Override
			public void onFailed() {
				if (callback != null) callback.onLoadFailed();
			}
		});

		final String url;
		url = useAltServer ?  buildOnlineUrl() : buildOfflineUrl();
		if (config.isExpired(context, "key_theme_expires")) {
			// The integer passed to requestConfig depends on isFirstRequest; the result arrives
			// later through the listener set above.
			if (config.isFirstRequest(context, "key_theme_expires")) {
				config.requestConfig(url, 1, "key_theme_json");
			} else {
				config.requestConfig(url, 0, "key_theme_json");
			}

			// cache the theme list for 12 hours
			config.setExpireTime(context, "key_theme_expires", 43200000L);
		} else {
			parseThemes(config.getCachedConfig("key_theme_json"), context, callback);
		}
	}

	public List<Theme> getThemes() {
		return themes;
	}

	public void refreshThemes(Context context, ThemeCallback callback) {
		loadThemes(context, callback);
	}

	public boolean isUsingAltServer() {
		return useAltServer;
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
