package org.ixvoro.sys.io.save;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where BitmapSaver puts a picture.
 */
public enum SaveDir {
    /** A folder named after the app in the shared Pictures directory. */
    PICTURESAPPDIR,
    /** The shared camera (DCIM) directory. */
    DCIM;

    public File getDir(Context context) {
        if (this == DCIM) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
    }
}
