/*
 * Screen helpers. One decides whether a navigation bar is shown, from a framework resource and a
 * system property. One measures the bar's height from the gap between the real and usable display
 * height. One puts an activity into immersive full-screen mode and reapplies it whenever the
 * system bars change visibility.
 */
package org.ixvoro.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ScreenUtils {

    public static boolean isNavigationBarShown(Context context) {
        boolean show;
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar",
                "bool", "android");
        // getIdentifier returns 0 when the framework has no such resource, so the default here is
        // no navigation bar.
        if (resourceId > 0) {
            show = res.getBoolean(resourceId);
        } else {
            show = false;
        }

        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // The hidden SystemProperties.get is reached by reflection; since it is static, the
            // receiver passed to invoke is ignored. "1" forces false, "0" forces true, and any
            // other value or a failure keeps the resource answer.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride))
                show = false;
            else if ("0".equals(navBarOverride))
                show = true;
        } catch (Exception e) {
        }
        return show;
    }

    public static int getNavigationBarHeight(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        int height = 0;
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            // The real height includes the bar while getHeight excludes it, so for example 2340
            // minus 2210 gives 130; if reflection fails, the result stays 0.
            height = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    public static void setImmersiveMode(final Activity activity) {
        int sdk = Build.VERSION.SDK_INT;
        int flags = 0;
        // API 12 to 18 get a single raw visibility value; API 19 and later get layout-stable
        // full-screen flags with a hidden navigation bar, plus a translucent navigation window
        // flag.
        if (sdk > 11 && sdk < 19) {
            activity.getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (sdk >= 19) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // The listener is registered on every API level and sets the flags again after any change;
        // from API 19 it adds full screen and sticky immersive, and below that it uses low
        // profile.
        activity.getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        int flags = 0;
                        int sdk = Build.VERSION.SDK_INT;
                        if (sdk >= 19) {
                            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        } else {
                            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                        }
                        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                    }
                });
    }

}
