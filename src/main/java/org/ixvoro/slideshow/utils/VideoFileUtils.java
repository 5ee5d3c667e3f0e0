/*
 * Finds the app's movie folder and builds list entries for saved videos. getVideoInfo reads the
 * duration from a MediaMetadataRetriever and takes a thumbnail from IconCache. If none is cached,
 * it passes the same open retriever to saveVideoThumbnail to grab, scale, rotate and cache a
 * frame. That frame must be taken before the finally block releases the retriever.
 * getFileExtension works apart from the other methods.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import org.ixvoro.slideshow.activity.MineAndDraftActivity;
import org.ixvoro.slideshow.activity.SlideShowStore;
import org.ixvoro.sys.bitmap.BitmapLoader2;
import org.ixvoro.sys.util.ScreenUtils;
import org.dobest.sysutillib.cache.IconCache;

public class VideoFileUtils {

    public static String getVideoDirectory() {
        String videoDir = "";
        // When external storage is not mounted, this returns an empty string and creates nothing;
        // otherwise the folder under the public Movies directory is created if it is absent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            videoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + SlideShowStore.rootDir;
            File localPath = new File(videoDir);
            if (!localPath.exists()) {
                localPath.mkdirs();
            }
        }
        return videoDir;
    }

    public static MineAndDraftActivity.WorkItem getVideoInfo(File file, Context context) {

        // Stays null if anything in the try fails, including a null duration string, on which
        // parseLong throws, so callers get null rather than a partial item.
        MineAndDraftActivity.WorkItem info = null;

        MediaMetadataRetriever media = null;
        try {

            media = new MediaMetadataRetriever();
            media.setDataSource(file.getAbsolutePath());

            String dutation = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String name = file.getName();

            String path = file.getAbsolutePath();
            long modifiey = file.lastModified();
            String iconPath = "";

            if (!TextUtils.isEmpty(name)) {
                // Thumbnails are keyed by file name plus _icon, so two videos with the same name
                // in different folders share one cached icon.
                if (IconCache.exists(context, name + "_icon")) {
                    iconPath = IconCache.getDir(context) + File.separator + name + "_icon";
                } else {
                    iconPath = saveVideoThumbnail(context, media, name, path);
                }
            }

            info = new MineAndDraftActivity.WorkItem();
            info.setTime(modifiey);
            info.setThumbnail(iconPath);
            info.setName(name);
            info.setPath(path);
            info.setDuration(Long.parseLong(dutation));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (media != null) {
                try {
                    media.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    /**
     * Returns the lower-cased text after the last dot, or null for a missing file, a directory, a
     * name ending in a dot or a name without a dot; for example clip.MP4 gives mp4 and
     * archive.tar.gz gives gz.
     */
    public static String getFileExtension(final File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        final String name = file.getName();
        if ("".equals(name)) {
            return null;
        }
        if (name.endsWith(".")) {
            return null;
        }
        final int p = name.lastIndexOf(".");
        return p != -1 && p + 1 < name.length() ? name.substring(p + 1).toLowerCase(Locale.US) : null;
    }

    private static String saveVideoThumbnail(Context context, MediaMetadataRetriever retriever, String fileName, String videoPath) {

        String thumbnailPath = null;
        try {
            // The retriever chooses the frame; if it returns null, scaling, rotation and saving
            // are all skipped and the returned path stays null.
            Bitmap bitmap = retriever.getFrameAtTime();
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap = BitmapLoader2.scaleBitmap(bitmap, ScreenUtils.dip2px(context, 70.0f));
            }

            // Orientation is read from the EXIF tag at the video path; any value other than 90,
            // 180 or 270, including the normal default, leaves the matrix as identity, so the copy
            // below is not rotated.
            ExifInterface exifInterface = new ExifInterface(videoPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
            if (null != bitmap && !bitmap.isRecycled()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            if (null != bitmap && !bitmap.isRecycled()) {
                thumbnailPath = IconCache.save(context, fileName + "_icon", bitmap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbnailPath;
    }
}
