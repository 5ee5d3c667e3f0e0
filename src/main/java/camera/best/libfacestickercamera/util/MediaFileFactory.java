package camera.best.libfacestickercamera.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * New output files for the camera, named by the time: photos in DCIM/Camera/<app name>, videos in
 * Movies/<app name>.
 */
public class MediaFileFactory {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /** A new file for the type, its folder made; null for another type or when the folder can't be made. */
    public static File getOutputMediaFile(Context context, int type) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir;
        String name;
        if (type == MEDIA_TYPE_IMAGE) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + appName);
            name = "IMG_" + stamp + ".jpg";
        } else if (type == MEDIA_TYPE_VIDEO) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), appName);
            name = "VID_" + stamp + ".mp4";
        } else {
            return null;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }
}
