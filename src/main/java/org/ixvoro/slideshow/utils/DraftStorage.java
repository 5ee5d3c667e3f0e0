/*
 * Saves Parcelable drafts as Base64 text files in a "draft" folder under the app storage root and
 * package name, and keeps a JSON list of saved ids in a preference. saveDraft marshals the object
 * into Parcel bytes, encodes and writes them, and then adds the id to the list. readDraft reverses
 * this into a Parcel rewound to the start, which the caller reads with the matching type.
 * saveDraftList overwrites the id list. loadBitmap separately loads a scaled image or video frame
 * and rotates it by its EXIF orientation. Errors are printed and swallowed, so failures show up as
 * null results or no effect.
 */
package org.ixvoro.slideshow.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import common.app.storage.AppStorage;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.bitmap.BitmapLoader2;

public class DraftStorage {

    /**
     * Returns true only when the folder already exists as a directory or mkdirs creates it; false
     * if the path is a plain file or any exception occurs.
     */
    private static boolean ensureDraftDir(Context context) {
        boolean isEnsure;
        try {
            File dir = new File(AppStorage.getRootDir().getAbsolutePath() + File.separator + context.getPackageName() + File.separator + "draft");
            if (!dir.exists()) {
                isEnsure = dir.mkdirs();
            } else {
                isEnsure = dir.isDirectory();
            }
        } catch (Exception e) {
            isEnsure = false;
        }
        return isEnsure;
    }

    public static Parcel readDraft(Context context, String id) {
        Parcel parcel = null;
        // Must build the same path as saveDraft, or saved drafts are not found.
        File file = new File(AppStorage.getRootDir().getAbsolutePath() + File.separator + context.getPackageName() + File.separator + "draft" + File.separator + id);
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks that Base64.DEFAULT inserts, and the joined text
                // still decodes to the same bytes.
                builder.append(line);
            }
            String msg = builder.toString();
            if (!TextUtils.isEmpty(msg)) {
                // Returns null for a missing file (an IOException), an empty file or text that is
                // not valid Base64 (IllegalArgumentException).
                parcel = fromBytes(Base64.decode(msg, Base64.DEFAULT));
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return parcel;
    }

    /**
     * Returns null for a null or empty path; otherwise it returns the scaled result, rotated when
     * the EXIF step succeeds.
     */
    public static Bitmap loadBitmap(String path, int maxSize, boolean isVideo) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(path)) {
            if (isVideo) {
                MediaMetadataRetriever media = null;
                try {
                    media = new MediaMetadataRetriever();
                    media.setDataSource(path);
                    bitmap = media.getFrameAtTime();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (media != null) {
                            media.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Scaling is applied only when a frame was obtained and has not been recycled.
                if (bitmap != null && !bitmap.isRecycled()) {
                    Bitmap corpBitmap = BitmapLoader2.scaleBitmap(bitmap, maxSize);
                    bitmap = corpBitmap;
                }
            } else {
                Bitmap corpBitmap = BitmapLoader2.decodeBitmap(path, maxSize);
                bitmap = corpBitmap;
            }
            try {
                ExifInterface exif = new ExifInterface(path);

                int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                Matrix mtx = new Matrix();
                // Example: ORIENTATION_ROTATE_90 on a 400x300 bitmap produces a 300x400 result;
                // NORMAL or an unknown value leaves the identity matrix.
                switch (orient) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mtx.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mtx.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        mtx.postRotate(270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
                // If no bitmap was produced, getWidth throws and is caught, so null is returned;
                // if EXIF reading fails, the unrotated bitmap is kept.
                Bitmap matrixBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
                bitmap = matrixBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private static byte[] toBytes(Parcelable editImpl) {
        Parcel parcel = Parcel.obtain();
        parcel.setDataPosition(0);
        // Written with flags 0; the bytes are copied by marshall before the Parcel goes back to
        // the pool with recycle.
        editImpl.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static void saveDraft(Context context, Parcelable parcelable, String id) {
        // A null object, a null context or an empty id writes nothing.
        if (parcelable == null || context == null || TextUtils.isEmpty(id)) {
            return;
        }
        if (!ensureDraftDir(context)) {
            return;
        }
        File file = new File(AppStorage.getRootDir().getAbsolutePath() + File.separator + context.getPackageName() + File.separator + "draft" + File.separator + id);
        BufferedWriter writer = null;
        try {
            // Encoding happens before the file is opened, so a failing writeToParcel does not
            // truncate an existing draft.
            String editImplBytes = Base64.encodeToString(toBytes(parcelable), Base64.DEFAULT);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.write(editImplBytes);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write returns before the id list is touched; the finally block still closes
            // the writer.
            return;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String resultJson = PreferenceHelper.getPreference(context, "draft_file", "draft_file");
            List<String> draftList = new ArrayList<>();
            if (!TextUtils.isEmpty(resultJson)) {
                Gson gson = new Gson();
                draftList = gson.fromJson(resultJson, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
            // Saving the same id again overwrites its file but keeps a single entry in the list.
            if (!draftList.contains(id)) {
                draftList.add(id);
            }
            Gson gson = new Gson();
            String draftJson = gson.toJson(draftList, new TypeToken<ArrayList<String>>() {
            }.getType());
            PreferenceHelper.setPreference(context, "draft_file", "draft_file", draftJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole stored id list with the given one; no draft files are created or deleted.
     */
    public static void saveDraftList(ArrayList<String> draftList, Context context) {
        if (draftList == null || context == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            String draftJson = gson.toJson(draftList, new TypeToken<ArrayList<String>>() {
            }.getType());
            PreferenceHelper.setPreference(context, "draft_file", "draft_file", draftJson);
        } catch (Exception ignore) {}
    }

    private static Parcel fromBytes(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end, so it is reset to 0 before the caller
        // reads.
        parcel.setDataPosition(0);
        return parcel;
    }
}
