/*
 * Holds the layout state of one piece of styled text: the string, a fill paint and a stroke
 * outline paint, alignment, letter and line spacing, shadow, a shader bitmap and an optional
 * background drawable. From these it derives the split lines, per-character rects and overall
 * bounds. Setters that change geometry (text, size, typeface, alignment, spacing, images, shader)
 * end in refresh, which rebuilds lines, aligned rects, bounds and character rects in that order
 * and then tells the Imager to update. Other setters, such as wrapping, font source and shadow,
 * only store values, so a refreshing call must follow before layout reflects them. draw paints the
 * background drawable, then the Imager's content, then the Underliner, and three Parcelable enums
 * carry alignment, shadow and underline choices by ordinal.
 */
package org.ixvoro.sys.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.instatextview.R;
import org.ixvoro.instatextview.resource.DrawablePosition;

/**
 * <!--TextDrawer-->
 * 负责处理文字的绘画和图片的效果的类
 *
 */
public class TextDrawer {

    //对齐方式
    public TEXTALIGN alignment = TEXTALIGN.LEFT;
    //影子的位置
    public SHADOWALIGN shadowAlign = SHADOWALIGN.NONE;
    //下划线的风格
    public UNDERLINES_STYLE underlineStyle = UNDERLINES_STYLE.NONE;

    /**
     * Set together by setFontSource and read only by loadTypeface; fontName is consulted only when
     * fontSource is nonzero and fontPath names no existing file.
     */
    public String fontPath;
    public String fontName;
    public int fontSource;
    /**
     * Output of splitLines, rebuilt on every refresh; measureBounds reads it through getLines, so
     * it must be assigned before bounds are measured.
     */
    public String[] lines;
    public String text = "";
    public Typeface typeface;
    public Paint paint;
    /**
     * getColor returns this field rather than the paint's color, so setColor keeps the two in
     * step.
     */
    public int color = Color.WHITE;
    public Context context;
    /**
     * Per-character rects from computeTextRects, each measured at its own origin, unlike
     * alignedRects, which are positioned per line and alignment.
     */
    public Rect[] charRects;
    public Rect[] alignedRects;

    /**
     * Owned by this drawer: setShaderBitmap recycles the previous bitmap before storing a new one.
     */
    public Bitmap shaderBitmap = null;

    //文字边界矩形框
    public Rect bounds = new Rect();
    /**
     * 默认为 true
     */
    public boolean wrapping = true;
    /**
     * Written as a side effect of measureBounds; true only when the text contains a newline and
     * wrapping is off.
     */
    public boolean multiLine = false;
    public boolean autoSize = false;
    public boolean dirty = false;
    public int baseline;
    public int anchor = 0;
    /**
     * Created in both constructors before any refresh, because refresh calls its updateBounds.
     */
    public Imager imager;
    /**
     * Stroke-style, fake-bold black paint; its stroke width is set only by the constructor that
     * takes a context.
     */
    public TextPaint outlinePaint;

    /**
     * 描边 side trace 的宽度
     */
    public int traceWidth;
    /**
     * Pixels added to the paint's font spacing between lines in both computeAlignedRects and
     * measureBounds.
     */
    public int lineSpacing = 0;
    /**
     * Pixels added per character: character i is shifted right by i times this value, and widths
     * grow by it.
     */
    public int letterSpacing = 0;

    public int padding = 0;
    public int shadowRadius;
    public int shadowDx;
    public int shadowDy;
    public int extraWidth = 0;
    public int tracking = 0;
    public Underliner underliner;
    public int rowSpacing;
    public boolean trimmed = false;

    public int fillColor = Color.WHITE;
    /**
     * Stays -1 until setMaxHeightValue is called.
     */
    public int maxHeight = -1;
    /**
     * Set together with the size and padding fields below by setDrawableLayout; computeDrawBounds
     * checks this field for null, while getWidth and getHeight check hasDrawable.
     */
    public Drawable drawable = null;
    public boolean hasDrawable = false;
    public DrawablePosition drawablePosition = null;
    public int drawableWidth = 0;
    public int drawableHeight = 0;
    public int drawablePaddingLeft;
    public int drawablePaddingTop;
    public int drawablePaddingRight;
    public int drawablePaddingBottom;

