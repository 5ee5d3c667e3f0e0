/*
 * Loads the built-in theme at catalog index 4 from the app assets under Robolectric, with native
 * graphics so that colour parsing and icon decoding run for real, and checks how its config is
 * sorted into head and tail effects, transitions and scale-and-position motions.
 */
package org.ixvoro.slideshow.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import common.app.storage.AppStorage;

import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.videoeditor.theme.json.VIThemeVIResScalePos;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeLoaderTest {

    /**
     * The built-in "Love" package (catalog index 4): config.json and its transition resource,
     * read from the assets and sorted into the theme's head, tail, transitions and motions.
     */
    @Test
    public void loadsBuiltInPackage() {
        Application app = RuntimeEnvironment.getApplication();
        AppStorage.init(app);
        // loadTheme's result is cast to the common ThemeLoader type, whose public fields hold the
        // parsed values.
        org.ixvoro.common.theme.ThemeLoader theme =
                (org.ixvoro.common.theme.ThemeLoader) new ThemeLoader(app).loadTheme(4);
        assertNotNull(theme);
        assertEquals("Love", theme.themeName);
        assertEquals("VITheme/Love", theme.themePath);
        assertEquals(0, theme.sourceType);
        // The background colour must be the int parsed from the config's colour string.
        assertEquals(Color.parseColor(theme.themeJson.backgroundColor), theme.backgroundColor);
        assertTrue(theme.hasHeadEffect);
        assertTrue(theme.hasTailEffect);
        assertEquals(1000, theme.introMs);
        assertEquals(1000, theme.endMs);
        assertEquals(4, theme.themeJson.effectList.size());

        // Of the four effects in the config, only one becomes a transition.
        assertEquals(1, theme.transList.size());
        TransRes trans = theme.transList.get(0);
        assertEquals(800, trans.getDuration());
        assertEquals(TransRes.ResType.THEME_TRANS, trans.getResType());
        // its icon, the theme's, from the assets
        assertNotNull(trans.getIconBitmap(app));
        assertEquals(2, trans.effectId);
        assertTrue(trans.hasBaseAnim);
        assertEquals(1.0f, trans.baseScaleX, 0f);
        assertEquals(1.2f, trans.baseScaleY, 1e-6f);
        // (1 - 1.2) / 2 added to (0.1, 0)
        assertEquals(0.0f, trans.baseOffset2.x, 1e-6f);
        assertEquals(-0.1f, trans.baseOffset2.y, 1e-6f);
        // The transition's resources are read from the trans folder inside the theme's asset path.
        assertEquals("VITheme/Love/trans",
                theme.themeJson.effectList.get(1).effectRes.parentPath);

        assertEquals(1, theme.scalePosList.size());
        VIThemeVIResScalePos pos = theme.scalePosList.get(0);
        // One motion lasting 3000 ms, whose second scale keyframe is 1.2.
        assertEquals(3000, pos.duration);
        assertEquals(1.2f, pos.animation.scaleX[1], 1e-6f);
    }
}
