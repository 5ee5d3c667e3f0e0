/*
 * Builds a GPUImage filter chain for each GPUFilterType look and renders bitmaps through such
 * chains off screen. createFilter turns a type into one drawable filter: a plain pass-through for
 * NOFILTER, otherwise a FilterGroup over the list filtersFor returns. applyFilter hands that
 * filter to filterBitmap, which draws the bitmap once into a PixelBuffer, reads the pixels back
 * and then frees the GL objects. filtersFor puts each look together from small helpers: chain,
 * curves, points and vignette. No state is kept between calls.
 */
package org.ixvoro.instafilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

import org.ixvoro.sys.filter.gpu.GPUFilterType;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;

/**
 * Builds the filter for each GPUFilterType from GPUImage's colour filters, and renders a bitmap
 * through a filter off screen.
 */
public class GpuFilterApplier {

    /**
     * Everything here is static, and the private constructor keeps the class from being
     * instantiated.
     */
    private GpuFilterApplier() {
    }

    /**
     * The filter for type: a pass-through filter for NOFILTER, otherwise a FilterGroup of
     * {@link #filtersFor}. Each call builds new filters.
     */
    public static GPUImageFilter createFilter(Context context, GPUFilterType type) {
        // NOFILTER returns before the switch, so it gets a single pass-through filter rather than
        // a group around one.
        if (type == GPUFilterType.NOFILTER) {
            return new GPUImageFilter();
        }
        return new FilterGroup(filtersFor(type));
    }

    /** The bitmap with type's look, as a new bitmap of the same size. */
    public static Bitmap applyFilter(Context context, Bitmap bitmap, GPUFilterType type) {
        // The filter built here serves only this render, because filterBitmap destroys it when it
        // is done.
        return filterBitmap(bitmap, createFilter(context, type));
    }

    /**
     * Renders bitmap through filter in an off-screen GL surface of the bitmap's size and returns
     * the result; the filter's GL objects are freed afterwards and rebuilt if it is drawn again.
     */
    public static Bitmap filterBitmap(Bitmap bitmap,
                                      jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter filter) {
        // The renderer draws the bitmap as a texture through the filter, and the PixelBuffer gives
        // it a GL surface exactly the bitmap's size, so the output has the same dimensions as the
        // input.
        GPUImageRenderer renderer = new GPUImageRenderer(filter);
        PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        buffer.setRenderer(renderer);
        // false leaves the caller's bitmap unrecycled. InstaFilter relies on this when it recycles
        // its own decoded picture only after the render.
        renderer.setImageBitmap(bitmap, false);
        // Draws the frame and copies the pixels into a new bitmap.
        Bitmap result = buffer.getBitmap();
        // The filter's program and the image texture are deleted while the buffer's GL context
        // still exists, so buffer.destroy must come last.
        filter.destroy();
        renderer.deleteImage();
        buffer.destroy();
        return result;
    }

