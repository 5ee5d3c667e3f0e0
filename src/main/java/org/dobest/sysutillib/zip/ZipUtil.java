package org.dobest.sysutillib.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives into a folder, keeping the folder layout stored in the archive. Existing
 * files of the same name are overwritten.
 */
public class ZipUtil {

    /**
     * Extracts the archive file zipPath into outDir (created if absent). Returns false when the
     * archive cannot be read; entries extracted before the failure stay on disk.
     */
    public static boolean unzip(String zipPath, String outDir) {
        try (InputStream in = new FileInputStream(zipPath)) {
            unzip(in, outDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts the archive read from in into outDir (created if absent) and closes in. An entry
     * whose name would land outside outDir (e.g. "../x") fails with an IOException.
     */
    public static void unzip(InputStream in, String outDir) throws IOException {
        File root = new File(outDir).getCanonicalFile();
        root.mkdirs();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
