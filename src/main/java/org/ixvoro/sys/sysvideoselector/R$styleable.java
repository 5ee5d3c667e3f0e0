/*
 * Attribute arrays for the horizontal list view; each index constant is the position of its
 * attribute in SYSUtil_HorizontalListView.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$styleable {
    /**
     * The last entry links to R$attr, so the index constants and this order have to change
     * together.
     */
    public static final int[] SYSUtil_HorizontalListView = {16842976, 16843049, 16843685, R$attr.sysutil_dividerWidth};
    public static final int SYSUtil_HorizontalListView_android_divider = 1;
    public static final int SYSUtil_HorizontalListView_android_fadingEdgeLength = 0;
    public static final int SYSUtil_HorizontalListView_android_requiresFadingEdge = 2;
    public static final int SYSUtil_HorizontalListView_sysutil_dividerWidth = 3;

    private R$styleable() {
    }
}
