package org.ixvoro.sys.picker.listener;

/**
 * Told the colour that the user picked in a colour picker.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
