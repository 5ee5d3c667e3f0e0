/*
 * Layout resource IDs for the multi and single selector activities, their grid fragments, the
 * selector bar and item views, the bucket list row, the video item and a custom progress view.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$layout {
    public static final int b_progress_custom = 2131492983;
    /**
     * MultiVideoSelectorActivity inflates this layout in onCreate.
     */
    public static final int b_video_activity_ps_multi_selector = 2131493027;
    public static final int b_video_activity_ps_single_selector = 2131493028;
    public static final int b_video_mult_image_grid_fragment = 2131493029;
    public static final int b_video_selector_bar_view = 2131493030;
    public static final int b_video_selector_item_view = 2131493031;
    public static final int b_video_single_image_grid_fragment = 2131493032;
    public static final int b_video_view_list_bucket = 2131493033;
    public static final int b_video_view_video_item = 2131493034;

    private R$layout() {
    }
}
