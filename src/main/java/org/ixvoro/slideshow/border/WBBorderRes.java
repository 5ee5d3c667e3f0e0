package org.ixvoro.slideshow.border;

import android.graphics.Bitmap;

/**
 * A photo border: either one whole image (IMAGE) or eight asset pieces, four corners and four
 * edges, that BorderRenderer puts together at any size (PIECES).
 */
public class WBBorderRes {

    public enum BorderType {
        IMAGE, PIECES
    }

    private String name;
    private String iconFileName;
    private BorderType borderType;
    private Bitmap borderBitmap;

    String left;
    String right;
    String top;
    String bottom;
    String leftTop;
    String leftBottom;
    String rightTop;
    String rightBottom;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    public BorderType getBorderType() {
        return borderType;
    }

    public void setBorderType(BorderType borderType) {
        this.borderType = borderType;
    }

    /** The whole border image of an IMAGE border. */
    public Bitmap getBorderBitmap() {
        return borderBitmap;
    }

    public void setBorderBitmap(Bitmap borderBitmap) {
        this.borderBitmap = borderBitmap;
    }
}
