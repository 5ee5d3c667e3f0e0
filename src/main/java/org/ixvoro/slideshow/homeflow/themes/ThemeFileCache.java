/*
 * Keeps downloaded theme packages under a per-package "theme" directory and reports on them.
 * downloadTheme fetches a theme's zip and icon on ThreadPools' executor and unpacks the zip into a
 * folder named after the theme. Once both parts complete, it records the theme as recent in
 * ThemeStore and calls the listener. deleteTheme queues work on the shared serial EXECUTOR; that
 * work stores the id in pendingUniqid and calls removeThemeFiles, which refreshes themeList from
 * ThemeManager and deletes that theme's zip and folder. Paths built from theme data pass
 * isInsideThemeDir before download or deletion.
 */
package org.ixvoro.slideshow.homeflow.themes;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import common.app.storage.AppStorage;
import org.ixvoro.slideshow.homeflow.AsyncImageLoader;
import org.ixvoro.slideshow.homeflow.FileCache;
import org.ixvoro.slideshow.homeflow.ThreadPools;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.useless.homeflow.IHomeFlowTheme;
import org.dobest.sysutillib.zip.ZipUtil;

public class ThemeFileCache extends FileCache implements IHomeFlowTheme {
	public static final String BASE_DIR = AppStorage.getRootDir().getAbsolutePath() + "/.slidemaker/";
	String themeDir;
	boolean cancelled = false;

	public interface ThemeDownloadListener {
		void onSuccess();
		void onProgress(int progress, int total);
		void onError();
	}

	public interface ThemeListListener {
		void onListLoaded(List<Theme> themes);
	}

	public ThemeFileCache(Context appContext) {
		super (appContext, new File(BASE_DIR + appContext.getPackageName() + "/theme/"), "theme.config");
		themeDir = BASE_DIR + appContext.getPackageName() + "/theme/";
	}

	/**
	 * Canonical paths resolve ".." and links before the prefix test, and appending the separator
	 * also rejects the base directory itself and siblings such as "theme2". An IOException counts
	 * as outside.
	 */
	private boolean isInsideThemeDir(File file) {
		try {
			String base = new File(themeDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads pendingUniqid, which each deleteTheme task sets just before calling this.
	 */
	protected synchronized void removeThemeFiles() {
		loadThemeList(null);

		// Only the first theme whose uniqid matches is handled and the loop breaks after deleting
		// it. An empty or outside path ends the method with nothing deleted, though the entry is
		// already gone from themeList.
		for (int i = 0; i < themeList.size(); i++) {
			if (!TextUtils.isEmpty(pendingUniqid) && pendingUniqid.equals(themeList.get(i).uniqid)) {
				Theme theme = themeList.remove(i);
				String dataZipPath = theme.dataZip;
				if (TextUtils.isEmpty(dataZipPath)) {
					return;
				}
				String dataZipName = dataZipPath.substring(dataZipPath.lastIndexOf("/") + 1);
				String name = theme.name;
				if (TextUtils.isEmpty(dataZipName) || TextUtils.isEmpty(name)) {
					return;
				}
				File dataZip = new File(themeDir + dataZipName);
				File themeDir = new File(this.themeDir + name);
				if (!isInsideThemeDir(dataZip) || !isInsideThemeDir(themeDir)) {
					return;
				}
				deleteRecursive(dataZip);
				deleteRecursive(themeDir);
				break;
			}
		}
	}

	public void deleteTheme(final String uniqid) {
		if (TextUtils.isEmpty(uniqid)) return;
		// Going through the serial EXECUTOR means queued deletions run one at a time in order, so
		// one deletion's pendingUniqid is not replaced by another while it runs.
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				pendingUniqid = uniqid;
				removeThemeFiles();
			}
		});
	}

	private List<Theme> themeList = new ArrayList<>();
	private String pendingUniqid;

	public void loadThemeList(ThemeListListener listener) {
		// Copies the manager's list so later changes there do not alter themeList. The reference
		// is swapped under the same lock removeThemeFiles holds, and the listener runs on the
		// calling thread.
		List<Theme> list = new ArrayList<>();
		for (Theme theme : ThemeManager.getInstance().getThemes()) {
			list.add(theme);
		}
		synchronized (this) {
			themeList = list;
		}

		if (listener != null) {
			listener.onListLoaded(list);
		}
	}

