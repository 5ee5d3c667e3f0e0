package org.ixvoro.sys.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorListTest {

    @Test
    public void everyPaletteColourMapsBackToItsGalleryPosition() {
        for (int i = 0; i < ColorList.getCount(); i++) {
            assertEquals(i, ColorList.indexOf(ColorList.getColor(i)));
        }
        // the same RGB with another alpha is not in the palette
        assertEquals(-1, ColorList.indexOf(0x80FFFFFF));
        assertEquals(-1, ColorList.indexOf(0xFF123456));
    }
}
