/*
 * Integer drawable resource IDs. They cover a progress-dialog animation with twelve numbered frame
 * icons and its background, plus the video selector's buttons, thumbnails, borders and icons.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$drawable {
    public static final int process_dlg_anim = 2131231605;
    public static final int process_dlg_icon_0 = 2131231606;
    public static final int process_dlg_icon_1 = 2131231607;
    /**
     * Constants follow name order, so icon_10 and icon_11 come before icon_2, and their ID values
     * follow that same order.
     */
    public static final int process_dlg_icon_10 = 2131231608;
    public static final int process_dlg_icon_11 = 2131231609;
    public static final int process_dlg_icon_2 = 2131231610;
    public static final int process_dlg_icon_3 = 2131231611;
    public static final int process_dlg_icon_4 = 2131231612;
    public static final int process_dlg_icon_5 = 2131231613;
    public static final int process_dlg_icon_6 = 2131231614;
    public static final int process_dlg_icon_7 = 2131231615;
    public static final int process_dlg_icon_8 = 2131231616;
    public static final int process_dlg_icon_9 = 2131231617;
    public static final int progress_custom_bg = 2131231618;
    public static final int video_album_list_divider = 2131231851;
    public static final int video_btn_single_picture_select_camera = 2131231854;
    public static final int video_btn_single_picture_select_gallery = 2131231856;
    public static final int video_confirm_btn_color = 2131231857;
    public static final int video_del = 2131231862;
    public static final int video_ic_action_previous_item = 2131231867;
    public static final int video_ic_select_dir = 2131231868;
    public static final int video_list_item = 2131231869;
    public static final int video_pic_thumb = 2131231870;
    public static final int video_selected_border = 2131231877;
    /**
     * The camera and gallery selectors each have a normal variant and a _press variant.
     */
    public static final int video_single_picture_selector_camera = 2131231880;
    public static final int video_single_picture_selector_camera_press = 2131231881;
    public static final int video_single_picture_selector_gallery = 2131231882;
    public static final int video_single_picture_selector_gallery_press = 2131231883;
    public static final int video_video = 2131231887;

    private R$drawable() {
    }
}
