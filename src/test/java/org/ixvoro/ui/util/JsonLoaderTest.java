/*
 * Checks JsonLoader.loadJson, which reads a file path or an asset name and fills a given class
 * from the JSON text. Line breaks are removed before parsing, even inside string values. Each bad
 * input returns null instead of throwing: an empty path, a null context, a missing file or asset,
 * an empty file, truncated JSON. readAssetText gives "" for a missing asset.
 */
package org.ixvoro.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JsonLoaderTest {

    /**
     * Fields are filled by name, so they must match the JSON keys.
     */
    static class Item {
        String name;
        int count;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes the text to a new temporary file as UTF-8 and returns its path.
     */
    private String file(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    @Test
    public void parsesAFileWithLineBreaksDropped() throws IOException {
        // The newline inside "ab\ncd" is dropped, giving "abcd"; the newlines between tokens are
        // dropped too.
        Item item = JsonLoader.loadJson(ctx, file("{\"name\":\"ab\ncd\",\n\"count\":3}\n"), false, Item.class);
        assertEquals("abcd", item.name);
        assertEquals(3, item.count);
    }

    @Test
    public void returnsNullForBadInputsMissingEmptyOrMalformedText() throws IOException {
        String good = file("{\"count\":1}");
        // An empty path gives null.
        assertNull(JsonLoader.loadJson(ctx, "", false, Item.class));
        // A valid file still gives null when there is no context.
        assertNull(JsonLoader.loadJson(null, good, false, Item.class));
        assertNull(JsonLoader.loadJson(ctx, new File(tmp.getRoot(), "none.json").getPath(), false, Item.class));
        // true reads from the assets; a missing asset gives null too.
        assertNull(JsonLoader.loadJson(ctx, "none.json", true, Item.class));
        assertEquals("", JsonLoader.readAssetText("none.json", ctx));
        // An empty file and the cut-off text {"count": both give null.
        assertNull(JsonLoader.loadJson(ctx, file(""), false, Item.class));
        assertNull(JsonLoader.loadJson(ctx, file("{\"count\":"), false, Item.class));
    }
}
