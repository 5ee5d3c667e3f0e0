/*
 * Maps a collage layout type to a numeric layout id and a span, and keeps both in fields for later
 * reads. The span equals the count in the type's name. getLayoutId exposes the id; span has no
 * getter here.
 */
package camera.best.libkirakriacamera.layout;

public class LayoutSpec {

    /**
     * Twelve arrangements, each in a square and a rectangle variant. Both variants of one
     * arrangement receive the same values in applyLayout.
     */
    public enum LayoutType {
        ONE_SINGLE_SQUARE, TWO_HORIZONTAL_SQUARE, TWO_VERTICAL_SQUARE, THREE_HORIZONTAL_SQUARE, THREE_VERTICAL_SQUARE
        , THREE_LEFT_SQUARE, THREE_TOP_SQUARE, FOUR_SQUARE, SIX_VERTICAL_SQUARE, FOUR_RIGHTTOP_SMALL_SQUARE
        , THREE_LEFTTBOTTOM_SMALL_SQUARE, TWO_BOTTOM_SMALL_SQUARE,
        ONE_SINGLE_RECTANGLE, TWO_HORIZONTAL_RECTANGLE, TWO_VERTICAL_RECTANGLE, THREE_HORIZONTAL_RECTANGLE, THREE_VERTICAL_RECTANGLE
        , THREE_LEFT_RECTANGLE, THREE_TOP_RECTANGLE, FOUR_RECTANGLE, SIX_VERTICAL_RECTANGLE, FOUR_RIGHTTOP_SMALL_RECTANGLE
        , THREE_LEFTTBOTTOM_SMALL_RECTANGLE, TWO_BOTTOM_SMALL_RECTANGLE
    };

    /**
     * Ranges from 1 to 12 after applyLayout, one value per arrangement. It stays 0 until
     * applyLayout has run.
     */
    int layoutId;
    /**
     * Equals the count in the type's name, for example 6 for SIX_VERTICAL. It stays 0 until
     * applyLayout has run.
     */
    int span;

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * The parameters w and h do not affect the result; only the type decides the fields. Each call
     * overwrites both fields.
     */
    public void applyLayout(int w, int h, LayoutType type) {

        // Square and rectangle variants share the same layout id and span.
        switch (type) {
            // Each square case has no break and falls into its rectangle case, which assigns the
            // same values and then breaks. For example, FOUR_SQUARE ends with layoutId 8 and span
            // 4.
            case ONE_SINGLE_SQUARE:
                layoutId = 1;
                span = 1;

            case ONE_SINGLE_RECTANGLE:
                layoutId = 1;
                span = 1;
                break;

            case TWO_HORIZONTAL_SQUARE:
                layoutId = 2;
                span = 2;
            case TWO_HORIZONTAL_RECTANGLE:
                layoutId = 2;
                span = 2;
                break;

            case TWO_VERTICAL_SQUARE:
                layoutId = 3;
                span = 2;
            case TWO_VERTICAL_RECTANGLE:
                layoutId = 3;
                span = 2;
                break;

            case THREE_HORIZONTAL_SQUARE:
                layoutId = 4;
                span = 3;
            case THREE_HORIZONTAL_RECTANGLE:
                layoutId = 4;
                span = 3;
                break;

            case THREE_VERTICAL_SQUARE:
                layoutId = 5;
                span = 3;
            case THREE_VERTICAL_RECTANGLE:
                layoutId = 5;
                span = 3;
                break;

            case THREE_LEFT_SQUARE:
                layoutId = 6;
                span = 3;
            case THREE_LEFT_RECTANGLE:
                layoutId = 6;
                span = 3;
                break;

            case THREE_TOP_SQUARE:
                layoutId = 7;
                span = 3;
            case THREE_TOP_RECTANGLE:
                layoutId = 7;
                span = 3;
                break;

            case FOUR_SQUARE:
                layoutId = 8;
                span = 4;
            case FOUR_RECTANGLE:
                layoutId = 8;
                span = 4;
                break;

            case SIX_VERTICAL_SQUARE:
                layoutId = 9;
                span = 6;
            case SIX_VERTICAL_RECTANGLE:
                layoutId = 9;
                span = 6;
                break;

            case FOUR_RIGHTTOP_SMALL_SQUARE:
                layoutId = 10;
                span = 4;
            case FOUR_RIGHTTOP_SMALL_RECTANGLE:
                layoutId = 10;
                span = 4;
                break;

            case THREE_LEFTTBOTTOM_SMALL_SQUARE:
                layoutId = 11;
                span = 3;
            case THREE_LEFTTBOTTOM_SMALL_RECTANGLE:
                layoutId = 11;
                span = 3;
                break;

            case TWO_BOTTOM_SMALL_SQUARE:
                layoutId = 12;
                span = 2;
            case TWO_BOTTOM_SMALL_RECTANGLE:
                layoutId = 12;
                span = 2;
                break;
        }
    }
}
