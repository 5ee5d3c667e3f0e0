/*
 * Checks AppStorage's choice of root folder at each SDK level and its free-space figure under
 * Robolectric. setUp records the real SDK_INT and initialises AppStorage with the application.
 * tearDown writes SDK_INT back and clears ShadowStatFs, since both are static and would otherwise
 * carry into later tests.
 */
package common.app.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

    private Application app;
    private int sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sdk = Build.VERSION.SDK_INT;
        AppStorage.init(app);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ShadowStatFs.reset();
    }

    @Test
    public void rootIsTheAppExternalFilesDirFromQAndTheStorageRootBefore() {
        // SDK 35 (>= Q): scoped storage, the app's own external files folder
        assertEquals(app.getExternalFilesDir(null), AppStorage.getRootDir());

        // Lowering SDK_INT to P makes AppStorage return the shared external storage root instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertEquals(Environment.getExternalStorageDirectory(), AppStorage.getRootDir());
    }

    @Test
    public void availableSpaceIsInKilobytes() {
        File root = AppStorage.getRootDir();
        // With 100 total, 50 free and 25 available blocks, only the 25 available can give the
        // expected figure.
        ShadowStatFs.registerStats(root, 100, 50, 25);
        // 25 available blocks of BLOCK_SIZE bytes, divided by 1024
        assertEquals(25L * ShadowStatFs.BLOCK_SIZE / 1024L, AppStorage.getAvailableSpace());
    }
}
