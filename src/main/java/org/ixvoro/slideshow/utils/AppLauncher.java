/*
 * Static helpers that use the application context from SlideShowApplication to check whether a
 * package is installed, open its store page, or start a named activity. Every intent started here
 * gets FLAG_ACTIVITY_NEW_TASK, because it is started from an application context and not from an
 * activity.
 */
package org.ixvoro.slideshow.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.useless.IUtil;

public class AppLauncher implements IUtil {

    public static boolean isPackageInstalled(String packagename) {
        Context context = SlideShowApplication.getAppContext();
        // Null or empty names are answered with false before the PackageManager is asked, so the
        // lookup never sees them.
        if (packagename == null || "".equals(packagename))
            return false;
        try {
            // Only whether the lookup succeeds matters; GET_UNINSTALLED_PACKAGES also matches
            // packages removed with their data kept, and NameNotFoundException means the name is
            // unknown.
            context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openInMarket(String packagename) {
        Context ctx = SlideShowApplication.getAppContext();
        try {
            // The market scheme is tried first; if no activity handles it, the catch below opens
            // the same id as a Play Store web URL instead.
            String marketAd = "market://details?id=" + packagename;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(marketAd));
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packagename)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // Any other failure, including one from the web fallback's own start, is only printed
            // and never reaches the caller.
            e.printStackTrace();
        }
    }

    public static void launchComponent(String pkgname, String activity) {
        Context ctx = SlideShowApplication.getAppContext();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName(pkgname, activity);
        intent.setComponent(cn);
        intent.setAction("android.intent.action.VIEW");
        // Unlike openInMarket, a missing package or activity here throws ActivityNotFoundException
        // to the caller.
        ctx.startActivity(intent);
    }
}
