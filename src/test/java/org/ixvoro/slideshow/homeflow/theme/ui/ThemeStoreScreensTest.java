/*
 * Robolectric tests of the theme store screen, ThemeMaterialLib, and the downloaded-themes screen,
 * ThemeSettingActivity, against a local MaterialServer that serves a temporary folder. serveLove
 * zips the Love theme assets into themes/Love.zip, copies its icon next to it as Love.png, starts
 * the server and points the materials.host property at it; tearDown clears the property and stops
 * the server. Loading and downloading run on other threads, so each test polls the first row of a
 * list through await, which sleeps in real time and runs the main looper between checks.
 */
package org.ixvoro.slideshow.homeflow.theme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import common.app.storage.AppStorage;
import materials.MaterialServer;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.homeflow.themes.ThemeManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The theme store's screens on the material server stand-in serving themes/Love.zip (the built-in
 * Love package zipped) with its icon.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeStoreScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MaterialServer server;
    private Application app;

    @Before
    public void serveLove() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStorage.init(app);
        File themes = tmp.newFolder("themes");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(themes, "Love.zip")))) {
            // Entries are named relative to the theme folder, so unpacking yields
            // Love/config.json, Love/trans/... under the theme directory, which the tests later
            // check.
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
        // The property is set only after the server has started and has a base URL; tearDown
        // clears it so no later test reaches a stopped server.
        System.setProperty("materials.host", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("materials.host");
        if (server != null) server.stop();
    }

    /** Real time for the loader threads and the dialog's timer, the main looper running meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 20 ms sleep plus 20 ms of looper time, so roughly 6 s of real time
        // before the final assert fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(RecyclerView list, int id) {
        // Returns null while the list has no row yet, so await keeps polling instead of failing on
        // a missing view.
        View row = list.getChildAt(0);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean showsBitmap(RecyclerView list, int id) {
        View row = list.getChildAt(0);
        return row != null && ((ImageView) row.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    /**
     * The store lists Love as "Free" with its picture; a tap downloads and unpacks it and the row
     * turns to "Apply"; a tap on it then hands "Love" back to the caller.
     */
    @Test
    public void storeDownloadsThemeThenReturnsIt() throws Exception {
        ThemeMaterialLib store = Robolectric.buildActivity(ThemeMaterialLib.class).setup().get();
        RecyclerView list = store.findViewById(R.id.recyclerview_thumbs);
        await(() -> "Love".equals(text(list, R.id.textview_theme_name)));
        assertEquals("Free", text(list, R.id.textview_theme_price));
        await(() -> showsBitmap(list, R.id.imageview_material_thumb));

        // The first tap on an undownloaded theme opens a dialog and starts the download.
        list.getChildAt(0).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        await(() -> "Apply".equals(text(list, R.id.textview_theme_price)));
        ThemeFileCache cache = new ThemeFileCache(app);
        // getThemeDir is joined by plain concatenation, so it must end with a separator for this
        // path to resolve.
        assertTrue(new File(cache.getThemeDir() + "Love/config.json").isFile());
        assertTrue(cache.isThemeDownloaded(ThemeManager.getInstance().getThemes().get(0)));

        // Once downloaded, a tap closes the store with RESULT_OK and the theme name in the "theme"
        // extra.
        list.getChildAt(0).performClick();
        assertTrue(store.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        assertEquals("Love", shadowOf(store).getResultIntent().getStringExtra("theme"));
    }

    /** A failed download (the package is gone from the server) closes the progress dialog. */
    @Test
    public void failedDownloadClosesTheDialog() throws Exception {
        ThemeMaterialLib store = Robolectric.buildActivity(ThemeMaterialLib.class).setup().get();
        RecyclerView list = store.findViewById(R.id.recyclerview_thumbs);
        await(() -> "Love".equals(text(list, R.id.textview_theme_name)));
        // The zip is deleted only after the list has loaded, so the row exists but its download
        // request finds nothing.
        assertTrue(new File(tmp.getRoot(), "themes/Love.zip").delete());

        list.getChildAt(0).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must close on the failed download, and the row keeps its "Free" price.
        await(() -> !dialog.isShowing());
        assertEquals("Free", text(list, R.id.textview_theme_price));
    }

    /**
     * My themes lists the downloaded theme with its icon, not Ocean, which the store also lists;
     * deleting it after the dialog removes its files.
     */
    @Test
    public void settingDeletesDownloadedTheme() throws Exception {
        for (String ext : new String[]{".zip", ".png"}) {
            // The Love files are copied as Ocean so the store lists a second theme that is never
            // downloaded.
            Files.copy(new File(tmp.getRoot(), "themes/Love" + ext).toPath(), new File(tmp.getRoot(), "themes/Ocean" + ext).toPath());
        }
        ThemeMaterialLib store = Robolectric.buildActivity(ThemeMaterialLib.class).setup().get();
        RecyclerView thumbs = store.findViewById(R.id.recyclerview_thumbs);
        await(() -> "Love".equals(text(thumbs, R.id.textview_theme_name)));
        thumbs.getChildAt(0).performClick();
        await(() -> "Apply".equals(text(thumbs, R.id.textview_theme_price)));

        // The started activity is only recorded in the shadow, so the test checks its class and
        // then builds ThemeSettingActivity itself.
        store.findViewById(R.id.imageview_theme_setting).performClick();
        assertEquals(ThemeSettingActivity.class.getName(),
                shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        ThemeSettingActivity setting = Robolectric.buildActivity(ThemeSettingActivity.class).setup().get();
        RecyclerView list = setting.findViewById(R.id.recyclerview_themes);
        await(() -> "Love".equals(text(list, R.id.textview_theme_title)));
        await(() -> showsBitmap(list, R.id.imageview_theme_thumb));
        // One row: the undownloaded Ocean theme is left out.
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.imageview_theme_delete).performClick();
        // Deletion waits for the OK button of the confirmation dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.button_dialog_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        File dir = new File(new ThemeFileCache(app).getThemeDir() + "Love");
        // The files are gone only after a wait, while the adapter count dropped right after the
        // main looper idled.
        await(() -> !dir.exists());
        assertFalse(new ThemeFileCache(app).isThemeDownloaded(ThemeManager.getInstance().getThemes().get(0)));
    }
}
