package org.ixvoro.sys.intent;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * Reads the picked or captured content Uri from an activity result.
 */
public class IntentUtils {

    /**
     * The data Uri, else the first ClipData item, else a Uri extra under Intent.EXTRA_STREAM or
     * MediaStore.EXTRA_OUTPUT. Null when none is there.
     */
    public static Uri getUriFromIntent(Intent intent) {
        if (intent.getData() != null) {
            return intent.getData();
        }
        ClipData clip = intent.getClipData();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getUri() != null) {
            return clip.getItemAt(0).getUri();
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        for (String key : new String[]{Intent.EXTRA_STREAM, MediaStore.EXTRA_OUTPUT}) {
            Parcelable value = extras.getParcelable(key);
            if (value instanceof Uri) {
                return (Uri) value;
            }
        }
        return null;
    }
}
