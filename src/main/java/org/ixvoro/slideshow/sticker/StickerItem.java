/*
 * Plain mutable record for one sticker entry: StickerAdapter picks a resource image for type 1, a
 * text rendering keyed by textId for type 2, else a GIF, and scales startRatio and endRatio
 * (default 0 to 1) by the video duration.
 */
package org.ixvoro.slideshow.sticker;

import org.ixvoro.slideshow.useless.ISticker;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.stickerkit.core.Sticker;

public class StickerItem implements ISticker
{
    public boolean needsCropIcon = false;
    public int type = 1;
    public int textId = 0;
    public Sticker textStyle;
    public StickerResource resource;
    public int zOrder = 0;
    public int sortOrder = 0;
    /** Set when the sticker's content was changed after it was added. */
    public boolean edited = false;
    public float startRatio = 0.f;
    public float endRatio = 1.f;

    @Override
    public void isa() {}

    @Override
    public void isb() {}

    @Override
    public void isc() {}
}
