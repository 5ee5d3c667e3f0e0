/*
 * Serializes a TextDrawer's text style, layout rectangles, icon placement, attached images and
 * font settings into a Parcel, and rebuilds a TextDrawer from one. Bitmaps are not put into the
 * parcel. The shader bitmap and each imager drawable are saved as JPEG files under cacheDir, only
 * their paths are parceled, and getBitmap decodes them on read. The Parcel constructor must read
 * values in exactly the order writeToParcel writes them. After unparceling, getDraftTextDrawer
 * must be called with a Context to reattach it, restore the icon and reload the typeface and
 * underliner.
 */
package org.ixvoro.slideshow.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import common.app.storage.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixvoro.instatextview.resource.DrawablePosition;
import org.ixvoro.instatextview.resource.DrawablePositionHelper;
import org.ixvoro.instatextview.resource.KeyValueStore;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.text.Imager;
import org.ixvoro.sys.text.TextDrawer;
import org.ixvoro.sys.text.Underliner;

/**
 *保存 TextDrawer
 */

public class TextDrawSaver implements Parcelable {
    /**
     * The drawer being saved, or the one rebuilt from a parcel. It may be null on the write side;
     * every slot then gets a default value instead.
     */
    private TextDrawer textDrawer;

    /**
     * Shared by all instances, so files written in the same millisecond still get distinct names.
     * getAndIncrement is atomic, so concurrent writers cannot draw the same number.
     */
    private static final AtomicInteger fileSeq = new AtomicInteger();

    public TextDrawSaver(TextDrawer textDrawer) {
        this.textDrawer = textDrawer;
    }

    /**
     * Builds the temp folder path under the app storage root. mkdir creates only the last folder
     * level, so the root must already exist. The absolute path is returned even if creation fails.
     */
    public static String cacheDir() {
        File dir = new File(AppStorage.getRootDir().getPath() + "/.tmpb/");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir.getAbsolutePath();
    }

