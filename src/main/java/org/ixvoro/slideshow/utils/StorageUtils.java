/*
 * Builds the app's hidden storage directories under the root from AppStorage and creates them on
 * demand: a fixed dot folder, and below it one folder per package name with an optional subfolder.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;

import java.io.File;

import common.app.storage.AppStorage;
import org.ixvoro.useless.ISlideShowUtil;

public class StorageUtils implements ISlideShowUtil {

    public static String getAppDir() {
        String path = AppStorage.getRootDir().getAbsolutePath() + File.separator + ".norratec";
        File dirs = new File(path);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        return path;
    }

    public static String getPackageDir(Context ctx, String catlog) {
        // For root R, package p and catlog thumbs, the result is R/.norratec/p/thumbs; a null
        // catlog stops at R/.norratec/p.
        String path = getAppDir() + File.separator + ctx.getPackageName();
        if (catlog != null) {
            path += File.separator + catlog;
        }
        File dirs = new File(path);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        return path;
    }
}