    /**
     * Leaves context and typeface null and never calls refresh, so lines and both rect arrays stay
     * null and bounds stays empty until a refreshing setter runs; the outline stroke width keeps
     * the paint's default.
     */
    public TextDrawer() {
        paint = new Paint();
        //让图形锯齿不那么明显
        paint.setAntiAlias(true);
        //选择画笔画出的图形边缘不会有抖动
        paint.setDither(true);

        outlinePaint = new TextPaint();
        outlinePaint.setFakeBoldText(true);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);

        // Both helpers receive this drawer; imager must be assigned before the first refresh,
        // which calls imager.updateBounds.
        underliner = new Underliner(this);
        drawable = null;
        imager = new Imager(this);
    }

    /**
     * Passes dir 2, which is non-negative, so wrapping is turned off.
     */
    public TextDrawer(Context context, String text) {
        this(context, text, 2);
    }

    public TextDrawer(Context context, String text, int dir) {
        this.context = context;
        this.text = text;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        typeface = Typeface.DEFAULT;
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);

        // Any non-negative dir disables wrapping; only a negative value keeps the default true.
        // With wrapping off, text with newlines takes the multi-line branches of the layout
        // methods.
        if (dir >= 0) {
            wrapping = false;
        }

        // Dimension resources come back as floats and are truncated to whole pixels here and for
        // the shadow values below.
        traceWidth = (int) context.getResources().getDimension(R.dimen.side_traces_width);
        outlinePaint = new TextPaint();
        outlinePaint.setFakeBoldText(true);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(traceWidth);

        underliner = new Underliner(this);
        drawable = null;

        imager = new Imager(this);

        // These shadow values are stored only; the paint gets a shadow layer only when
        // setShadowAlign is called.
        shadowRadius = (int) (context.getResources().getDimension(R.dimen.shadow_radius));
        shadowDx = (int) (context.getResources().getDimension(R.dimen.shadow_dx));
        shadowDy = (int) (context.getResources().getDimension(R.dimen.shadow_dy));

        // Runs last because it needs text, paints, typeface and imager all set.
        refresh();
    }

    /**
     * True only when fontPath is non-null and a file exists at that path.
     */
    private boolean hasFontFile() {
        if (fontPath == null) {
            return false;
        }
        if (new File(fontPath).exists()) {
            return true;
        }
        return false;
    }

    public int getBaseline() {
        return baseline;
    }

    public SHADOWALIGN getShadowAlign() {
        return shadowAlign;
    }

    public int getFillColor() {
        return fillColor;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public int getTraceWidth() {
        return traceWidth;
    }

    public int getTracking() {
        return tracking;
    }

    public TEXTALIGN getAlignment() {
        return alignment;
    }

    public int getAlpha() {
        return paint.getAlpha();
    }

    /**
     * String.split drops trailing empty strings, so trailing newlines are counted separately and
     * padded back as empty lines. For "ab\n\n" split gives ["ab"], two trailing newlines are
     * counted, and the result is ["ab", "", ""].
     */
    public String[] splitLines() {
        String[] internal = getText().split("\n");
        char[] charArray = getText().toCharArray();
        int count = 0;
        // Walks backward from the end while characters are newlines; stops at the first other
        // character or at the start.
        for (int i = charArray.length - 1; i >= 0 && charArray[i] == '\n'; i--) {
            count++;
        }

        //增加count根绳子（字符串）
        internal = Arrays.copyOf(internal, internal.length + count);
        // Arrays.copyOf pads the added slots with null; they become empty strings so later
        // measuring never receives null.
        for (int i = 0; i < internal.length; i++) {
            if (internal[i] == null) {
                internal[i] = "";
            }

        }
        return internal;
    }

    /**
     * Returns the stored color whenever paint exists, and white otherwise.
     */
    public int getColor() {
        if (paint != null) {
            return color;
        }
        return Color.WHITE;
    }

    public Rect getBounds() {
        return bounds;
    }

    public String[] getLines() {
        return lines;
    }

    /**
     * Sets the text size of both paints and recomputes the layout.
     *
     * @param size paint' text size
     */
    public void setTextSize(float size) {
        // Both paints share the size so the outline stroke follows the same glyph outlines as the
        // fill.
        paint.setTextSize(size);
        outlinePaint.setTextSize(size);

        refresh();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public int getLetterSpacing() {
        return letterSpacing;
    }

    public String getText() {
        return text;
    }

    public int getRowSpacing() {
        return rowSpacing;
    }

    public UNDERLINES_STYLE getUnderlineStyle() {
        return underlineStyle;
    }

    public boolean hasDrawable() {
        return hasDrawable;
    }

    public boolean isWrapping() {
        return wrapping;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    /**
     * Forwards to the imager without a refresh.
     */
    public void setImagerOpacity(int alpha) {
        imager.setAlpha(alpha);
    }

    /**
     * @param color new paint' color
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * Stores the layout without refreshing; hasDrawable mirrors whether drawable is non-null, and
     * once true getWidth and getHeight return drawableWidth and drawableHeight directly.
     */
    public void setDrawableLayout(Drawable drawable, DrawablePosition position, int drawableWidth, int drawableHeight, int drawablePaddingLeft, int drawablePaddingTop, int drawablePaddingRight, int drawablePaddingBottom) {
        if (drawable != null) {
            hasDrawable = true;
        } else {
            hasDrawable = false;
        }

        drawablePosition = position;
        this.drawable = drawable;
        this.drawableWidth = drawableWidth;
        this.drawableHeight = drawableHeight;
        this.drawablePaddingLeft = drawablePaddingLeft;
        this.drawablePaddingTop = drawablePaddingTop;
        this.drawablePaddingRight = drawablePaddingRight;
        this.drawablePaddingBottom = drawablePaddingBottom;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    public void clearImager() {
        imager.releaseDrawables();
    }

    /**
     * Refreshes after adding so the imager's updateBounds runs with the new drawable in place.
     */
    public void setImage(Imager.ImageDrawable drawable) {
        imager.addDrawable(drawable);
        refresh();
    }

    /**
     * Measures the bounds of each character, line by line when the text is split into lines.
     *
     * @return rects array for the characters
     */
    public Rect[] computeTextRects() {
        List<Rect> rects = new ArrayList<Rect>();
        // Uses the same test as measureBounds: newline-separated lines are measured only when
        // wrapping is off. Otherwise the whole text, newlines included, is measured one character
        // per rect.
        if (text.contains("\n") && !wrapping) {
            String[] arr = text.split("\n");
            for (String line : arr) {
                Rect[] r = measureCharRects(line);
                for (Rect r2 : r) {
                    rects.add(r2);
                }
            }
        } else {
            Rect[] r = measureCharRects(text);
            for (Rect rect: r){
                rects.add(rect);
            }
        }

        Rect[] arr = new Rect[rects.size()];
        return rects.toArray(arr);

    }

    /**
     * Hands all five pieces to the imager in one call, then refreshes so its bounds are
     * recomputed.
     */
    public void setStretchDrawables(Imager.StretchDrawable stretchDrawable, Imager.LeftDrawable leftDrawable,
                                    Imager.TopDrawable topDrawable, Imager.RightDrawable rightDrawable,
                                    Imager.BottomDrawable bottomDrawable) {
        imager.addDrawables(stretchDrawable, leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        refresh();
    }

    /**
     * Computes the character rects of all lines, shifted by the alignment and the line offsets.
     */
    public Rect[] computeAlignedRects() {
        List<Rect> rects = new ArrayList<Rect>();
        if (text.contains("\n") && !wrapping) {
            String[] arr = text.split("\n");
            switch (alignment) {
                // No horizontal shift; each line moves down by the integer part of the font
                // spacing plus lineSpacing, accumulated. With font spacing 40 and lineSpacing 10,
                // lines sit at offsets 0, 50 and 100.
                case LEFT:
                    Rect[][] rectsArray = new Rect[arr.length][];
                    int[] rowMeasures;

                    int index, maxRowMeasure;


                    for (int i = 0; i < arr.length; i++) {
                        rectsArray[i] = measureCharBounds(arr[i]);
                    }

                    int currentDeltaY = 0;
                    for (int i = 0; i < rectsArray.length; i++) {
                        Rect[] lineRects = rectsArray[i];
                        for (Rect r : lineRects) {
                            int top = r.top + currentDeltaY;
                            int bottom = r.bottom + currentDeltaY;
                            r.top = top;
                            r.bottom = bottom;
                            rects.add(r);
                        }
                        currentDeltaY += (int) (paint.getFontSpacing()) + getLineSpacing();
                    }

                    break;
                // Row width here is the glyph bounds width plus letterSpacing times the line
                // length, minus one. Each line shifts right by half the gap to the widest row:
                // rows of 99 and 59 give the second line (99 - 59) / 2 = 20.
                case CENTER:
                    rectsArray = new Rect[arr.length][];
                    rowMeasures = new int[arr.length];

                    index = 0;
                    maxRowMeasure = 0;
                    for (String line : arr) {
                        Rect bounds = new Rect();
                        paint.getTextBounds(line, 0, line.length(), bounds);
                        int measure = (bounds.right - bounds.left + (getLetterSpacing() * line.length() - 1));
                        rowMeasures[index] = measure;

                        if (maxRowMeasure < measure) {
                            maxRowMeasure = measure;
                        }
                        index++;
                    }

                    for (int i = 0; i < arr.length; i++) {
                        rectsArray[i] = measureCharBounds(arr[i]);
                    }

                    index = 0;
                    currentDeltaY = 0;
                    for (int i = 0; i < rectsArray.length; i++) {
                        Rect[] lineRects = rectsArray[i];
                        int deltaX = (maxRowMeasure - rowMeasures[index]) / 2;
                        for (Rect r : lineRects) {
                            r.left = r.left + deltaX;
                            r.right = r.right + deltaX;
                            r.top = r.top + currentDeltaY;
                            r.bottom = r.bottom + currentDeltaY;
                            rects.add(r);
                        }
                        currentDeltaY += (int) (paint.getFontSpacing()) + getLineSpacing();
                        index++;
                    }

                    break;
                // Same row widths as CENTER, but each line shifts by the whole gap to the widest
                // row, so a 59-wide row under a 99-wide one moves right by 40.
                case RIGHT:
                    rectsArray = new Rect[arr.length][];
                    rowMeasures = new int[arr.length];

                    index = 0;
                    maxRowMeasure = 0;
                    for (String line : arr) {
                        Rect bounds = new Rect();
                        paint.getTextBounds(line, 0, line.length(), bounds);
                        int measure = (bounds.right - bounds.left + (getLetterSpacing() * line.length() - 1));
                        rowMeasures[index] = measure;

                        if (maxRowMeasure < measure) {
                            maxRowMeasure = measure;
                        }
                        index++;
                    }

                    for (int i = 0; i < arr.length; i++) {
                        rectsArray[i] = measureCharBounds(arr[i]);
                    }

                    index = 0;
                    currentDeltaY = 0;
                    for (int i = 0; i < rectsArray.length; i++) {
                        Rect[] lineRects = rectsArray[i];

                        int deltaX = (maxRowMeasure - rowMeasures[index]);
                        for (Rect r : lineRects) {
                            r.left = r.left + deltaX;
                            r.right = r.right + deltaX;
                            r.top = r.top + currentDeltaY;
                            r.bottom = r.bottom + currentDeltaY;
                            rects.add(r);
                        }
                        currentDeltaY += (int) (paint.getFontSpacing()) + getLineSpacing();
                        index++;
                    }

                    break;
                default:
                    break;
            }

        } else {
            // A single line, or text measured as one line while wrapping, keeps the positions from
            // measureCharBounds with no alignment shift.
            Rect[] r = measureCharBounds(text);
            for (Rect r2 : r) {
                rects.add(r2);
            }
        }
        Rect arr[] = new Rect[rects.size()];

        return rects.toArray(arr);
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
        refresh();
    }

    /**
     * Measures the bounds of the whole text, including letter and line spacing.
     */
    public Rect measureBounds() {
        // The multi-line branch reads lines from splitLines, so trailing newlines add height.
        // computeAlignedRects splits with text.split instead, which drops them.
        Rect bounds = new Rect();

        if (text.contains("\n") && !wrapping) {
            multiLine = true;
            String[] text = getLines();
            int currentHeight = 0;
            int width = 0;
            int lineHeight = 0;
            // lineHeight keeps the largest line width seen; the height adds font spacing plus
            // lineSpacing per line, truncated at each step. With font spacing 40.5 and lineSpacing
            // 10, three lines give 50, 100, 150.
            for (String line : text) {
                Rect b = new Rect();
                paint.getTextBounds(line, 0, line.length(), b);
                width = (b.right - b.left + getLetterSpacing() * (line.length() - 1));
                if (width > lineHeight) {
                    lineHeight = width;
                }
                currentHeight = (int) (currentHeight + (paint.getFontSpacing() + getLineSpacing()));
            }
            bounds.set(0, 0, lineHeight, currentHeight);
        } else {
            // A single line's height is its glyph bounds height, not the font spacing, so it
            // changes with the characters present.
            multiLine = false;
            Rect b = new Rect();
            paint.getTextBounds(text, 0, text.length(), b);
            bounds.set(0, 0, (b.right - b.left + getLetterSpacing() * (text.length() - 1)), b.height());
        }

        return bounds;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    /**
     * Recomputes the lines, the character rects and the bounds, then updates the imager.
     */
    public void refresh() {
        // lines must be set before measureBounds, which reads getLines; imager.updateBounds runs
        // only after bounds and both rect arrays are replaced.
        lines = splitLines();
        alignedRects = computeAlignedRects();

        bounds = measureBounds();

        charRects = computeTextRects();
        imager.updateBounds();
    }

    public Paint getPaint() {
        return paint;
    }

    public int getMaxHeightValue() {
        return maxHeight;
    }

    public void setMaxHeightValue(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public SHADOWALIGN getShadowAlignment() {
        return shadowAlign;
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    public Bitmap getShaderBitmap() {
        return shaderBitmap;
    }

    /**
     * Does not refresh, so layout keeps the old metrics until a refreshing call follows. Any
     * exception while loading, such as a missing asset or a null fontName on the file path, sets
     * the default typeface.
     */
    public void loadTypeface() {

        try {
            // A fontSource of 0 loads fontPath from assets. Any other value tries fontPath as a
            // file, then a file with the last segment of fontName under the cache's norratec
            // folder. If neither exists, the typeface stays as it was.
            if (fontSource == 0) {
                if (TextUtils.isEmpty(fontPath)) {
                    typeface = Typeface.DEFAULT;
                }
                typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            } else {
                if (hasFontFile()) {
                    typeface = Typeface.createFromFile(fontPath);
                } else {
                    String targetPath = context.getCacheDir() + "/norratec/" + fontName.split("/")[fontName.split("/").length - 1];
                    File targetFile = new File(targetPath);
                    if (targetFile.exists()) {
                        typeface = Typeface.createFromFile(targetFile.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            typeface = Typeface.DEFAULT;
        }

        // Both paints always receive the typeface, even when no branch changed it.
        paint.setTypeface(typeface);
        outlinePaint.setTypeface(typeface);
    }

    /**
     * @param typeface typeface for both paints
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
        outlinePaint.setTypeface(this.typeface);
        refresh();
    }

    /**
     * Left positions negate dx and top positions negate dy; NONE clears the layer with radius 0.
     * Only the fill paint gets a shadow, and nothing is refreshed.
     */
    public void setShadowAlign(SHADOWALIGN sa) {
        this.shadowAlign = sa;
        switch (sa) {
            case NONE:
                paint.setShadowLayer(0, 0, 0, 0);
                break;
            case LEFT_TOP:
                paint.setShadowLayer(shadowRadius, -shadowDx, -shadowDy, Color.BLACK);
                break;
            case LEFT_BOTTOM:
                paint.setShadowLayer(shadowRadius, -shadowDx, shadowDy, Color.BLACK);
                break;
            case BOTTOM:
                paint.setShadowLayer(shadowRadius, 0, shadowDy, Color.BLACK);
                break;
            case RIGHT_TOP:
                paint.setShadowLayer(shadowRadius, shadowDx, -shadowDy, Color.BLACK);
                break;
            case RIGHT_BOTTOM:
                paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.BLACK);
                break;
            case TOP:
                paint.setShadowLayer(shadowRadius, 0, -shadowDy, Color.BLACK);
                break;
            default:
                break;
        }
    }

    /**
     * The drawable is drawn first, with its own bounds and without the deltas, so imager content
     * and underlines appear over it. A BitmapDrawable whose bitmap is null or recycled is skipped.
     */
    public void draw(Canvas canvas, int deltaX, int deltaY) {
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap drawableBitmap = ((BitmapDrawable) drawable).getBitmap();
                if (drawableBitmap != null && !drawableBitmap.isRecycled()) {
                    drawable.draw(canvas);
                }
            } else {
                drawable.draw(canvas);
            }
        }

        imager.drawAll(canvas, deltaX, deltaY);
        underliner.draw(canvas, deltaX, deltaY);
    }

    /**
     * The previous bitmap is recycled before the new one is stored, so a bitmap passed earlier
     * must not be used afterwards. A null bitmap leaves no shader and returns before refresh.
     */
    public void setShaderBitmap(Bitmap bitmap) {
        // clear shader first
        paint.setShader(null);

        // if having set bitmap previously, just recycle it then
        if (shaderBitmap != null) {
            shaderBitmap.recycle();
            shaderBitmap = null;
        }

        this.shaderBitmap = bitmap;
        if (bitmap == null)
            return;

        // MIRROR tiling reflects the bitmap on both axes when the text is larger than it.
        BitmapShader shader = new BitmapShader(shaderBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        paint.setShader(shader);

        refresh();
    }

    /**
     * With a drawable layout the stored drawableHeight wins over anything measured.
     */
    public int getHeight() {
        if (hasDrawable) {
            return drawableHeight;
        } else {
            return this.computeDrawBounds().height();
        }
    }

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public int getWidth() {
        if (hasDrawable) {
            return drawableWidth;
        } else {
            return this.computeDrawBounds().width();
        }
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public int getImageCount() {
        return imager.getAlpha();
    }

    public void setOutlineColor(int color) {
        outlinePaint.setColor(color);
    }

    public int getExtraWidth() {
        return extraWidth;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getPadding() {
        return padding;
    }

    public void setText(String text) {
        this.text = text;
        refresh();
    }

    /**
     * Each character is measured alone, so every rect is relative to that character's own origin
     * and carries no advance. The array length equals text.length(), with one rect per UTF-16
     * char.
     */
    public Rect[] measureCharRects(String text) {
        List<Rect> rects = new ArrayList<Rect>();
        for (char c : text.toCharArray()) {
            Rect r = new Rect();
            paint.getTextBounds(c + "", 0, 1, r);
            rects.add(r);
        }

        Rect[] arr = new Rect[rects.size()];
        return rects.toArray(arr);
    }

    public void setTracking(int tracking) {
        this.tracking = tracking;
    }

    public Rect[] getCharRects() {
        return charRects;
    }

    public void setAlignment(TEXTALIGN alignment) {
        this.alignment = alignment;
        refresh();
    }

    /**
     * Computes the size needed for drawing: the text bounds enlarged by the drawable layout,
     * or by the imager's bounds where they reach outside the text.
     *
     * @return the drawing bounds
     */
    public Rect computeDrawBounds() {
        // The left and top paddings cancel, leaving the drawable size minus the right or bottom
        // padding. Text 200 wide with drawableWidth 50, left padding 5 and right padding 8 gives
        // 200 + 50 - 5 - 8 + 5 = 242.
        if (drawable != null) {
            int w = bounds.width() + (drawableWidth - drawablePaddingLeft - drawablePaddingRight + drawablePaddingLeft);
            int h = bounds.height() + (drawableHeight - drawablePaddingTop - drawablePaddingBottom + drawablePaddingTop);

            return new Rect(0, 0, w, h);
        } else {

            // Margins between the imager's bounds and the text bounds; contentLeft and contentTop
            // end up as the smaller margin on their axis.
            int contentLeft = imager.getBounds().left;
            int contentTop = imager.getBounds().top;
            int contentRight = bounds.right - imager.getBounds().right;
            int contentBottom = bounds.bottom - imager.getBounds().bottom;

            if (contentLeft >= contentRight) {
                contentLeft = contentRight;
            }

            if (contentTop >= contentBottom) {
                contentTop = contentBottom;
            }

            int w = bounds.width();
            int h = bounds.height();
            // A negative margin means the imager reaches past the text, and the size grows by
            // twice it to stay symmetric. Text 200 wide with imager left -10 and right 205 gives
            // margins -10 and -5, so width is 200 + 20 = 220.
            if (contentLeft < 0) {
                w = w + contentLeft * -2;
            }

            if (contentTop < 0) {
                h = h + contentTop * -2;
            }

            return new Rect(0, 0, w, h);
        }
    }

    /**
     * Changes only the fill paint; the outline paint keeps its own alpha.
     */
    public void setAlpha(int opacity) {
        paint.setAlpha(opacity);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Computes the bounds of each character of the given line, offset by the measured text width
     * and the letter spacing.
     *
     * @param forMeasuring the line to measure
     */
    public Rect[] measureCharBounds(String forMeasuring) {
        Rect currentRect = new Rect();
        Rect textMeasure = new Rect();
        // The offsets come from the bounds of the whole text, not of forMeasuring, so every line
        // shares one origin: the full text's leftmost ink lands at x 0 and its top at y 0.
        this.getPaint().getTextBounds(getText(), 0, getText().length(), textMeasure);

        float offsetX = -textMeasure.left;
        float offsetY = -textMeasure.top;
        int startX = (int) offsetX;
        char[] chars = forMeasuring.toCharArray();
        Rect[] rects = new Rect[chars.length];

        int x = startX;
        for (int i = 0; i < chars.length; i++) {
            String current = chars[i] + "";
            paint.getTextBounds(current, 0, 1, currentRect);
            // Each rect is the character's glyph bounds placed at the running pen position x and
            // shifted down by the shared offsetY.
            rects[i] = new Rect(x + currentRect.left, (int) offsetY + currentRect.top, x + currentRect.left
                    + currentRect.width(), (int) offsetY + currentRect.bottom);

            if ((i + 1) < chars.length) {
                // The next pen position is the measured width of the first i + 2 characters minus
                // that of character i + 1, plus startX, so kerning between neighbors is counted.
                // With 20-pixel advances, character 1 starts at startX + 20.
                int currentMeasureText = (int) paint.measureText(forMeasuring, 0, i + 2) + startX - (int) paint.measureText(
                        forMeasuring, i + 1, i + 2);
                x = currentMeasureText;
            }
        }

        // Letter spacing accumulates after positioning: with spacing 3, characters 0, 1 and 2 move
        // right by 0, 3 and 6.
        int deltaPerChar = 0;
        for (int i = 0; i < rects.length; i++) {
            Rect r = rects[i];
            r.left += deltaPerChar;
            r.right += deltaPerChar;
            deltaPerChar += getLetterSpacing();

        }
        return rects;
    }

    public void setLetterSpacing(int spacing) {
        this.letterSpacing = spacing;

        refresh();
    }

    public Rect[] getAlignedRects() {
        return alignedRects;
    }

    public int getShadowDx() {
        return shadowDx;
    }

    public void setRowSpacing(int rowSpacing) {
        this.rowSpacing = rowSpacing;
    }

    public int getShadowDy() {
        return shadowDy;
    }

    /**
     * Only stores the values; loadTypeface must run afterwards to apply them, and a refreshing
     * call to remeasure.
     */
    public void setFontSource(String name, String path, int source) {
        this.fontName = name;
        this.fontPath = path;
        this.fontSource = source;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public void setUnderlineStyle(UNDERLINES_STYLE style) {
        this.underlineStyle = style;
    }

    /**
     * Each of the three enums is parcelled by ordinal, so reordering constants changes how
     * existing parcels are read back.
     */
    public enum TEXTALIGN implements Parcelable {
        LEFT, RIGHT, CENTER;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<TEXTALIGN> CREATOR = new Parcelable.Creator<TEXTALIGN>() {

            @Override
            public TEXTALIGN createFromParcel(Parcel source) {
                // Indexes values() directly; an int outside the constant range throws
                // ArrayIndexOutOfBoundsException.
                return values()[source.readInt()];
            }

            @Override
            public TEXTALIGN[] newArray(int size) {
                return new TEXTALIGN[size];
            }
        };
    }

    public enum SHADOWALIGN implements Parcelable {
        /**
         * Constant order is the parcel encoding; setShadowAlign maps each constant to its offset
         * signs by name.
         */
        NONE, LEFT_TOP, LEFT_BOTTOM, BOTTOM, RIGHT_TOP, RIGHT_BOTTOM, TOP;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<SHADOWALIGN> CREATOR = new Parcelable.Creator<SHADOWALIGN>() {

            @Override
            public SHADOWALIGN createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }

            @Override
            public SHADOWALIGN[] newArray(int size) {
                return new SHADOWALIGN[size];
            }
        };
    }

    /**
     * Parcelled by ordinal in the same way as the other two enums.
     */
    public enum UNDERLINES_STYLE implements Parcelable {
        NONE, SINGLE, DOUBLE, DASHED, POINT_DASHED;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<UNDERLINES_STYLE> CREATOR = new Parcelable.Creator<UNDERLINES_STYLE>() {

            @Override
            public UNDERLINES_STYLE createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }

            @Override
            public UNDERLINES_STYLE[] newArray(int size) {
                return new UNDERLINES_STYLE[size];
            }
        };

    }
}
