package org.ixvoro.videoeffect.pip.blend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.mutimediaselector.cut.VideoInfo;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.sys.filter.gpu.father.FilterGroup;
import org.ixvoro.sys.filter.gpu.father.GPUImageFilter;
import org.ixvoro.videoeffect.pip.PIPRes;

/**
 * How a clip's frame is drawn, in the effects editor's preview (SaveFlowController) and in its
 * export (VideoConverter): the frame through first, laid into the PIP frame's rect, or fitted inside
 * the output (fitState 3 and up, with a blur size) over its own picture blurred to fill it, both by
 * BlendFilterGroup; then the special effects whose range (fractions of the length) holds the time,
 * as PlayControl applies them; then the overlays (the export's stickers and GIFs).
 */
public class FrameChain {

    /** Drawn over the frame after the effects, in order. */
    public final List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> overlays = new ArrayList<>();
    private final GPUImageFilter base;
    private final SpecialEffectManager effects;
    private List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> shown;
    private GPUImageFilter current;

    /** info is the clip's size and rotation (null: the frame is drawn as first draws it). */
    public FrameChain(GPUImageFilter first, SpecialEffectManager effects, PIPRes pip, VideoInfo info,
                      int fitState, int blurSize, int width, int height) {
        this.effects = effects;
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(first);
        if (info != null && pip != null) {
            BlendFilterGroup blend = new BlendFilterGroup(filters, pip.isBlur());
            blend.setMaskBitmap(BitmapFactory.decodeFile(pip.getMaskPath()));
            blend.setOverlayBitmap(BitmapFactory.decodeFile(pip.getOverlayPath()));
            blend.updateMaskTransform(info, pip.getNormalizedRect());
            base = blend;
        } else if (info != null && fitState >= 3 && blurSize > 0) {
            // the frame's place when fitted inside the output, and a mask that lets it through there
            boolean turned = info.getRotation() % 180 != 0;
            float w = turned ? info.getHeight() : info.getWidth(), h = turned ? info.getWidth() : info.getHeight();
            float scale = Math.min(width / w, height / h);
            float dx = (1 - w * scale / width) / 2, dy = (1 - h * scale / height) / 2;
            RectF rect = new RectF(dx, dy, 1 - dx, 1 - dy);
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(mask).drawRect(dx * width, dy * height, (1 - dx) * width, (1 - dy) * height, new Paint());
            BlendFilterGroup blend = new BlendFilterGroup(filters, blurSize);
            blend.setMaskBitmap(mask);
            // a frame of the rect's own shape fills the rect unstretched
            VideoInfo shape = new VideoInfo();
            shape.setWidth(rect.width());
            shape.setHeight(rect.height());
            blend.updateMaskTransform(shape, rect);
            base = blend;
        } else {
            base = first;
        }
    }

    /** The filter for a fraction of the length; the same one while the effects shown stay. */
    public GPUImageFilter filterAt(float fraction) {
        List<jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter> filters = new ArrayList<>();
        filters.add(base);
        for (int i = 0; effects != null && i < effects.size(); i++) {
            SpecialEffectRes eff = effects.getEffect(i);
            if (eff != null && eff.getFilter() != null && fraction >= eff.getIntensity() && fraction <= eff.getRatio()) {
                filters.add(eff.getFilter());
            }
        }
        filters.addAll(overlays);
        if (!filters.equals(shown)) {
            shown = filters;
            current = filters.size() == 1 ? base : new FilterGroup(new ArrayList<>(filters));
        }
        return current;
    }
}
