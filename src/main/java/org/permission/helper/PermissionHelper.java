package org.permission.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a set of runtime permissions on behalf of an activity and reports the grant through
 * {@link Callback}. The set is tied to an id: it is the request code, and it is what the callback
 * gets back, so the activity knows which action to resume.
 * <p>
 * Storage permissions are adapted to the device: WRITE_EXTERNAL_STORAGE is dropped from Android
 * 10 (Q) on, where the app only writes its own folders, and READ_EXTERNAL_STORAGE becomes
 * READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and READ_MEDIA_AUDIO from Android 13 on, where it is never
 * granted any more.
 */
public class PermissionHelper {

    public interface Callback {
        /** All permissions of the set with this id are held after a request. */
        void onPermissionGranted(int id);
    }

    private final Activity activity;
    private Callback callback;
    private String[] permissions = new String[0];
    private int id;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Sets the permissions the next check and request are about, and the id they report. */
    public void setPermissions(String[] permissions, int id) {
        this.permissions = forThisDevice(permissions);
        this.id = id;
    }

    public boolean hasPermissions() {
        return missingPermissions().length == 0;
    }

    /** Asks the user for the permissions of the set not held yet; the id is the request code. */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(activity, missingPermissions(), id);
    }

    /**
     * To be called from the activity's onRequestPermissionsResult. Calls back onPermissionGranted
     * when the result is for the current id and every asked permission was granted; a refusal or
     * a cancelled request (no results) calls nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != id || grantResults.length == 0 || callback == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onPermissionGranted(id);
    }

    private String[] missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    static String[] forThisDevice(String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                continue;
            }
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.add(Manifest.permission.READ_MEDIA_IMAGES);
                result.add(Manifest.permission.READ_MEDIA_VIDEO);
                result.add(Manifest.permission.READ_MEDIA_AUDIO);
                continue;
            }
            result.add(permission);
        }
        return result.toArray(new String[0]);
    }
}
