/*
 * Pins the order in which IntentUtils.getUriFromIntent searches an Intent for a Uri. It looks at
 * the data field first, then clip data, then the EXTRA_STREAM or MediaStore.EXTRA_OUTPUT extras.
 * It gives null when none of them holds a Uri.
 */
package org.ixvoro.sys.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    private static final Uri A = Uri.parse("content://media/external/images/media/1");
    private static final Uri B = Uri.parse("content://media/external/images/media/2");

    @Test
    public void dataThenClipDataThenUriExtras() {
        Intent both = new Intent().setData(A);
        both.setClipData(ClipData.newRawUri("", B));
        // When both data and clip data are set, the data field wins.
        assertEquals(A, IntentUtils.getUriFromIntent(both));

        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", B));
        // With no data field, the Uri in the clip item is used.
        assertEquals(B, IntentUtils.getUriFromIntent(clip));

        assertEquals(A, IntentUtils.getUriFromIntent(new Intent().putExtra(Intent.EXTRA_STREAM, A)));
        assertEquals(B, IntentUtils.getUriFromIntent(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, B)));
    }

    @Test
    public void nullWhenNoUriIsCarried() {
        assertNull(IntentUtils.getUriFromIntent(new Intent()));
        // A string extra under an unrelated key is not taken as a Uri.
        assertNull(IntentUtils.getUriFromIntent(new Intent().putExtra("data", "not a uri")));
    }
}
