package org.ixvoro.sys.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorListTest {

    @Test
    public void paletteColourGivesItsGalleryPositionOnlyOnExactMatch() {
        assertEquals(0, ColorList.indexOf(0xFFFFFFFF));
        assertEquals(7, ColorList.indexOf(0xFF000000));
        // the same RGB with another alpha is not in the palette
        assertEquals(-1, ColorList.indexOf(0x80FFFFFF));
        assertEquals(-1, ColorList.indexOf(0xFF123456));
    }
}