	public String getThemeDir() {
		return themeDir;
	}

	public void loadThemeListAsync(final ThemeListListener listener) {
		ThreadPools.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				loadThemeList(listener);
			}
		});
	}

	public boolean isThemeDownloaded(Theme theme) {
		if (theme == null || TextUtils.isEmpty(theme.dataZip)) return false;

		String dataZipPath = theme.dataZip;
		String dataZipName = dataZipPath.substring(dataZipPath.lastIndexOf("/") + 1);
		String name = theme.name;
		if (TextUtils.isEmpty(dataZipName) || TextUtils.isEmpty(name)) {
			return false;
		}
		File dataZip = new File(themeDir + dataZipName);
		File themeDir = new File(this.themeDir + name);
		// A theme counts as downloaded only when both the zip and the unpacked folder exist; the
		// icon file is not checked.
		return dataZip.exists() && themeDir.exists();
	}

	public void downloadTheme(final Context context, final Theme theme, final ThemeDownloadListener listener) {
		if (theme == null) {
			return;
		}
		final AsyncImageLoader loader = new AsyncImageLoader();
		loader.setCacheDir(BASE_DIR + context.getPackageName() + "/theme/");
		ThreadPools.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String dataZip = theme.dataZip, icon = theme.icon;
				// Shared by this call's zip and icon callbacks only; whichever brings it to 2 runs
				// the success steps, so they run once.
				final AtomicInteger done = new AtomicInteger();
				if (TextUtils.isEmpty(dataZip) || TextUtils.isEmpty(icon))
					return;
				// 下载模板ZIP包
				try {
					String dataZipPath = theme.dataZip;
					String dataZipName = dataZipPath.substring(dataZipPath.lastIndexOf("/") + 1);
					final String localDataPath = themeDir + dataZipName;
					final String unzipOutputPath = themeDir + theme.name;
					// Throwing here routes a bad path to onError below, and the icon download
					// below still runs afterwards.
					if (!isInsideThemeDir(new File(localDataPath)) || !isInsideThemeDir(new File(unzipOutputPath))) {
						throw new IOException("Invalid theme path");
					}
					loader.download(theme.dataZip, localDataPath, new AsyncImageLoader.DownloadListener() {
						@Override
						public void onComplete() {
							// The counter is per download; whichever of the unpacked zip and
							// the icon finishes second runs the success steps.
							ThreadPools.getExecutor().execute(new Runnable() {
								@Override
								public void run() {
									ZipUtil.unzip(localDataPath, unzipOutputPath);
									ThreadPools.BackgroundPool.getExecutor().execute(new Runnable() {
										@Override
										public void run() {
											if (done.incrementAndGet() == 2) {
												onThemeReady();
												ThemeStore.getInstance().saveRecentTheme(context, theme.name);
												if (listener != null && !cancelled) listener.onSuccess();
											}
										}
									});
								}
							});
						}

						@Override
						public void onProgress(int current, int total) {
							if (listener != null && !cancelled)
								listener.onProgress(current, total);
						}
					});
				} catch (Exception e) {
					// onError is delivered on a background pool thread, not on the caller's
					// thread.
					ThreadPools.BackgroundPool.getExecutor().execute(new Runnable() {
						@Override
						public void run() {
							if (listener != null) listener.onError();
						}
					});
				}

				try {
					// Naming the icon by the md5 hex of its URL gives a flat 32-character file
					// name whatever the URL contains.
					loader.download(theme.icon, themeDir + FileCache.md5(theme.icon), new AsyncImageLoader.DownloadListener() {
						@Override
						public void onComplete() {
							if (done.incrementAndGet() == 2) {
								onThemeReady();
								ThemeStore.getInstance().saveRecentTheme(context, theme.name);
								if (listener != null && !cancelled) listener.onSuccess();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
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

	public void onThemeReady() {

	}
}
