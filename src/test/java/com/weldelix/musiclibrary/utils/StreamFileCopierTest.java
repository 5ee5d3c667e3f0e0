/*
 * Checks StreamFileCopier.copyStreamToFile with a stream, a target file and a third int argument.
 * The stream's bytes must follow the file's existing bytes directly. A read failure must close the
 * stream and reach the caller as a RuntimeException whose cause is the original IOException. The
 * files come from a TemporaryFolder and hold ASCII text.
 */
package com.weldelix.musiclibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StreamFileCopierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File fileWith(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    @Test
    public void streamLandsRightAfterTheOldEnd() throws IOException {
        File f = fileWith("abc");
        // With the 3-byte file "abc" and 4 as the third argument, the expected content is
        // "abcdefg", with no byte between the old end and the new data.
        StreamFileCopier.copyStreamToFile(new ByteArrayInputStream("defg".getBytes(StandardCharsets.US_ASCII)), f, 4);
        String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
        assertEquals("abcdefg", content);
    }

    @Test
    public void readErrorClosesTheStreamAndIsPassedOn() throws IOException {
        final boolean[] closed = {false};
        // Every read throws, and close records that it ran.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        try {
            StreamFileCopier.copyStreamToFile(failing, fileWith("abc"), 4);
            fail("the read error must reach the caller");
        } catch (RuntimeException e) {
            assertEquals("broken", e.getCause().getMessage());
        }
        // The stream must be closed on the failure path too.
        assertTrue(closed[0]);
    }
}
