package common.app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Root of the app's files on external storage. From Android 10 (Q) on, scoped storage only lets
 * the app write its own external files directory, so that is the root there; before Q the root
 * is the shared storage root (/sdcard). Callers build their folders below it, e.g.
 * "<root>/.tmpb/capture.jpg".
 */
public class AppStorage {

    private static Context appContext;

    /** Called once from Application.onCreate, before any other member. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static File getRootDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return appContext.getExternalFilesDir(null);
        }
        return Environment.getExternalStorageDirectory();
    }

    /** Free space on the root's volume in kilobytes (1024 bytes). */
    public static long getAvailableSpace() {
        StatFs stat = new StatFs(getRootDir().getPath());
        return stat.getAvailableBytes() / 1024L;
    }
}
