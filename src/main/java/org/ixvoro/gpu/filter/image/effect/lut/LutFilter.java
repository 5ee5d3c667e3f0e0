package org.ixvoro.gpu.filter.image.effect.lut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Recolours the input through a colour lookup table taken from a drawable. A table of L levels
 * per channel is a square of side L * sqrt(L): sqrt(L) by sqrt(L) tiles of L by L, blue picking
 * the tile and red and green the place in it (512 px for 64 levels, 64 px for 16 levels, as in
 * a "4x4x16" table). A drawable wider than tall is read as a row of such squares, and
 * effectIndex picks one of them, counting round; a single square is always used whole.
 */
public class LutFilter extends GPUImageTwoInputFilter {

    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform highp float levels;\n" +
            "uniform highp float tiles;\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float blue = color.b * (levels - 1.0);\n" +
            "    highp vec2 quad1;\n" +
            "    quad1.y = floor(floor(blue) / tiles);\n" +
            "    quad1.x = floor(blue) - quad1.y * tiles;\n" +
            "    highp vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blue) / tiles);\n" +
            "    quad2.x = ceil(blue) - quad2.y * tiles;\n" +
            "    highp float tile = 1.0 / tiles;\n" +
            "    highp float texel = tile / levels;\n" +
            "    highp vec2 pos1 = quad1 * tile + 0.5 * texel + (tile - texel) * color.rg;\n" +
            "    highp vec2 pos2 = quad2 * tile + 0.5 * texel + (tile - texel) * color.rg;\n" +
            "    lowp vec4 color1 = texture2D(inputImageTexture2, pos1);\n" +
            "    lowp vec4 color2 = texture2D(inputImageTexture2, pos2);\n" +
            "    gl_FragColor = vec4(mix(color1, color2, fract(blue)).rgb, color.a);\n" +
            "}";

    private final float levels;
    private final float tiles;
    private int levelsLocation;
    private int tilesLocation;

    public LutFilter(Context context, int effectIndex, int lutDrawableRes) {
        super(FRAGMENT_SHADER);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap strip = BitmapFactory.decodeResource(context.getResources(), lutDrawableRes, options);
        int side = strip.getHeight();
        int count = strip.getWidth() / side;
        Bitmap table = strip;
        if (count > 1) {
            table = Bitmap.createBitmap(strip, (effectIndex % count) * side, 0, side, side);
            strip.recycle();
        }
        levels = Math.round(Math.cbrt((double) side * side));
        tiles = side / levels;
        setBitmap(table);
    }

    @Override
    public void onInit() {
        super.onInit();
        levelsLocation = GLES20.glGetUniformLocation(getProgram(), "levels");
        tilesLocation = GLES20.glGetUniformLocation(getProgram(), "tiles");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(levelsLocation, levels);
        setFloat(tilesLocation, tiles);
    }
}
