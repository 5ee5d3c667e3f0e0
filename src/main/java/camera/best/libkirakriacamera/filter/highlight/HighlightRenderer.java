/*
 * Draws a star sprite over each bright point on top of the picture the parent filter passes
 * through. draw may run off the GL thread. It sorts the points into five colour groups, builds
 * vertex and texture arrays per group, and swaps them in under starLock. onDraw runs on the GL
 * thread: it draws the picture first, then each non-empty group with its sprite texture in one
 * blended draw call. onInit must run before onDraw, which skips the stars until then. Sprite
 * textures load on first use and are freed in onDestroy.
 */
package camera.best.libkirakriacamera.filter.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * Passes the picture through and draws a star sprite over each bright point that PixelSampler
 * found, blended on top. A star's size grows with the point's brightness, its sprite follows the
 * point's colour (white, yellow, red, green or blue), and the star shader turns the sprites' hue
 * and fades them by the alpha.
 */
public class HighlightRenderer extends GPUImageFilter {

    /**
     * Indexes into the per-colour arrays; colourOf returns one of these five.
     */
    static final int NORMAL = 0;
    static final int YELLOW = 1;
    static final int RED = 2;
    static final int GREEN = 3;
    static final int BLUE = 4;
    private static final int COLOURS = 5;

    private static final String STAR_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}";

    /** Corners of a sprite, two triangles, as texture coordinates (top row first). */
    private static final float[] SPRITE_CORNERS = {0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 1f};

    private final String starFragmentShader;
    private final Bitmap[] starBitmaps = new Bitmap[COLOURS];
    private final int[] starTextures = new int[COLOURS];
    /** Per colour: x, y clip positions of 6 vertices per star, and their texture coordinates. */
    private final float[][] positions = new float[COLOURS][];
    /**
     * Both arrays are replaced whole by draw and read by onDraw, each only under starLock.
     */
    private final float[][] coords = new float[COLOURS][];
    /**
     * Stars per colour; each star takes 6 vertices, which is 12 floats in each array.
     */
    private final int[] counts = new int[COLOURS];
    private final Object starLock = new Object();

    private int starProgram;
    private int positionLocation;
    private int coordLocation;
    private int textureLocation;
    private int alphaLocation;
    private int hueLocation;
    /**
     * Volatile because they are set from other threads and read on the GL thread at each draw.
     */
    private volatile float alpha = 1.0F;
    private volatile float hue = 0F;

    public HighlightRenderer(Context context, String starFragmentShader) {
        super();
        this.starFragmentShader = starFragmentShader;
        // Starting with empty arrays and no textures means onDraw before the first draw call shows
        // no stars.
        for (int i = 0; i < COLOURS; i++) {
            starTextures[i] = OpenGlUtils.NO_TEXTURE;
            positions[i] = new float[0];
            coords[i] = new float[0];
        }
    }

    public void setNormalStar(Bitmap bitmap) {
        starBitmaps[NORMAL] = bitmap;
    }

    public void setYellowStar(Bitmap bitmap) {
        starBitmaps[YELLOW] = bitmap;
    }

    public void setRedStar(Bitmap bitmap) {
        starBitmaps[RED] = bitmap;
    }

    public void setGreenStar(Bitmap bitmap) {
        starBitmaps[GREEN] = bitmap;
    }

    public void setBlueStar(Bitmap bitmap) {
        starBitmaps[BLUE] = bitmap;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Lays out the stars for the next frames. Each point is {luminance 0..255, x 0..1, y 0..1 from
     * the top, ARGB colour}; size is a full-brightness star's width as a share of the picture's
     * width, aspect the sprite's height over its width, and hue the turn of the sprites' colours
     * in degrees.
     */
    public void draw(List<float[]> points, float size, int aspect, float imageWidth, float imageHeight, int hue) {
        this.hue = hue;
        // The first pass counts points per colour so that each array can be sized exactly.
        int[] perColour = new int[COLOURS];
        int[] colourOf = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            colourOf[i] = colourOf((int) points.get(i)[3]);
            perColour[colourOf[i]]++;
        }
        float[][] newPositions = new float[COLOURS][];
        float[][] newCoords = new float[COLOURS][];
        for (int c = 0; c < COLOURS; c++) {
            newPositions[c] = new float[perColour[c] * 12];
            newCoords[c] = new float[perColour[c] * 12];
        }
        int[] filled = new int[COLOURS];
        // Makes a star with aspect 1 as tall in pixels as it is wide; 720 by 1280 gives 0.5625. A
        // zero height falls back to 1.
        float widthToHeight = imageHeight > 0 ? imageWidth / imageHeight : 1f;
        for (int i = 0; i < points.size(); i++) {
            float[] point = points.get(i);
            int c = colourOf[i];
            // clip space runs -1..1, so a star as wide as the picture is 2 across
            float halfWidth = size * (point[0] / 255f);
            // With size 0.2, luminance 255 gives half-width 0.2: the star spans 0.4 of the 2-unit
            // clip width, a fifth of the picture. Luminance 128 gives about 0.1, and an aspect
            // below 1 counts as 1.
            float halfHeight = halfWidth * Math.max(aspect, 1) * widthToHeight;
            float cx = point[1] * 2f - 1f;
            // y counts from the top, so 0 maps to clip 1 and 1 to -1.
            float cy = 1f - point[2] * 2f;
            float[] pos = newPositions[c];
            float[] tex = newCoords[c];
            int base = filled[c] * 12;
            for (int k = 0; k < 12; k += 2) {
                pos[base + k] = cx + (SPRITE_CORNERS[k] * 2f - 1f) * halfWidth;
                // Texture row 0 lands at cy plus halfHeight, the top edge, so the sprites stand
                // upright.
                pos[base + k + 1] = cy - (SPRITE_CORNERS[k + 1] * 2f - 1f) * halfHeight;
                tex[base + k] = SPRITE_CORNERS[k];
                tex[base + k + 1] = SPRITE_CORNERS[k + 1];
            }
            filled[c]++;
        }
        // Only the swap is locked, so onDraw never waits for the layout work above.
        synchronized (starLock) {
            for (int c = 0; c < COLOURS; c++) {
                positions[c] = newPositions[c];
                coords[c] = newCoords[c];
                counts[c] = perColour[c];
            }
        }
    }

    /** Greyish points get the plain star; coloured ones the sprite of their strongest hue. */
    static int colourOf(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // For example, 200,190,180 spreads only 20 and gives NORMAL, while 250,230,100 gives
        // YELLOW. Among the rest, red wins ties before green.
        if (max - min < 40) {
            return NORMAL;
        }
        if (r - b >= 40 && g - b >= 40 && Math.abs(r - g) < 40) {
            return YELLOW;
        }
        if (max == r) {
            return RED;
        }
        return max == g ? GREEN : BLUE;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The star program is separate from the parent's, and its attributes and uniforms are
        // looked up by name in the given fragment shader.
        starProgram = OpenGlUtils.loadProgram(STAR_VERTEX_SHADER, starFragmentShader);
        positionLocation = GLES20.glGetAttribLocation(starProgram, "position");
        coordLocation = GLES20.glGetAttribLocation(starProgram, "inputTextureCoordinate");
        textureLocation = GLES20.glGetUniformLocation(starProgram, "starTexture");
        alphaLocation = GLES20.glGetUniformLocation(starProgram, "alpha");
        hueLocation = GLES20.glGetUniformLocation(starProgram, "hue");
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The parent draws the picture first, so the stars blend over it.
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        if (!isInitialized()) {
            return;
        }
        GLES20.glUseProgram(starProgram);
        GLES20.glEnable(GLES20.GL_BLEND);
        // the star shader gives premultiplied colours
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glUniform1f(hueLocation, hue);
        synchronized (starLock) {
            for (int c = 0; c < COLOURS; c++) {
                // A missing colour sprite falls back to the normal star; groups with no stars or
                // no usable bitmap are skipped.
                Bitmap sprite = starBitmaps[c] != null ? starBitmaps[c] : starBitmaps[NORMAL];
                if (counts[c] == 0 || sprite == null || sprite.isRecycled()) {
                    continue;
                }
                // Loaded here, on first use, because GL textures must be created on the GL thread.
                if (starTextures[c] == OpenGlUtils.NO_TEXTURE) {
                    starTextures[c] = OpenGlUtils.loadTexture(sprite, OpenGlUtils.NO_TEXTURE, false);
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, starTextures[c]);
                GLES20.glUniform1i(textureLocation, 0);
                GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(positions[c]));
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glVertexAttribPointer(coordLocation, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(coords[c]));
                GLES20.glEnableVertexAttribArray(coordLocation);
                // 6 vertices per star, two triangles each.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, counts[c] * 6);
                GLES20.glDisableVertexAttribArray(positionLocation);
                GLES20.glDisableVertexAttribArray(coordLocation);
            }
        }
        // Blending and the texture binding are reset so later filters in the chain draw as usual.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onDestroy() {
        for (int c = 0; c < COLOURS; c++) {
            if (starTextures[c] != OpenGlUtils.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, IntBuffer.wrap(new int[]{starTextures[c]}));
                // Reset so that a later init and draw loads the texture again.
                starTextures[c] = OpenGlUtils.NO_TEXTURE;
            }
        }
        GLES20.glDeleteProgram(starProgram);
        super.onDestroy();
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct, native-order memory, 4 bytes per float, because GL reads the data outside the
        // Java heap. The position is reset so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
