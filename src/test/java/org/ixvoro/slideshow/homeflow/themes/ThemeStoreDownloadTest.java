/*
 * Robolectric tests of theme downloading against a local MaterialServer. The first test walks the
 * full path: it serves a zipped Love theme and its icon, fetches the theme list through
 * ThemeManager, downloads and unpacks the theme with ThemeFileCache, then finds it in ThemeCatalog
 * and loads it with ThemeLoader. The second test downloads a 10000-byte file with AsyncImageLoader
 * through a listener that overrides only onProgress. Both tests point at the server through its
 * base URL, and tearDown clears the materials.host property and stops the server.
 */
package org.ixvoro.slideshow.homeflow.themes;

import static com.weldelix.musiclibrary.ui.MusicLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import common.app.storage.AppStorage;
import materials.MaterialServer;

import org.ixvoro.slideshow.homeflow.AsyncImageLoader;
import org.ixvoro.slideshow.homeflow.FileCache;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.ui.util.JsonLoader;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.ixvoro.videoeditor.theme.view.ThemeCatalog;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThemeStoreDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MaterialServer server;

    @After
    public void tearDown() {
        System.clearProperty("materials.host");
        if (server != null) server.stop();
    }

    /**
     * The stand-in lists themes/Love.zip (the built-in Love package zipped) with its icon; the
     * store fetches the list, downloads and unpacks the package, and the editor's catalog then
     * finds it and loads it from the file system.
     */
    @Test
    public void fetchesDownloadsAndUnpacksTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStorage.init(app);
        File themes = tmp.newFolder("themes");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(themes, "Love.zip")))) {
            for (String name : new String[]{"config.json", "icon.png", "trans/trans.json", "trans/texture.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = app.getAssets().open("VITheme/Love/" + name)) {
                    zip.write(in.readAllBytes());
                }
                zip.closeEntry();
            }
        }
        try (InputStream in = app.getAssets().open("VITheme/Love/icon.png");
             FileOutputStream out = new FileOutputStream(new File(themes, "Love.png"))) {
            out.write(in.readAllBytes());
        }
        server = MaterialServer.start(tmp.getRoot());
        System.setProperty("materials.host", server.getBaseUrl());

        final List<Theme> loaded = new ArrayList<>();
        // The callback may arrive on a loader thread, so the list is filled and read under its own
        // lock.
        ThemeManager.getInstance().loadThemes(app, new ThemeManager.ThemeCallback() {
            @Override
            public void onThemesLoaded(List<Theme> list) {
                synchronized (loaded) {
                    loaded.addAll(list);
                }
            }

            @Override
            public void onLoadFailed() {
            }
        });
        waitFor(() -> {
            synchronized (loaded) {
                return loaded.size() == 1;
            }
        });
        Theme theme = loaded.get(0);
        assertEquals("Love", theme.name);
        // The package URL is built from the server's base URL, so downloading it goes to the local
        // server.
        assertTrue(theme.dataZip.startsWith(server.getBaseUrl()));

        ThemeFileCache cache = new ThemeFileCache(app);
        assertFalse(cache.isThemeDownloaded(theme));
        final AtomicBoolean done = new AtomicBoolean();
        cache.downloadTheme(app, theme, new ThemeFileCache.ThemeDownloadListener() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onProgress(int progress, int total) {
            }

            @Override
            public void onError() {
            }
        });
        // The success flag and the last zip entry on disk are awaited together before the cache is
        // checked.
        File unpacked = new File(cache.getThemeDir() + "Love/trans/texture.png");
        waitFor(() -> done.get() && unpacked.isFile());
        assertTrue(cache.isThemeDownloaded(theme));
        // The icon is cached under the md5 of its URL inside the theme directory.
        assertTrue(new File(cache.getThemeDir() + FileCache.md5(theme.icon)).isFile());

        ThemeCatalog catalog = new ThemeCatalog(app);
        // The downloaded theme is expected as the catalog's last entry.
        ThemeItem item = catalog.getTheme(catalog.getThemeCount() - 1);
        assertEquals("Love", item.name);
        assertEquals(1, item.type);
        // the editor applies it as it is, without downloading it again
        assertTrue(item.isDownloaded(app));
        // item.url is the unpacked folder, so config.json is read from the file system, not from
        // the assets.
        VIThemeJson json = JsonLoader.loadJson(app, item.url + File.separator + "config.json", false, VIThemeJson.class);
        org.ixvoro.common.theme.ThemeLoader loader = new org.ixvoro.common.theme.ThemeLoader();
        loader.loadTheme(app, json, item.url, false);
        // One transition and one scale position load from the unpacked package.
        assertEquals(1, loader.transList.size());
        assertEquals(1, loader.scalePosList.size());
    }

    /**
     * A listener that only follows the progress: the finished download reaches the main thread
     * without failing there, the file written whole.
     */
    @Test
    public void aListenerOfTheProgressOnlyHearsTheDownloadToItsEnd() throws Exception {
        File themes = tmp.newFolder("themes");
        byte[] data = new byte[10000];
        // The (byte) cast wraps, so the content repeats 0..255 across all 10000 bytes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(new File(themes, "Love.png"))) {
            out.write(data);
        }
        server = MaterialServer.start(tmp.getRoot());
        File saved = new File(tmp.getRoot(), "saved.png");
        final int[] done = {0};
        // The /files/ path maps to the served folder, here themes/Love.png under the temporary
        // root.
        new AsyncImageLoader().download(server.getBaseUrl() + "/files/themes/Love.png", saved.getPath(),
                new AsyncImageLoader.DownloadListener() {
                    @Override
                    public void onProgress(int current, int total) {
                        done[0] = current;
                    }
                });
        // Progress reaches the listener through the main looper, so it is run before the last
        // reported count is checked.
        ShadowLooper.idleMainLooper();
        // The last progress equals the full length, which shows the download was reported to its
        // end.
        assertEquals(data.length, done[0]);
        assertEquals(data.length, saved.length());
    }
}
