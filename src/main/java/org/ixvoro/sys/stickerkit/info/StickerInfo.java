package org.ixvoro.sys.stickerkit.info;

import android.graphics.Bitmap;

/**
 * One sticker written to a PNG for export: its file, its box in output pixels (x, y from the top
 * left) and its placement on the canvas split into scale, rotation and translation matrix values,
 * which StickerCanvasView.addSticker takes back in that form.
 */
public class StickerInfo {
    public int id;
    public float[] scale;
    public float[] rotate;
    public float[] trans;

    private String filePath;
    private int x;
    private int y;
    private int width;
    private int height;
    private Bitmap bitmap;

    public StickerInfo(int id, String filePath, int x, int y, int width, int height, Bitmap bitmap) {
        this.id = id;
        this.filePath = filePath;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
