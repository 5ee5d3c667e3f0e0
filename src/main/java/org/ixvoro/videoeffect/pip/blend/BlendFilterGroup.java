/*
 * Filter chain for the picture-in-picture blend. After the filters passed in come two Gaussian
 * blur passes (direction 0 then 1) when the blur radius is nonzero, then the mask blend, then an
 * overlay. Callers supply the mask and overlay bitmaps, and call updateMaskTransform with the
 * video info and normalized frame rect. That call computes the mask filter's texture scale and
 * translate and rescales the first blur pass to the video's aspect ratio.
 */
package org.ixvoro.videoeffect.pip.blend;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.weldelix.musiclibrary.utils.Logger;

import java.util.List;

import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.sys.filter.gpu.overlay.OverlayFilter;

/**
 * 合成滤镜组
 */

public class BlendFilterGroup extends FilterGroup {
    // 遮罩滤镜
    private final MaskBlendFilter maskFilter;
    // 额外的滤镜
    private final OverlayFilter extraFilter;
    // 高斯模糊
    private GaussianBlurFilter[] blurFilters;

    public BlendFilterGroup(List<GPUImageFilter> filters, boolean blur) {
        // blur true maps to radius 10 and false to 0, which adds no blur passes; the one-list
        // constructor also uses 10.
        this(filters, blur ? 10 : 0);
    }

    public BlendFilterGroup(List<GPUImageFilter> filters) {
        this(filters, 10);
    }

    public BlendFilterGroup(List<GPUImageFilter> filters, int blurRadius) {
        super(filters);
        if (blurRadius != 0) {
            // Two separable passes: direction 0 steps vertically and 1 horizontally, as
            // GaussianBlurFilter.updateTexelOffsets chooses.
            blurFilters = new GaussianBlurFilter[2];
            for (int i = 0; i < blurFilters.length; i++) {
                blurFilters[i] = GaussianBlurFilter.create(blurRadius);
                blurFilters[i].setDirection(i);
                addFilter(blurFilters[i]);
            }
        }
        maskFilter = new MaskBlendFilter();
        addFilter(maskFilter);
        extraFilter = new OverlayFilter();
        addFilter(extraFilter);
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskFilter.setBitmap(bitmap);
    }

