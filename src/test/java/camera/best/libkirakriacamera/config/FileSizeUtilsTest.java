/*
 * Writes zero-filled files into a temporary folder and checks FileSizeUtils.getFileSize against
 * them in each unit code, and for a folder that holds a subfolder. A missing path is passed as
 * well, to show it reports 0 and leaves nothing on disk.
 */
package camera.best.libkirakriacamera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileSizeUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, so nested paths like dir/sub/b.bin can be written
     * directly.
     */
    private File write(File f, int bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void convertsBytesToTheRequestedUnitAndSumsDirectories() throws IOException {
        String path = write(new File(tmp.getRoot(), "dir/a.bin"), 1536).getPath();
        // Unit codes as these checks show: 1 is bytes, 2 is KB (1536/1024 = 1.5), 3 is MB and 4 is
        // GB, all by powers of 1024. 5 is no unit and gives 0.
        assertEquals(1536.0, FileSizeUtils.getFileSize(path, 1), 0);
        assertEquals(1.5, FileSizeUtils.getFileSize(path, 2), 0);
        assertEquals(1536 / 1048576.0, FileSizeUtils.getFileSize(path, 3), 0);
        assertEquals(1536 / 1073741824.0, FileSizeUtils.getFileSize(path, 4), 0);
        assertEquals(0.0, FileSizeUtils.getFileSize(path, 5), 0);

        write(new File(tmp.getRoot(), "dir/sub/b.bin"), 512);
        // The folder counts a.bin and sub/b.bin: 1536 + 512 = 2048 bytes, which is 2.0 KB, so
        // subfolders are included.
        assertEquals(2.0, FileSizeUtils.getFileSize(new File(tmp.getRoot(), "dir").getPath(), 2), 0);
    }

    @Test
    public void missingFileIsNotCreatedAndReportsZero() {
        File missing = new File(tmp.getRoot(), "missing.bin");
        assertFalse(missing.exists());
        assertEquals(0.0, FileSizeUtils.getFileSize(missing.getPath(), 1), 0);
        assertFalse(missing.exists());
    }
}
