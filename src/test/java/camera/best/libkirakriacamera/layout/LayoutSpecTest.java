/*
 * Checks that every layout shape, in both its _SQUARE and _RECTANGLE forms, gives the same layout
 * id and the same cell count in span. The id is the shape's 1-based position in the list. A null
 * layout type must throw NullPointerException.
 */
package camera.best.libkirakriacamera.layout;

import static org.junit.Assert.assertEquals;

import camera.best.libkirakriacamera.layout.LayoutSpec.LayoutType;

import org.junit.Test;

public class LayoutSpecTest {

    @Test
    public void squareAndRectangleVariantsMapToTheSameIdAndCellCount() {
        String[] shapes = {"ONE_SINGLE", "TWO_HORIZONTAL", "TWO_VERTICAL", "THREE_HORIZONTAL",
                "THREE_VERTICAL", "THREE_LEFT", "THREE_TOP", "FOUR", "SIX_VERTICAL",
                "FOUR_RIGHTTOP_SMALL", "THREE_LEFTTBOTTOM_SMALL", "TWO_BOTTOM_SMALL"};
        // spans[i] goes with shapes[i]. For example, FOUR_RIGHTTOP_SMALL is index 9, so both of
        // its variants must give id 10 and span 4.
        int[] spans = {1, 2, 2, 3, 3, 3, 3, 4, 6, 4, 3, 2};
        for (int i = 0; i < shapes.length; i++) {
            for (String suffix : new String[]{"_SQUARE", "_RECTANGLE"}) {
                LayoutSpec spec = new LayoutSpec();
                spec.applyLayout(100, 50, LayoutType.valueOf(shapes[i] + suffix));
                assertEquals(shapes[i] + suffix, i + 1, spec.getLayoutId());
                assertEquals(shapes[i] + suffix, spans[i], spec.span);
            }
        }
    }

    @Test(expected = NullPointerException.class)
    public void nullTypeThrows() {
        new LayoutSpec().applyLayout(100, 100, null);
    }
}