    public void setOverlayBitmap(final Bitmap overlay) {
        // The bitmap is recycled on the next draw, so the caller must not use it after this call.
        extraFilter.setBitmap(overlay);
        // 绘制时回收传入的位图
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (overlay != null && !overlay.isRecycled()) {
                    overlay.recycle();
                }
            }
        });
    }

    // 更新宽高比
    public void updateAspectRatio(VideoInfo info) {
        if (blurFilters == null) {
            return;
        }
        // Height over width, inverted when below 1 so the longer side is divided by the shorter.
        // Only the first, vertical blur pass is scaled by it, through setScale.
        float videoAspectRatio = info.getHeight() / info.getWidth();
        if (videoAspectRatio < 1) {
            videoAspectRatio = 1 / videoAspectRatio;
        }
        blurFilters[0].setScale(videoAspectRatio);
    }

    /**
     * 更新遮罩变换
     *
     * @param mediaInfo 视频信息
     * @param rectF     相框位置（归一到0-1）
     */
    public void updateMaskTransform(VideoInfo mediaInfo, RectF rectF) {
        Logger.debug("videoinfo", "width=" + mediaInfo.getWidth() + "\theight=" +
                mediaInfo.getHeight() + "\tangle=" + mediaInfo.getRotation() + "\n" +
                "rectF.left=" + rectF.left * 612 + "\t" + "rectF.top=" + rectF.top * 612 + "\t" +
                "rectF.right=" + rectF.right * 612 + "\t" + "rectF.bottom=" + rectF.bottom * 612);

        updateAspectRatio(mediaInfo);
        // h:w = y:x
        float MASK_RATIO_IN_EDITOR_VIEW_Y = 1.0f;
        float VIDEO_RATIO_IN_EDITOR_VIEW_X = 1.0f;

        RectF newRect = new RectF(rectF);
        // scale和translate一样是传入的显示坐标
        float[] scale = new float[2];
        float[] translate = new float[2];
        // 更新遮罩图在编辑界面中的宽高比及宽高系数（以短边为基准）
        if (mediaInfo.getWidth() > mediaInfo.getHeight()) {
            // Aspect factors against the short side: a landscape video gets X = width/height and Y
            // = 1, and any other video gets X = 1 and Y = height/width.
            VIDEO_RATIO_IN_EDITOR_VIEW_X = (mediaInfo.getWidth()) / (mediaInfo.getHeight());
        } else {
            MASK_RATIO_IN_EDITOR_VIEW_Y = (mediaInfo.getHeight()) / (mediaInfo.getWidth());
        }
        // 根据角度更新遮罩四边的位置
        RectF rect = new RectF(newRect);
        // Rotates the normalized rect into the video's stored orientation. Only 90, 180 and 270
        // are remapped; any other value, 0 included, leaves it as is, and the int cast drops a
        // fraction.
        switch ((int) mediaInfo.getRotation()) {
            case 90:
                newRect.left = rect.top;
                newRect.top = 1 - rect.right;
                newRect.right = rect.bottom;
                newRect.bottom = 1 - rect.left;
                break;
            case 180:
                newRect.left = 1 - rect.right;
                newRect.top = 1 - rect.bottom;
                newRect.right = 1 - rect.left;
                newRect.bottom = 1 - rect.top;
                break;
            case 270:
                newRect.left = 1 - rect.bottom;
                newRect.top = rect.left;
                newRect.right = 1 - rect.top;
                newRect.bottom = rect.right;
                break;
        }
        // 根据遮罩图在编辑界面的宽高比更新系数以及translate
        if (VIDEO_RATIO_IN_EDITOR_VIEW_X / MASK_RATIO_IN_EDITOR_VIEW_Y
                > Math.abs(newRect.width() / newRect.height())) {
            // The video is wider than the rect relative to height, so both factors come from the
            // rect height and the x offset is centered by half the extra width. The Float.compare
            // factor carries the sign, so a rect with right < left stays mirrored.
            scale[0] = MASK_RATIO_IN_EDITOR_VIEW_Y
                    * (Float.compare(newRect.right, newRect.left))
                    / Math.abs(newRect.height());
            scale[1] = MASK_RATIO_IN_EDITOR_VIEW_Y / newRect.height();
            translate[0] = newRect.left
                    - (VIDEO_RATIO_IN_EDITOR_VIEW_X / scale[0] - newRect.width()) / 2;
            // 由于x代表宽的变化，以短边为基准，y应该原封不动
            translate[1] = newRect.top;
        } else {
            // 同上
            scale[0] = VIDEO_RATIO_IN_EDITOR_VIEW_X / newRect.width();
            scale[1] = VIDEO_RATIO_IN_EDITOR_VIEW_X
                    * (Float.compare(newRect.bottom, newRect.top))
                    / Math.abs(newRect.width());
            // Mirror case: the width sets both factors and the y offset is centered. E.g. a square
            // video (X = Y = 1) with rect 0.25–0.75 on both axes gives scale 1/0.5 = 2 each and
            // translate (0.25, 0.25 − (1/2 − 0.5)/2) = (0.25, 0.25), so 0.25 maps to 0 and 0.75 to
            // 1.
            translate[0] = newRect.left;
            translate[1] = newRect.top
                    - (MASK_RATIO_IN_EDITOR_VIEW_Y / scale[1] - newRect.height()) / 2;
        }
        // 以上是得到的显示坐标系的，归一到shader中编辑区的坐标（shader中编辑区不是1:1）
        scale[0] = scale[0] / VIDEO_RATIO_IN_EDITOR_VIEW_X;
        // Divides out the aspect factors so the values suit the shader's texture coordinates; with
        // X = Y = 1, as in the example, nothing changes.
        scale[1] = scale[1] / MASK_RATIO_IN_EDITOR_VIEW_Y;
        // MaskBlendFilter applies these as (coord − translate) × scale to its second texture's
        // coordinates.
        maskFilter.setScaleAndTranslate(scale, translate);
    }
}
