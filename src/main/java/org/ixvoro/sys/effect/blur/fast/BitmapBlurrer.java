package org.ixvoro.sys.effect.blur.fast;

import android.graphics.Bitmap;

/**
 * Stack blur: each pixel becomes a weighted mean of the pixels within radius along a row, then
 * along a column, with weights falling linearly from radius + 1 at the centre to 1 at the ends.
 * Edge pixels are repeated past the border. All four channels are blurred.
 */
public class BitmapBlurrer {

    /**
     * With canReuseInBitmap the (mutable) bitmap is blurred in place and returned; otherwise a
     * blurred copy is returned and the source is left as it was.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        Bitmap out = canReuseInBitmap ? bitmap : bitmap.copy(bitmap.getConfig(), true);
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            blurLine(pixels, tmp, y * w, 1, w, radius);
        }
        for (int x = 0; x < w; x++) {
            blurLine(tmp, pixels, x, w, h, radius);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Blurs the n pixels of src at offset, offset + step, ... into the same places of dst.
     * For pixel i the weighted sum S(i) moves on as S(i + 1) = S(i) - out(i) + in(i), where
     * out(i) sums pixels i - r .. i and in(i) sums pixels i + 1 .. i + r + 1.
     */
    private static void blurLine(int[] src, int[] dst, int offset, int step, int n, int r) {
        int div = (r + 1) * (r + 1);
        long[] sum = new long[4];
        long[] sumOut = new long[4];
        long[] sumIn = new long[4];
        for (int d = -r; d <= r + 1; d++) {
            int p = src[offset + clamp(d, n) * step];
            for (int c = 0; c < 4; c++) {
                int v = channel(p, c);
                if (d <= r) {
                    sum[c] += (long) (r + 1 - Math.abs(d)) * v;
                }
                if (d <= 0) {
                    sumOut[c] += v;
                } else {
                    sumIn[c] += v;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            dst[offset + i * step] = (int) (sum[0] / div) << 24 | (int) (sum[1] / div) << 16
                    | (int) (sum[2] / div) << 8 | (int) (sum[3] / div);
            int leaving = src[offset + clamp(i - r, n) * step];
            int centre = src[offset + clamp(i + 1, n) * step];
            int entering = src[offset + clamp(i + r + 2, n) * step];
            for (int c = 0; c < 4; c++) {
                sum[c] += sumIn[c] - sumOut[c];
                sumOut[c] += channel(centre, c) - channel(leaving, c);
                sumIn[c] += channel(entering, c) - channel(centre, c);
            }
        }
    }

    /** Channel 0 is alpha, then red, green, blue. */
    private static int channel(int pixel, int c) {
        return (pixel >>> (24 - 8 * c)) & 0xff;
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }
}
