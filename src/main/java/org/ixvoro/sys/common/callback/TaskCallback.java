package org.ixvoro.sys.common.callback;

/**
 * Callback handed to a background task (StickerCanvasView.createStickersFromFile). No caller
 * reads anything from it yet; the only call site passes null.
 */
public interface TaskCallback {
}
