/*
 * Finds spots brighter than their surroundings in an NV21 camera frame or an ARGB bitmap and
 * returns each as a float array of centre luma, two 0–1 coordinates and a packed colour. Both
 * collectors walk a grid whose step is the image size divided by scalex. At each grid point they
 * compare the mean luma of a small centre box against the mean of twelve samples taken at the
 * corners of three boxes sized by scaleSteps. A point is kept only when its centre beats that
 * surrounding mean by more than tolerance and also exceeds averagelumin. averageU, averageV and
 * luma supply the colour and brightness inputs.
 */
package camera.best.libkirakriacamera.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class PixelSampler {

    public static float sampleLimit = 160f;
    public static float blockSize = 35;
    public static float minScale = 1f;
    public static float maxScale = 100f;
    /**
     * Box half-sizes as fractions of the grid step. Three entries with four corners each give the
     * twelve samples that the divisions by 12 below match.
     */
    public static float[] scaleSteps = {1f,.6f,.2f};

    /**
     * data holds width*height luma bytes, followed by interleaved chroma pairs (NV21): one row of
     * width bytes per two luma rows, first byte V, second U. scalex must leave passXchunk and
     * passYchunk at 1 or more, or a loop never advances. For example, width 640 and scalex 16 give
     * a step of 40.
     */
    public static List<float[]> collectYuvPoints(int width,int height,byte[] data, float averagelumin, float scalex, float passchunk, float tolerance,boolean reverse,boolean fixhorizontal) {
        int x,y,x0,x1,y0,y1;
        float surroundLuma = 0f;
        List<float[]> datas = new ArrayList<float[]>();
        // Grid steps per axis; for example, width 640, height 480 and scalex 16 give 40 and 30,
        // which makes 16 columns by 16 rows, or 256 grid points.
        float _passXchunk = (float)width/scalex;
        float _passYchunk = (float)height/scalex;
        int passXchunk = (int)_passXchunk;
        int passYchunk = (int)_passYchunk;
        int r=0,g=0,b=0,rgb=0,u=0,v=0;
        int lu,ru,ld,rd;
        int mu,mr,md,mrd;
        int centerlumin;
        int yval,u128,v128;
        float y144;
        float pointX,pointY;
        for (y = 0; y < height; y += passYchunk) {
            for (x = 0; x < width; x += passXchunk) {
                surroundLuma = 0;
                for (float scale : scaleSteps) {
                    //x0~x1,y0~y1
                    x0 = (int) ((float) x - passXchunk * scale < 0 ? 0 : (float) x - passXchunk * scale);
                    x1 = (int) ((float) x + passXchunk * scale > width - passXchunk * scale ? width - passXchunk * scale : (float) x + passXchunk * scale); //might pass pixel

                    y0 = (int) ((float) y - passYchunk * scale < 0 ? 0 : (float) y - passYchunk * scale);
                    y1 = (int) ((float) y + passYchunk * scale > height - passYchunk * scale ? height - passYchunk * scale : (float) y + passYchunk * scale); //might pass pixel
                    try {
                        //left-upper,right-upper,left-down,right-down
                        lu = 0 + (data[x0 + y0 * width] & 0xff);
                        ru = 0 + (data[x1 + y0 * width] & 0xff);
                        ld = 0 + (data[x0 + y1 * width] & 0xff);
                        rd = 0 + (data[x1 + y1 * width] & 0xff);
                        // An out-of-range read drops that scale's four samples, but the division
                        // below still uses 12, which lowers the mean.
                        surroundLuma += lu + ru + ld + rd;
                    } catch (IndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }
                }
                // 12 is four corners times three scales; the quotient is truncated to a whole
                // number and kept as a float.
                surroundLuma = (int)(surroundLuma/12f);
                // center
                x0 = (int) ((float) x - passchunk < 0 ? 0 : (float) x - passchunk);
                x1 = (int) ((float) x + passchunk > width - passchunk ? width - passchunk : (float) x + passchunk); //might pass pixel

                y0 = (int) ((float) y - passchunk < 0 ? 0 : (float) y - passchunk);
                y1 = (int) ((float) y + passchunk > height - passchunk ? height - passchunk : (float) y + passchunk); //might pass pixel
                try {
                    mu = 0 + (data[x0 + y0 * width] & 0xff);
                    mr = 0 + (data[x1 + y0 * width] & 0xff);
                    md = 0 + (data[x0 + y1 * width] & 0xff);
                    mrd = 0 + (data[x1 + y1 * width] & 0xff);
                    centerlumin = (mu + mr + md + mrd )>>2;
                } catch (IndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                    // A centre of 0 fails the averagelumin test whenever averagelumin is 0 or
                    // more, so the point is skipped.
                    centerlumin = 0;
                }

                if((float)centerlumin>(surroundLuma+tolerance) && (float)centerlumin>averagelumin ) {
                    u = averageU(data, x, y, passXchunk, passYchunk, width, height);
                    v = averageV(data, x, y, passXchunk, passYchunk, width, height);

                    //YUV to RGB
                    yval = (int) surroundLuma;
                    if (yval < 16) yval = 16;
                    y144 = (yval - 16) * 1.164f;
                    u128 = u - 128;
                    v128 = v - 128;
                    r = Math.round(y144 + 1.596f * v128);
                    g = Math.round(y144 - 0.813f * v128 - 0.391f * u128);
                    b = Math.round(y144 + 2.018f * u128);
                    if (r < 0) r = 0;
                    else if (r > 255) r = 255;
                    if (g < 0) g = 0;
                    else if (g > 255) g = 255;
                    if (b < 0) b = 0;
                    else if (b > 255) b = 255;

                    // Red sits in the low byte and blue at bits 16–23, with alpha on top, unlike
                    // the ARGB order in collectBitmapPoints; pure red packs as 0xFF0000FF.
                    rgb = r + (g << 8) + (b << 16) + (0xff << 24);

                    if ((float)centerlumin>(surroundLuma+tolerance) && (float)centerlumin>averagelumin ) {
                        // first value is taken from the row, second from the column
                        if (reverse) {
                            // By default the row maps to the flipped first coordinate and the
                            // column to the second, so x = 0, y = 0 gives (1, 0). With reverse and
                            // fixhorizontal neither coordinate is flipped; with reverse alone both
                            // are.
                            if (fixhorizontal) {
                                pointX = (float) y / height;
                                pointY = (float) x / width;
                            } else {
                                pointX = 1f - (float) y / height;
                                pointY = 1f - (float) x / width;
                            }
                        } else {
                            pointX = 1f - (float) y / height;
                            pointY = (float) x / width;
                        }
                        // Holds centre luma (0–255), the two coordinates and the colour int
                        // converted to float.
                        datas.add(new float[]{(float) centerlumin, pointX, pointY, rgb});
                    }
                }
            }
        }
        return datas;

    }
    /**
     * Runs the same brightness test on a bitmap through getPixel and luma. Here there is no index
     * guard, the colour is averaged directly from the twelve ring pixels, and the coordinates are
     * x/width then y/height, unflipped.
     */
    public static List<float[]> collectBitmapPoints(Bitmap bitmap, float averagelumin, float scalex, float passchunk, float tolerance)
    {
        int x,y,x0,x1,y0,y1;
        float surroundLuma = 0f;
        List<float[]> datas = new ArrayList<float[]>();
        int width =  bitmap.getWidth();
        int height = bitmap.getHeight();

        float _passXchunk = (float)width/scalex;
        float _passYchunk = (float)height/scalex;
        int passXchunk = (int)_passXchunk;
        int passYchunk = (int)_passYchunk;
        int red=0,green=0,blue=0,r=0,g=0,b=0, pixel;
        int centerlumin;
        float pointX,pointY;
        for(y=0;y<height;y+=passYchunk)
        {
            for(x=0;x<width;x+=passXchunk)
            {
                surroundLuma = 0;
                for(float scale : scaleSteps) {
                    //x0~x1,y0~y1
                    x0 = (int)((float) x - passXchunk*scale<0?0: (float) x - passXchunk*scale);
                    x1 = (int)((float) x + passXchunk*scale>width-passXchunk*scale?width-passXchunk*scale: (float) x + passXchunk*scale); //might pass pixel

                    y0 = (int)((float) y - passYchunk*scale<0?0: (float) y - passYchunk*scale);
                    y1 = (int)((float) y + passYchunk*scale>height-passYchunk*scale?height-passYchunk*scale: (float) y + passYchunk*scale); //might pass pixel

                    //left-upper,right-upper,left-down,right-down
                    surroundLuma += luma( bitmap.getPixel(x0,y0)) + luma(bitmap.getPixel(x1,y0)) + luma(bitmap.getPixel(x0,y1)) + luma(bitmap.getPixel(x1,y1));
                }
                surroundLuma = (int)(surroundLuma/12f);
                // center
                //x0~x1,y0~y1
                x0 = (int)((float) x - passchunk<0?0: (float) x - passchunk);
                x1 = (int)((float) x + passchunk>width-passchunk?width-passchunk: (float) x + passchunk); //might pass pixel

                y0 = (int)((float) y - passchunk<0?0: (float) y - passchunk);
                y1 = (int)((float) y + passchunk>height-passchunk?height-passchunk: (float) y + passchunk); //might pass pixel

                //left-upper,right-upper,left-down,right-down
                centerlumin = luma( bitmap.getPixel(x0,y0)) + luma(bitmap.getPixel(x1,y0)) + luma(bitmap.getPixel(x0,y1)) + luma(bitmap.getPixel(x1,y1));
                // Divides the four-corner sum by 4; for example, 200+210+190+200 = 800 gives 200.
                centerlumin = (centerlumin)>>2;
                if((float)centerlumin>(surroundLuma+tolerance) && (float)centerlumin>averagelumin ) {
                    red = 0;
                    green = 0;
                    blue = 0;
                    for (float scale : scaleSteps) {
                        x0 = (int)((float) x - passXchunk*scale<0?0: (float) x - passXchunk*scale);
                        x1 = (int)((float) x + passXchunk*scale>width-passXchunk*scale?width-passXchunk*scale: (float) x + passXchunk*scale); //might pass pixel

                        y0 = (int)((float) y - passYchunk*scale<0?0: (float) y - passYchunk*scale);
                        y1 = (int)((float) y + passYchunk*scale>height-passYchunk*scale?height-passYchunk*scale: (float) y + passYchunk*scale);

                        // Each channel is summed over the same 12 ring corners as surroundLuma, then
                        // divided by 12.
                        red += ((bitmap.getPixel(x0,y0) & 0xFF0000)>>16) + //left-up
                                ((bitmap.getPixel(x1,y0) & 0xFF0000)>>16) + //right-up
                                ((bitmap.getPixel(x0,y1) & 0xFF0000)>>16) + //left-down
                                ((bitmap.getPixel(x1,y1) & 0xFF0000)>>16);  //right-down

                        green += ((bitmap.getPixel(x0,y0) & 0x00FF00)>>8) + //left-up
                                ((bitmap.getPixel(x1,y0) & 0x00FF00)>>8) + //right-up
                                ((bitmap.getPixel(x0,y1) & 0x00FF00)>>8) + //left-down
                                ((bitmap.getPixel(x1,y1) & 0x00FF00)>>8);  //right-down

                        blue += (bitmap.getPixel(x0,y0) & 0x0000FF) + //left-up
                                (bitmap.getPixel(x1,y0) & 0x0000FF) + //right-up
                                (bitmap.getPixel(x0,y1) & 0x0000FF) + //left-down
                                (bitmap.getPixel(x1,y1) & 0x0000FF);  //right-down
                    }
                    r = (int)((float)red/12f);
                    g = (int)((float)green/12f);
                    b = (int)((float)blue/12f);

                    if(r<0)r=0;else if(r>255)r=255;
                    if(g<0)g=0;else if(g>255)g=255;
                    if(b<0)b=0;else if(b>255)b=255;
                    // Standard ARGB order; pure red packs as 0xFFFF0000.
                    pixel = b |
                            (g << 8)|
                            (r << 16)|
                            (0xff << 24);
                    pointX = (float) x/width;
                    pointY = (float) y/height;
                    //lumin:0~255, location:0~1f,0~1f, color:argb
                    datas.add(new float[]{(float)centerlumin,pointX,pointY,pixel});
                }
            }
        }
        return datas;
    }
    /**
     * Average U over the 12 ring corners. y/2 selects the chroma row. x & ~1 aligns to the start
     * of a V,U pair; for example, x0 = 41 reads offset 40 for V and 41 for U.
     */
    static private int averageU(byte[] data,int x,int y,int passXchunk,int passYchunk,int width,int height)
    {
        int x0,x1,y0,y1, sumU=0,u=0,uv0=0,uv1=0;
        for(float scale : scaleSteps) {
            x0 = (int)((float) x - passXchunk*scale<0?0: (float) x - passXchunk*scale);
            x1 = (int)((float) x + passXchunk*scale>width-passXchunk*scale?width-passXchunk*scale: (float) x + passXchunk*scale); //might pass pixel

            y0 = (int)((float) y - passYchunk*scale<0?0: (float) y - passYchunk*scale);
            y1 = (int)((float) y + passYchunk*scale>height-passYchunk*scale?height-passYchunk*scale: (float) y + passYchunk*scale);

            // interleaved chroma plane after the luma plane, one chroma row per two luma rows
            uv0 = width*height + width*(y0/2);
            sumU += (data[uv0+(x0&0xfffffffe)+1] & 0xff) + //left-up U
                    (data[uv0+(x1&0xfffffffe)+1] & 0xff);  //right-up U

            uv1 = width * height + width * (y1 / 2);
            sumU +=
                    (data[(x0&0xfffffffe) + uv1 + 1] & 0xff) +  //left-down U
                    (data[(x1&0xfffffffe) + uv1 + 1] & 0xff);  //right-down U
        }
        u = sumU;
        // The divisor follows scaleSteps.length, so it is 12 for three entries; a sum of 1560
        // gives 130.
        sumU = (int)((float)u/(4f*scaleSteps.length));
        return sumU;
    }
    /**
     * Mirrors averageU but reads the first byte of each pair, which is V in NV21.
     */
    static private int averageV(byte[] data,int x,int y,int passXchunk,int passYchunk,int width,int height)
    {
        int x0,x1,y0,y1, sumV=0,v=0,uv0=0,uv1=0;
        for(float scale : scaleSteps) {
            x0 = (int)((float) x - passXchunk*scale<0?0: (float) x - passXchunk*scale);
            x1 = (int)((float) x + passXchunk*scale>width-passXchunk*scale?width-passXchunk*scale: (float) x + passXchunk*scale); //might pass pixel

            y0 = (int)((float) y - passYchunk*scale<0?0: (float) y - passYchunk*scale);
            y1 = (int)((float) y + passYchunk*scale>height-passYchunk*scale?height-passYchunk*scale: (float) y + passYchunk*scale);

            // interleaved chroma plane after the luma plane, one chroma row per two luma rows
            uv0 = width*height + width*(y0/2);
            sumV += (data[uv0+(x0&0xfffffffe)+0] & 0xff) + //left-up V
                    (data[uv0+(x1&0xfffffffe)+0] & 0xff);  //right-up V
            uv1 = width * height + width * (y1 / 2);
            sumV += (data[(x0&0xfffffffe) + uv1 + 0] & 0xff) + //left-down V
                    (data[(x1&0xfffffffe) + uv1 + 0] & 0xff);  //right-down V
        }
        v = sumV;
        sumV = (int)((float)v/(4f*scaleSteps.length));
        return sumV;
    }
    /**
     * Integer weights over 128 approximate 0.299, 0.587 and 0.114. They add up to 128, so white
     * (255, 255, 255) gives 255; alpha is masked out.
     */
    static private int luma(int pixel) {
        int ret = 0;
        int r = (pixel & 0xFF0000)>>16;
        int g = (pixel & 0x00FF00)>>8;
        int b = pixel & 0x0000FF;
        //y = 0.299*r+0.587*g+0.114*b
        ret = ((r * 38) + (g * 75) + (b * 15))>>7;
        return ret;
    }
}
