/*
 * Canvas view that keeps its own list of every sticker passed to addSticker. On setTime it
 * advances each GifSticker in that list to the given time and redraws when any frame changed.
 * Stickers are recorded before the superclass adds them, so this list and the superclass's own
 * bookkeeping are kept separately.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.sticker.drawonview.StickerCanvasView;
import org.ixvoro.useless.ISlideShowSticker;

public class GifStickerCanvasView extends StickerCanvasView implements ISlideShowSticker{
    private List<Sticker> stickers = new ArrayList<Sticker>();
    public GifStickerCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int addSticker(Sticker item, Matrix savedMatrix, Matrix touchMatrix,
            Matrix trans) {
        stickers.add(item);
        return super.addSticker(item, savedMatrix, touchMatrix, trans);
    }

    public void setTime(int timeMillis){
        if (stickers.size() == 0) {
            return;
        }

        // invalidate may run once per changed GIF; Android merges repeated calls into one redraw
        // pass.
        for (Sticker item : stickers) {
            if (item instanceof GifSticker) {
                GifSticker giftSticker = (GifSticker)item;
                if(giftSticker.updateFrame(timeMillis)){
                    invalidate();
                }
            }
        }
    }

	@Override
	public void issga() {
	}

	@Override
	public void issgb() {
	}

	@Override
	public void issgc() {
	}
  
}
