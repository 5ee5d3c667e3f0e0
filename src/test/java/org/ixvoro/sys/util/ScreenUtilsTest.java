/*
 * Checks ScreenUtils' dp/px conversions and screen width on a 360 dp wide xxhdpi screen, where
 * density is 3. Conversions round to the nearest whole number, as the values 1.5 → 2 and 16.7 → 17
 * show.
 */
package org.ixvoro.sys.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenUtilsTest {

    @Test
    public void convertsBetweenDpAndPxRoundingToNearest() {
        Context context = RuntimeEnvironment.getApplication();
        // xxhdpi: density 3.0
        assertEquals(30, ScreenUtils.dip2px(context, 10));
        assertEquals(2, ScreenUtils.dip2px(context, 0.5f));   // 1.5 rounds up
        assertEquals(33, ScreenUtils.px2dip(context, 100));   // 33.3
        assertEquals(17, ScreenUtils.px2dip(context, 50f));   // 16.7
    }

    @Test
    public void screenWidthInPxAndDp() {
        Context context = RuntimeEnvironment.getApplication();
        // 360 dp × 3 = 1080 px.
        assertEquals(1080, ScreenUtils.getScreenWidth(context));
        assertEquals(360, ScreenUtils.getScreenWidthDp(context));
    }
}
