package camera.best.libfacestickercamera.Border;

/**
 * The collage layout of a shot: which of the twelve layouts (1 to 12) the cells are drawn in and
 * how many photos it takes. Square and rectangle variants of a layout share its number.
 */
public class BorderManager {

    public enum BorderLayoutType {
        ONE_SINGLE_SQUARE, TWO_HORIZONTAL_SQUARE, TWO_VERTICAL_SQUARE, THREE_HORIZONTAL_SQUARE, THREE_VERTICAL_SQUARE,
        THREE_LEFT_SQUARE, THREE_TOP_SQUARE, FOUR_SQUARE, SIX_VERTICAL_SQUARE, FOUR_RIGHTTOP_SMALL_SQUARE,
        THREE_LEFTTBOTTOM_SMALL_SQUARE, TWO_BOTTOM_SMALL_SQUARE,
        ONE_SINGLE_RECTANGLE, TWO_HORIZONTAL_RECTANGLE, TWO_VERTICAL_RECTANGLE, THREE_HORIZONTAL_RECTANGLE,
        THREE_VERTICAL_RECTANGLE, THREE_LEFT_RECTANGLE, THREE_TOP_RECTANGLE, FOUR_RECTANGLE, SIX_VERTICAL_RECTANGLE,
        FOUR_RIGHTTOP_SMALL_RECTANGLE, THREE_LEFTTBOTTOM_SMALL_RECTANGLE, TWO_BOTTOM_SMALL_RECTANGLE
    }

    /** Layout number and photo count for each type, in the enum's order (square then rectangle). */
    private static final int[][] LAYOUTS = {
            {1, 1}, {2, 2}, {3, 2}, {4, 3}, {5, 3}, {6, 3}, {7, 3}, {8, 4}, {9, 6}, {10, 4}, {11, 3}, {12, 2},
    };

    private int styleIndex = 1;
    private int count = 1;

    /** Width and height of the area the collage fills; the cells follow from the type alone. */
    public void setLayout(int width, int height, BorderLayoutType type) {
        int[] layout = LAYOUTS[type.ordinal() % LAYOUTS.length];
        styleIndex = layout[0];
        count = layout[1];
    }

    /** The layout number, 1 to 12. */
    public int getStyleIndex() {
        return styleIndex;
    }

    /** How many photos the layout takes. */
    public int getCount() {
        return count;
    }
}
