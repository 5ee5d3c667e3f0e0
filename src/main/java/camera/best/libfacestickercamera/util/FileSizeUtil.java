package camera.best.libfacestickercamera.util;

import java.io.File;

/**
 * Sizes of files and folders in a chosen unit.
 */
public class FileSizeUtil {

    /** Unit 1 = bytes, 2 = KB, 3 = MB, 4 = GB. */
    public static double getFileSize(String path, int unit) {
        long size = sizeOf(new File(path));
        switch (unit) {
            case 2:
                return size / 1024.0;
            case 3:
                return size / (1024.0 * 1024.0);
            case 4:
                return size / (1024.0 * 1024.0 * 1024.0);
            default:
                return size;
        }
    }

    private static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
