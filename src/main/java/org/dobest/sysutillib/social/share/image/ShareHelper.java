package org.dobest.sysutillib.social.share.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import common.app.storage.AppStorage;

/**
 * Shares a picture with one app (Instagram, Facebook, Messenger ...). The bitmap is written as
 * JPEG to "<AppStorage root>/.tmpb/share_<ms>.jpg" and handed over through the app's
 * FileProvider ("<package>.fileprovider").
 */
public class ShareHelper {

    public static final String INSTAGRAM = "com.instagram.android";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String MESSENGER = "com.facebook.orca";

    /**
     * Starts the target app's share screen with the picture and text. Throws
     * ActivityNotFoundException when the app is not installed; a picture that cannot be written
     * is logged and nothing is started.
     */
    public static void share(Activity activity, String packageName, String text, Bitmap bitmap) {
        File dir = new File(AppStorage.getRootDir(), ".tmpb");
        dir.mkdirs();
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