    /**
     * The chain of GPUImage filters for a look, in drawing order. Curves are control points
     * (input, output) on 0..1; colour values are GPUImage's (saturation and contrast 1 = as is,
     * brightness 0 = as is, white balance 5000 K = as is).
     */
    static List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> filtersFor(GPUFilterType type) {
        // Types without a case, NOFILTER among them, reach the default pass-through. Each branch
        // builds new filter instances, so two calls never share GL state.
        switch (type) {
            // Colour looks.
            case LOFI:
                // Saturation and contrast each rise by 30 percent. The vignette is last in the
                // list, so it darkens the edges after the colours are boosted.
                return chain(new GPUImageSaturationFilter(1.3f), new GPUImageContrastFilter(1.3f), vignette());
            case XPRO2:
                // Red follows an S curve: 0.25 falls to 0.2 and 0.75 rises to 0.85. Green is
                // milder, with 0.75 rising to 0.8. Blue maps 0 to 0.12 and 1 to 0.88, squeezing
                // its range so that blacks turn bluish and whites lose blue.
                return chain(curves(null, points(0, 0, 0.25f, 0.2f, 0.75f, 0.85f, 1, 1),
                        points(0, 0, 0.25f, 0.2f, 0.75f, 0.8f, 1, 1), points(0, 0.12f, 1, 0.88f)), vignette());
            case Y1977:
                // The composite curve lifts pure black to 0.08, red midtones go from 0.5 to 0.6,
                // and the RGB filter then scales red by 1.1 and green by 0.95.
                return chain(curves(points(0, 0.08f, 1, 1), points(0, 0.15f, 0.5f, 0.6f, 1, 1), null, null),
                        new GPUImageRGBFilter(1.1f, 0.95f, 1.0f));
            case EARLYBIRD:
                return chain(new GPUImageSepiaToneFilter(0.4f), curves(points(0, 0.1f, 1, 0.95f), null, null, null),
                        vignette());
            case SUTRO:
                // This vignette starts at 0.25 and ends at 0.7, so it darkens closer to the centre
                // than vignette() does, which runs from 0.3 to 0.75.
                return chain(new GPUImageSaturationFilter(0.7f), new GPUImageRGBFilter(1.0f, 0.9f, 1.0f),
                        new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0, 0, 0}, 0.25f, 0.7f));
            case Y1970:
                return chain(curves(points(0, 0.12f, 1, 0.92f), null, null, null), new GPUImageRGBFilter(1.1f, 1.0f, 0.85f));
            case Y1975:
                return chain(curves(points(0, 0.1f, 0.5f, 0.55f, 1, 0.9f), null, null, null),
                        new GPUImageRGBFilter(1.0f, 1.05f, 0.9f), new GPUImageSaturationFilter(0.85f));
            case KELVIN:
                // 7500 K sits 2500 above the neutral 5000 K. SHIRLEY and SOPHIA move the same way
                // by less, and INGRID's 4500 K moves the other way.
                return chain(new GPUImageWhiteBalanceFilter(7500f, 0f), new GPUImageSaturationFilter(1.2f));
            case HEFE:
                return chain(new GPUImageContrastFilter(1.3f), new GPUImageSaturationFilter(1.2f),
                        new GPUImageRGBFilter(1.05f, 1.0f, 0.9f), vignette());
            case TOASTER:
                return chain(new GPUImageRGBFilter(1.15f, 0.95f, 0.85f), curves(points(0, 0.1f, 1, 1), null, null, null),
                        new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.3f, 0.1f, 0}, 0.3f, 0.75f));
            case BRANNAN:
                return chain(new GPUImageContrastFilter(1.4f), new GPUImageSaturationFilter(0.7f),
                        new GPUImageRGBFilter(1.05f, 1.05f, 0.9f));
            case NASHVILLE:
                return chain(curves(points(0, 0.15f, 1, 1), null, null, null), new GPUImageRGBFilter(1.1f, 0.95f, 1.05f),
                        new GPUImageContrastFilter(0.9f));
            case VALENCIA:
                return chain(curves(points(0, 0.1f, 1, 0.95f), null, null, null), new GPUImageRGBFilter(1.08f, 1.0f, 0.92f),
                        new GPUImageSaturationFilter(0.9f));
            case AMARO:
                return chain(new GPUImageBrightnessFilter(0.08f), new GPUImageContrastFilter(1.1f),
                        new GPUImageSaturationFilter(1.1f));
            case WALDEN:
                return chain(new GPUImageBrightnessFilter(0.1f), new GPUImageSaturationFilter(0.8f),
                        new GPUImageRGBFilter(1.05f, 1.05f, 0.85f));
            case HUDSON:
                return chain(new GPUImageRGBFilter(0.9f, 1.0f, 1.15f), new GPUImageContrastFilter(1.1f));
            case MAYFAIR:
                return chain(new GPUImageRGBFilter(1.08f, 1.0f, 1.0f), new GPUImageSaturationFilter(1.1f), vignette());
            case RISE:
                return chain(new GPUImageContrastFilter(0.85f), new GPUImageBrightnessFilter(0.05f),
                        new GPUImageRGBFilter(1.05f, 1.0f, 0.95f));
            case SIERRA:
                return chain(curves(points(0, 0.1f, 0.5f, 0.5f, 1, 0.9f), null, null, null),
                        new GPUImageSaturationFilter(0.85f));
            // Curve looks.
            case F6:
                // Composite midtones go from 0.5 to 0.56 and red from 0.5 to 0.6, while the end
                // points stay at 0 and 1, so blacks and whites are unchanged.
                return chain(curves(points(0, 0, 0.5f, 0.56f, 1, 1), points(0, 0, 0.5f, 0.6f, 1, 1), null, null));
            case F10:
                return chain(curves(null, points(0, 0.05f, 0.5f, 0.55f, 1, 0.95f), points(0, 0, 0.5f, 0.45f, 1, 0.9f),
                        points(0, 0, 0.5f, 0.38f, 1, 0.8f)));
            case F13:
                return chain(curves(points(0, 0.15f, 0.5f, 0.6f, 1, 1), null, null, points(0, 0.1f, 1, 1)),
                        new GPUImageSaturationFilter(0.9f));
            case F4:
                return chain(curves(null, points(0, 0, 0.5f, 0.45f, 1, 0.95f), null, points(0, 0.08f, 0.5f, 0.58f, 1, 1)));
            // Black and white looks.
            case CHARMES:
                return chain(new GPUImageGrayscaleFilter(), new GPUImageContrastFilter(1.2f));
            case GINGHAM:
                return chain(new GPUImageGrayscaleFilter(), curves(points(0, 0.12f, 1, 0.92f), null, null, null));
            case WILLOW:
                // Intensity 1.0 gives the full monochrome result tinted by this colour, with no
                // mix of the original.
                return chain(new GPUImageMonochromeFilter(1.0f, new float[]{0.75f, 0.7f, 0.85f, 1.0f}));
            case ASHBY:
                return chain(new GPUImageMonochromeFilter(1.0f, new float[]{0.7f, 0.75f, 0.9f, 1.0f}),
                        new GPUImageContrastFilter(1.1f));
            case BWRetro:
                return chain(new GPUImageSepiaToneFilter(0.8f), curves(points(0, 0.08f, 1, 0.94f), null, null, null));
            case CLARENDON:
                return chain(new GPUImageGrayscaleFilter(), new GPUImageContrastFilter(1.4f));
            case INKWELL:
                return chain(new GPUImageGrayscaleFilter());
            case DOGPATCH:
                // Contrast 1.6 followed by brightness -0.05 gives a hard, slightly darkened grey.
                return chain(new GPUImageGrayscaleFilter(), new GPUImageContrastFilter(1.6f),
                        new GPUImageBrightnessFilter(-0.05f));
            // Camera looks.
            case SURI:
                return chain(new GPUImageBrightnessFilter(0.05f), new GPUImageRGBFilter(1.05f, 1.0f, 1.02f));
            case TAYLOR:
                return chain(new GPUImageSaturationFilter(1.15f), new GPUImageRGBFilter(1.06f, 1.0f, 0.94f));
            case MONROE:
                return chain(new GPUImageBrightnessFilter(0.08f), new GPUImageRGBFilter(1.08f, 0.98f, 1.0f),
                        new GPUImageContrastFilter(0.95f));
            case SHIRLEY:
                return chain(new GPUImageWhiteBalanceFilter(6000f, 0f), new GPUImageSaturationFilter(1.1f));
            case HEPBURN:
                return chain(curves(points(0, 0.06f, 1, 0.96f), null, null, null), new GPUImageSaturationFilter(0.9f));
            case LILIANE:
                return chain(new GPUImageRGBFilter(0.97f, 1.0f, 1.06f), new GPUImageContrastFilter(1.1f));
            case ALSA:
                return chain(new GPUImageSaturationFilter(1.3f));
            case GARBO:
                return chain(new GPUImageGrayscaleFilter(), new GPUImageContrastFilter(1.15f));
            case INGRID:
                return chain(new GPUImageWhiteBalanceFilter(4500f, 0f), new GPUImageBrightnessFilter(0.04f));
            case MIHO:
                return chain(new GPUImageSepiaToneFilter(0.3f), new GPUImageContrastFilter(1.05f));
            case BETTY:
                return chain(curves(points(0, 0.08f, 1, 1), null, null, null), new GPUImageRGBFilter(1.06f, 0.98f, 1.04f));
            case SOPHIA:
                return chain(new GPUImageWhiteBalanceFilter(6500f, 0f), new GPUImageContrastFilter(1.1f));
            case VIVIEN:
                return chain(new GPUImageSaturationFilter(1.25f), new GPUImageContrastFilter(1.1f));
            case AUDREY:
                return chain(curves(points(0, 0.1f, 1, 0.95f), null, null, null), new GPUImageBrightnessFilter(0.03f));
            default:
                // One pass-through filter, so the group still has something to draw.
                return chain(new jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter());
        }
    }

    private static List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> chain(
            jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter... filters) {
        // Arrays.asList is fixed-size, so copying into an ArrayList gives callers a list they can
        // add to or remove from.
        return new ArrayList<>(Arrays.asList(filters));
    }

    /** A black vignette from 0.3 to 0.75 of the distance to the corners. */
    private static GPUImageVignetteFilter vignette() {
        // Centred black vignette: the shading starts at 0.3 and reaches full black at 0.75 of the
        // distance from the centre.
        return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0, 0, 0}, 0.3f, 0.75f);
    }

    /** A tone curve; a null curve keeps GPUImage's straight line for that channel. */
    private static GPUImageToneCurveFilter curves(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue) {
        // Only the channels that are passed are set. A channel passed as null keeps GPUImage's
        // straight line, so the composite curve can be used on its own or with per-channel curves.
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        if (rgb != null) {
            filter.setRgbCompositeControlPoints(rgb);
        }
        if (red != null) {
            filter.setRedControlPoints(red);
        }
        if (green != null) {
            filter.setGreenControlPoints(green);
        }
        if (blue != null) {
            filter.setBlueControlPoints(blue);
        }
        return filter;
    }

    /** Pairs of (input, output). */
    private static PointF[] points(float... xy) {
        // Integer division pairs the values in order, so points(0, 0, 0.5f, 0.56f, 1, 1) gives (0,
        // 0), (0.5, 0.56) and (1, 1). An odd trailing value is dropped.
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }
}
