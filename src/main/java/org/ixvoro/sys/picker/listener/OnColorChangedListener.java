package org.ixvoro.sys.picker.listener;

/**
 * Told the colour that a colour picker now points at.
 */
public interface OnColorChangedListener {
    void onColorChanged(int color);
}
