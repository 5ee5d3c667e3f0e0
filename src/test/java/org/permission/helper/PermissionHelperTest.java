/*
 * Tests PermissionHelper on a plain Robolectric activity: setUp gives it a callback that collects
 * request ids into granted, plus the camera and storage permissions under id 6. The first test
 * checks which permissions a request actually asks for, and that hasPermissions follows that
 * adapted list. The second feeds results to onRequestPermissionsResult and checks that the
 * callback fires only for id 6 with every permission granted.
 */
package org.permission.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String[] CAPTURE = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    private Activity activity;
    private PermissionHelper helper;
    /**
     * Collects each id the helper passes to its callback, in order.
     */
    private final List<Integer> granted = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new PermissionHelper(activity);
        helper.setCallback(granted::add);
        // The 6 here is the id that later comes back as the request code and as the callback
        // argument.
        helper.setPermissions(CAPTURE, 6);
    }

    @Test
    public void requestsOnlyMissingPermissionsAdaptedToSdk35WithTheIdAsRequestCode() {
        // Only CAMERA is held, so the helper reports missing permissions.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(helper.hasPermissions());

        helper.requestPermissions();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        // CAMERA is held; WRITE is dropped from Q on; READ becomes the three media permissions
        assertArrayEquals(new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO}, request.requestedPermissions);

        // The helper now reports all permissions held, even though READ_EXTERNAL_STORAGE and
        // WRITE_EXTERNAL_STORAGE were never granted, so hasPermissions checks the adapted list
        // rather than CAPTURE itself.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        assertTrue(helper.hasPermissions());
    }

    @Test
    public void callbackGetsTheIdOnlyWhenEveryAskedPermissionIsGranted() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};

        // None of these three results may reach the callback: one permission denied, empty arrays
        // (a cancelled request), and a request code other than 6.
        helper.onRequestPermissionsResult(6, asked, new int[]{G, D});   // one refused
        helper.onRequestPermissionsResult(6, new String[0], new int[0]); // request cancelled
        helper.onRequestPermissionsResult(3, asked, new int[]{G, G});   // another request
        assertTrue(granted.isEmpty());

        // Only a result for code 6 with every entry granted fires the callback, once, with 6.
        helper.onRequestPermissionsResult(6, asked, new int[]{G, G});
        assertEquals(1, granted.size());
        assertEquals(6, (int) granted.get(0));
    }
}
