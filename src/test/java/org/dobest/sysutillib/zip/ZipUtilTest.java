/*
 * Tests ZipUtil.unzip on archives built in memory. Given a file path, it extracts files and folder
 * entries below a target that it creates on demand. A missing archive yields false instead of
 * throwing. Through the stream overload, an entry whose name climbs out of the target throws
 * IOException before anything lands outside. A TemporaryFolder rule gives each test a fresh root.
 */
package org.dobest.sysutillib.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Entries named in pairs: name, content (null content makes a folder entry). */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Steps by two because the arguments alternate name and content, so an odd count would
            // index past the end of the array.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // A null content writes no bytes, and a name ending in a slash such as empty/
                // makes a directory entry.
                if (entries[i + 1] != null) {
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void extractsFilesAndFoldersUnderTheTarget() throws Exception {
        File archive = tmp.newFile("a.zip");
        try (FileOutputStream out = new FileOutputStream(archive)) {
            out.write(zip("empty/", null, "top.txt", "one", "sub/deep.txt", "two"));
        }
        // Neither out nor out/new exists yet, so the assertions also show unzip creating the
        // missing folders of the target.
        File target = new File(tmp.getRoot(), "out/new");

        assertTrue(ZipUtil.unzip(archive.getPath(), target.getPath()));

        assertArrayEquals("one".getBytes(StandardCharsets.UTF_8), read(new File(target, "top.txt")));
        assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), read(new File(target, "sub/deep.txt")));
        // A folder entry with no content must still become a real directory.
        assertTrue(new File(target, "empty").isDirectory());
    }

    @Test
    public void unreadableArchiveGivesFalse() {
        assertFalse(ZipUtil.unzip(new File(tmp.getRoot(), "missing.zip").getPath(), tmp.getRoot().getPath()));
    }

    @Test
    public void entryEscapingTheTargetIsRefused() throws Exception {
        File target = tmp.newFolder("target");
        try {
            ZipUtil.unzip(new ByteArrayInputStream(zip("../evil.txt", "x")), target.getPath());
            fail("expected IOException");
        } catch (IOException expected) {
            // refused before writing
        }
        // The check looks where ../evil.txt would land, one level above target, which is directly
        // in the temporary root.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
