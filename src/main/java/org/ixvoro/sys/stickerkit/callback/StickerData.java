package org.ixvoro.sys.stickerkit.callback;

import org.ixvoro.sys.stickerkit.core.Sticker;

/** What a StickerCanvasView reports about touches on its stickers. */
public interface StickerData {
    /** The selected sticker was moved, scaled or rotated. */
    void onStickerChanged();

    /** The already selected sticker was touched again. */
    void onStickerPicked(Sticker sticker);

    /** A touch outside every sticker dropped the selection. */
    void onSelectionCleared();

    /** The finger left the canvas after touching a sticker. */
    void onTouchReleased();

    /** The delete handle of the selected sticker was tapped. */
    void onDeleteCurrent();

    /** A touch selected this sticker. */
    void onStickerFocused(Sticker sticker);
}
