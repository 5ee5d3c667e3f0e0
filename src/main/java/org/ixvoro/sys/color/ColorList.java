package org.ixvoro.sys.color;

/**
 * The background colour palette the colour gallery shows, in gallery order: neutrals from white
 * to black, then hue families from light to dark. A gallery position is an index here.
 */
public class ColorList {

    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFFEEEEEE, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF757575, 0xFF424242, 0xFF212121, 0xFF000000,
            0xFFFFCDD2, 0xFFEF9A9A, 0xFFF44336, 0xFFD32F2F, 0xFFB71C1C,
            0xFFF8BBD0, 0xFFF06292, 0xFFE91E63, 0xFFAD1457,
            0xFFE1BEE7, 0xFFBA68C8, 0xFF9C27B0, 0xFF6A1B9A, 0xFF673AB7, 0xFF4527A0,
            0xFFBBDEFB, 0xFF64B5F6, 0xFF2196F3, 0xFF1565C0, 0xFF3F51B5, 0xFF283593,
            0xFFB2EBF2, 0xFF00BCD4, 0xFF00838F, 0xFF009688, 0xFF00695C,
            0xFFC8E6C9, 0xFF81C784, 0xFF4CAF50, 0xFF2E7D32, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFF9C4, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFEF6C00, 0xFFFF5722, 0xFFD84315,
            0xFFD7CCC8, 0xFFA1887F, 0xFF795548, 0xFF4E342E,
    };

    /**
     * Position of the colour (exact ARGB match) in the palette, or -1 when it is not in it.
     */
    public static int indexOf(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                return i;
            }
        }
        return -1;
    }

    public static int size() {
        return COLORS.length;
    }

    public static int get(int index) {
        return COLORS[index];
    }
}
