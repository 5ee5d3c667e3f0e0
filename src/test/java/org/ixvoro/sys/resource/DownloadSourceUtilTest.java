/*
 * Checks how DownloadSourceUtil.getIconBitmap picks a source by icon type. ONLINE and CACHE decode
 * the icon file name as a file path, and ASSERT looks it up as an asset name. RES decodes the icon
 * id. FILTERED, a null type or a null path each yield null. A 6x4 PNG written in setUp gives the
 * file-based cases something real to decode.
 */
package org.ixvoro.sys.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadSourceUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private String iconPath;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The folder rule gives each test a fresh file, so no test sees another's icon.
        File file = tmp.newFile("icon.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        iconPath = file.getPath();
    }

    /**
     * Each call builds a fresh instance with its context, type and file name set, the inputs that
     * getIconBitmap reads for file and asset types.
     */
    private DownloadSourceUtil res(DownloadSourceUtil.DownloadSource type, String path) {
        DownloadSourceUtil res = new DownloadSourceUtil();
        res.setContext(context);
        res.setIconType(type);
        res.setIconFileName(path);
        return res;
    }

    @Test
    public void onlineAndCacheIconsAreReadFromTheFilePath() {
        Bitmap online = res(DownloadSourceUtil.DownloadSource.ONLINE, iconPath).getIconBitmap();
        // Getting 6 by 4 back confirms that the file was decoded at full size.
        assertEquals(6, online.getWidth());
        assertEquals(4, online.getHeight());
        // CACHE takes the same file path route as ONLINE.
        Bitmap cached = res(DownloadSourceUtil.DownloadSource.CACHE, iconPath).getIconBitmap();
        assertEquals(6, cached.getWidth());
    }

    @Test
    public void assetIconIsReadFromAssetsNotFromTheFileSystem() {
        // an absolute file path is no asset name, so nothing is found
        assertNull(res(DownloadSourceUtil.DownloadSource.ASSERT, iconPath).getIconBitmap());
        // An asset name that is not present also gives null rather than an exception.
        assertNull(res(DownloadSourceUtil.DownloadSource.ASSERT, "no/such/icon.png").getIconBitmap());
    }

    @Test
    public void resIconComesFromTheIconIdWithoutAPath() {
        // RES needs no path, because the icon comes from setIconID alone.
        DownloadSourceUtil res = res(DownloadSourceUtil.DownloadSource.RES, null);
        // A framework drawable is used, so the test needs no app resources.
        res.setIconID(android.R.drawable.ic_delete);
        assertNotNull(res.getIconBitmap());
    }

    @Test
    public void noIconForFilteredNoTypeOrNoPath() {
        // FILTERED yields no icon even when a valid file path is set.
        assertNull(res(DownloadSourceUtil.DownloadSource.FILTERED, iconPath).getIconBitmap());
        assertNull(res(null, iconPath).getIconBitmap());
        // Without a path, even a file-based type gives null.
        assertNull(res(DownloadSourceUtil.DownloadSource.CACHE, null).getIconBitmap());
    }
}
