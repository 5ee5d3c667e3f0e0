/*
 * Renders text stickers built from TextDrawer with native graphics and inspects the pixels and the
 * paint. sticker builds a red 60 px "Hello" drawer in a FontManager font and wraps it in a
 * TextSticker. The first test draws the sticker on a StickerCanvasView and counts strongly red
 * pixels inside and outside its expected box. The other tests check the signs of the shadow
 * offsets for each alignment and that a drawer built without a context can draw.
 */
package org.ixvoro.sys.text.draw.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;

import org.ixvoro.instatextview.resource.FontManager;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.sys.text.TextDrawer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStickerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private TextSticker sticker(int font) {
        // The font is taken by index from FontManager; the assertion catches a font that failed to
        // load.
        Typeface typeface = new FontManager(context).getRes(font).getTypeface(context);
        assertNotNull(typeface);
        TextDrawer drawer = new TextDrawer(context, "Hello");
        drawer.setTypeface(typeface);
        drawer.setColor(Color.RED);
        drawer.setTextSize(60);
        return new TextSticker(2, drawer);
    }

    /** Red pixels of the rendered canvas inside (inside = true) or outside the box. */
    private static int redPixels(Bitmap bitmap, float[] box, boolean inside) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // The box is [left, top, right, bottom] and its edges count as inside.
                boolean in = x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
                int c = bitmap.getPixel(x, y);
                // A pixel counts as red if it is not transparent, has red above 200 and green
                // below 60. Anti-aliased edges may fall outside that range.
                if (in == inside && Color.alpha(c) > 0 && Color.red(c) > 200 && Color.green(c) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textIsDrawnWithTheFontWhereTheStickerIs() {
        TextSticker sans = sticker(0);
        assertTrue(sans.getWidth() > 0 && sans.getHeight() > 0);

        StickerCanvasView canvasView = new StickerCanvasView(context, null);
        // The view gets its 400 x 300 bounds from layout alone, with no measure.
        canvasView.layout(0, 0, 400, 300);
        Matrix trans = new Matrix();
        trans.setTranslate(100, 120);
        canvasView.addSticker(sans, new Matrix(), trans, new Matrix());
        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        canvasView.draw(new Canvas(screen));

        // The box starts at the (100, 120) translation and spans the sticker's own width and
        // height.
        float[] box = {100, 120, 100 + sans.getWidth(), 120 + sans.getHeight()};
        assertTrue(redPixels(screen, box, true) > 100);
        // No red pixel outside the box: the text is drawn only where the sticker sits.
        assertEquals(0, redPixels(screen, box, false));

        // another font lays the same text out differently
        TextSticker mono = sticker(2);
        // Fonts 0 and 2 give different widths for the same text.
        assertNotEquals(sans.getWidth(), mono.getWidth());
    }

    @Test
    public void bottomShadowFallsBelowTheTextAndTopShadowAbove() {
        TextDrawer drawer = new TextDrawer(context, "Hello");
        drawer.setShadowAlign(TextDrawer.SHADOWALIGN.BOTTOM);
        // A shadow aligned to the bottom has a positive y offset, so it falls below the text.
        assertTrue(drawer.getPaint().getShadowLayerDy() > 0);
        // It is straight down, with no x offset.
        assertEquals(0, drawer.getPaint().getShadowLayerDx(), 0);
        drawer.setShadowAlign(TextDrawer.SHADOWALIGN.TOP);
        assertTrue(drawer.getPaint().getShadowLayerDy() < 0);
        drawer.setShadowAlign(TextDrawer.SHADOWALIGN.LEFT_BOTTOM);
        // Combined alignments follow their vertical part: LEFT_BOTTOM below, RIGHT_TOP above.
        assertTrue(drawer.getPaint().getShadowLayerDy() > 0);
        drawer.setShadowAlign(TextDrawer.SHADOWALIGN.RIGHT_TOP);
        assertTrue(drawer.getPaint().getShadowLayerDy() < 0);
    }

    @Test
    public void aDrawerMadeWithoutContextDraws() {
        // built with no context, as TextDrawSaver builds one: no throw at the underline step
        new TextDrawer().draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)), 0, 0);
    }
}