    public static Bitmap getBitmap(String path) {
        try {
            Options opt = new Options();
            // inScaled false keeps the decoded bitmap at the file's own pixel size instead of
            // scaling it for screen density. decodeFile returns null when the file is missing or
            // cannot be decoded, and callers check for that.
            opt.inScaled = false;
            return BitmapFactory.decodeFile(path, opt);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Draws the drawable at its intrinsic size and stores it as a full-quality JPEG under cacheDir.
     * The path is returned even if drawing or writing failed, so readers must allow getBitmap to
     * return null. JPEG keeps no alpha channel.
     */
    public static String putJPG(String name, Drawable drawable) {
        String filename = cacheDir() + "/" + name;
        try {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
            drawable.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(filename);
            bitmap.compress(CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return filename;
    }


    /**
     * Context is not stored in the parcel, so a drawer rebuilt by the Parcel constructor has none
     * until this call. With a null drawer or a null context, nothing is changed and the drawer is
     * returned as it is.
     */
    public TextDrawer getDraftTextDrawer(Context context) {
        if (textDrawer != null && context != null) {
            textDrawer.context = context;

            // The parcel holds only the position key and name, and the helper turns them back into
            // a full position. It may return null, which skips the icon setup.
            textDrawer.drawablePosition = DrawablePositionHelper.restore(textDrawer.drawablePosition, context);

            if (textDrawer.drawablePosition != null) {
                // The icon bitmap is loaded from bundled assets. Its bounds scale it to the saved
                // drawable width and height, and then the layout is applied with the saved
                // paddings.
                textDrawer.drawablePosition.setDownloadSource(DownloadSourceUtil.DownloadSource.ASSERT);
                textDrawer.drawablePosition.prepare(context);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), textDrawer.drawablePosition.getIconBitmap());
                drawable.setBounds(0, 0, textDrawer.drawableWidth, textDrawer.drawableHeight);
                textDrawer.setDrawableLayout(drawable, textDrawer.drawablePosition, textDrawer.drawableWidth, textDrawer.drawableHeight, textDrawer.drawablePaddingLeft, textDrawer.drawablePaddingTop, textDrawer.drawablePaddingRight, textDrawer.drawablePaddingBottom);
            }

            // The typeface is built from the restored fontPath, fontName and fontSource. The
            // underliner is then created against this same drawer.
            textDrawer.loadTypeface();
            textDrawer.underliner = new Underliner(textDrawer);

        }
        return textDrawer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every slot is written even when the drawer is null, using fixed defaults (null, empty
        // string, white, 0, alpha 255), so the reader's sequence of reads stays the same.
        dest.writeParcelable(textDrawer != null ? textDrawer.getAlignment() : null, flags);
        dest.writeParcelable(textDrawer != null ? textDrawer.getShadowAlign() : null, flags);
        dest.writeParcelable(textDrawer != null ? textDrawer.getUnderlineStyle() : null, flags);
        dest.writeString(textDrawer != null ? textDrawer.getText() : "");
        dest.writeInt(textDrawer != null ? textDrawer.getColor() : Color.WHITE);
        // The shader bitmap travels as a file path. The name uses the current time in
        // milliseconds and a sequence number, so later saves do not overwrite earlier ones.
        dest.writeString(textDrawer != null ? putJPG("share_" + System.currentTimeMillis() + "_" + fileSeq.getAndIncrement(), textDrawer.getShaderBitmap()) : "");

        dest.writeParcelable(textDrawer != null ? textDrawer.getBounds() : null, flags);
        dest.writeParcelableArray(textDrawer != null ? textDrawer.getAlignedRects() : null, flags);
        dest.writeParcelableArray(textDrawer != null ? textDrawer.getCharRects() : null, flags);
        // The count goes ahead of the array because the reader allocates its array from it.
        // Parcel.readStringArray into an existing array needs matching lengths, and both values
        // come from the same getLines result.
        dest.writeInt(textDrawer != null && textDrawer.getLines() != null ? textDrawer.getLines().length : 0);
        dest.writeStringArray(textDrawer != null && textDrawer.getLines() != null ? textDrawer.getLines() : new String[0]);
        dest.writeInt(textDrawer != null && textDrawer.isWrapping() ? 1 : 0);
        dest.writeInt(textDrawer != null && textDrawer.isMultiLine() ? 1 : 0);
        dest.writeInt(textDrawer != null && textDrawer.isAutoSize() ? 1 : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getShadowRadius() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getShadowDx() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getShadowDy() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getTraceWidth() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getLineSpacing() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getLetterSpacing() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getPadding() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getExtraWidth() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getTracking() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getFillColor() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getMaxHeightValue() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getBaseline() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.getRowSpacing() : 0);
        dest.writeInt(textDrawer != null && textDrawer.hasDrawable() ? 1 : 0);

        dest.writeInt(textDrawer != null ? textDrawer.drawableWidth : 0);
        dest.writeInt(textDrawer != null ? textDrawer.drawableHeight : 0);
        dest.writeInt(textDrawer != null ? textDrawer.drawablePaddingLeft : 0);
        dest.writeInt(textDrawer != null ? textDrawer.drawablePaddingTop : 0);
        dest.writeInt(textDrawer != null ? textDrawer.drawablePaddingRight : 0);
        dest.writeInt(textDrawer != null ? textDrawer.drawablePaddingBottom : 0);
        // Only the key and name of the icon position are saved; getDraftTextDrawer rebuilds the
        // rest from them.
        dest.writeString(textDrawer != null && textDrawer.drawablePosition != null ? textDrawer.drawablePosition.getPositionKey() : "");
        dest.writeString(textDrawer != null && textDrawer.drawablePosition != null ? textDrawer.drawablePosition.getName() : "");

        //imager
        dest.writeParcelable(textDrawer != null && textDrawer.imager != null ? textDrawer.imager.getBounds() : null, flags);
        // Images are written as a count followed by one path-then-parcelable pair per drawable.
        // The index i in the file name keeps the files of one save apart.
        dest.writeInt(textDrawer != null && textDrawer.imager != null && textDrawer.imager.getDrawables() != null ? textDrawer.imager.getDrawables().
                size() : 0);
        if (textDrawer != null && textDrawer.imager != null && textDrawer.imager.getDrawables() != null) {
            for (int i = 0; i < textDrawer.imager.getDrawables().size(); i++) {
                dest.writeString(putJPG("d_" + System.currentTimeMillis() + "_" + fileSeq.getAndIncrement() + "_" + i, textDrawer.imager.getDrawables().get(i).drawable));
                dest.writeParcelable(textDrawer.imager.getDrawables().get(i), flags);
            }
        }
        dest.writeInt(textDrawer != null && textDrawer.imager != null ? textDrawer.imager.getAlpha() : 255);
        // The whole process-wide KeyValueStore is saved with each drawer, as a count followed by
        // key and value pairs.
        Map<Integer, Integer> maps = KeyValueStore.getInstance().getAll();
        dest.writeInt(maps != null ? maps.size() : 0);
        if (maps != null) {
            for (Integer i : maps.keySet()) {
                dest.writeInt(i);
                dest.writeInt(maps.get(i));
            }
        }
        // Only one text size is written; the reader applies it to both the fill paint and the
        // outline paint.
        dest.writeFloat(textDrawer != null ? textDrawer.paint.getTextSize() : 0);
        dest.writeInt(textDrawer != null ? textDrawer.outlinePaint.
                getColor() : Color.WHITE);
        dest.writeString(textDrawer != null ? textDrawer.fontPath : "");
        dest.writeString(textDrawer != null ? textDrawer.fontName : "");
        dest.writeInt(textDrawer != null ? textDrawer.fontSource : 0);

    }

    /**
     * Reads in the exact order of writeToParcel; adding or moving a field on only one side shifts
     * every later read. Fields are assigned directly, so paint state that depends on them is set
     * by hand: color, shader, stroke width and text size.
     */
    protected TextDrawSaver(Parcel in) {
        textDrawer = new TextDrawer();
        textDrawer.alignment = in.readParcelable(TextDrawer.TEXTALIGN.class.getClassLoader());
        textDrawer.shadowAlign = in.readParcelable(TextDrawer.SHADOWALIGN.class.getClassLoader());
        textDrawer.underlineStyle = in.readParcelable(TextDrawer.UNDERLINES_STYLE.class.getClassLoader());
        textDrawer.text = in.readString();
        textDrawer.color = in.readInt();
        textDrawer.paint.setColor(textDrawer.color);
        // An unreadable or missing file yields null here, and the paint is then left without a
        // shader.
        textDrawer.shaderBitmap = getBitmap(in.readString());
        if (textDrawer.shaderBitmap != null && !textDrawer.shaderBitmap.isRecycled()) {
            // MIRROR tiling repeats the shader bitmap, flipped at each edge, when the text area is
            // larger than the image.
            Shader shader = new BitmapShader(textDrawer.shaderBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
            textDrawer.paint.setShader(shader);
        }
        textDrawer.bounds = in.readParcelable(Rect.class.getClassLoader());
        Parcelable[] parcelables = in.readParcelableArray(Rect.class.getClassLoader());
        // A null array written by the writer comes back as null, and alignedRects then keeps its
        // initial value.
        if (parcelables != null) {
            textDrawer.alignedRects = new Rect[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                textDrawer.alignedRects[i] = (Rect) parcelables[i];
            }
        }
        parcelables = in.readParcelableArray(Rect.class.getClassLoader());
        if (parcelables != null) {
            textDrawer.charRects = new Rect[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                textDrawer.charRects[i] = (Rect) parcelables[i];
            }
        }
        // The array is sized by the count written earlier, so readStringArray's length check
        // passes. A null lines array was sent as 0 and an empty array.
        textDrawer.lines = new String[in.readInt()];

        in.readStringArray(textDrawer.lines);
        textDrawer.wrapping = in.readInt() == 1 ? true : false;
        textDrawer.multiLine = in.readInt() == 1 ? true : false;
        textDrawer.autoSize = in.readInt() == 1 ? true : false;
        textDrawer.shadowRadius = in.readInt();
        textDrawer.shadowDx = in.readInt();
        textDrawer.shadowDy = in.readInt();
        // Called only after the radius and offsets are read, so the alignment is applied with the
        // restored shadow values.
        textDrawer.setShadowAlign(textDrawer.shadowAlign);
        textDrawer.traceWidth = in.readInt();
        textDrawer.outlinePaint.setStrokeWidth(textDrawer.traceWidth);
        textDrawer.lineSpacing = in.readInt();
        textDrawer.letterSpacing = in.readInt();
        textDrawer.padding = in.readInt();
        textDrawer.extraWidth = in.readInt();
        textDrawer.tracking = in.readInt();
        textDrawer.fillColor = in.readInt();
        textDrawer.maxHeight = in.readInt();
        textDrawer.baseline = in.readInt();
        textDrawer.rowSpacing = in.readInt();
        textDrawer.hasDrawable = in.readInt() == 1 ? true : false;
        textDrawer.drawableWidth = in.readInt();
        textDrawer.drawableHeight = in.readInt();
        textDrawer.drawablePaddingLeft = in.readInt();
        textDrawer.drawablePaddingTop = in.readInt();
        textDrawer.drawablePaddingRight = in.readInt();
        textDrawer.drawablePaddingBottom = in.readInt();

        // A bare position holding only key and name is always created, even from empty strings.
        // getDraftTextDrawer resolves it later.
        textDrawer.drawablePosition = new DrawablePosition();
        textDrawer.drawablePosition.setPositionKey(in.readString());
        textDrawer.drawablePosition.setName(in.readString());


        textDrawer.imager.bounds = in.readParcelable(Rect.class.getClassLoader());
        int size = in.readInt();
        // Entries whose JPEG fails to decode, or whose parcelable is null, are dropped, so the
        // restored list can be shorter than size.
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = getBitmap(in.readString());
            // always consumed so the following fields stay aligned
            Imager.ImagerDrawable scimager = in.readParcelable(Imager.ImagerDrawable.class.getClassLoader());
            if (bitmap != null && !bitmap.isRecycled()) {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                if (scimager != null) {
                    scimager.drawable = drawable;
                    textDrawer.imager.drawables.add(scimager);
                }
            }

        }
        textDrawer.imager.setAlpha(in.readInt());

        size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            int value = in.readInt();

            // Entries go into the existing store, so keys already present are overwritten and all
            // others are kept.
            KeyValueStore.getInstance().put(key, value);
        }

        float textsize = in.readFloat(); //外描直接使用内文的textSize 不再写入读出
        textDrawer.paint.setTextSize(textsize);
        textDrawer.outlinePaint.setTextSize(textsize);
        textDrawer.outlinePaint.setColor(in.readInt());
        textDrawer.fontPath = in.readString();
        textDrawer.fontName = in.readString();
        textDrawer.fontSource = in.readInt();

    }

    public static final Creator<TextDrawSaver> CREATOR = new Creator<TextDrawSaver>() {
        @Override
        public TextDrawSaver createFromParcel(Parcel in) {
            return new TextDrawSaver(in);
        }

        @Override
        public TextDrawSaver[] newArray(int size) {
            return new TextDrawSaver[size];
        }
    };

    /**
     * Bitmap variant of putJPG. The stream is closed by try-with-resources, and the path is
     * returned even if compressing fails; a null bitmap throws inside the try and is only logged.
     */
    public static String putJPG(String name, Bitmap bitmap) {
        String filename = cacheDir() + "/" + name;
        try (FileOutputStream out = new FileOutputStream(filename)) {
            bitmap.compress(CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return filename;
    }
}
