/*
 * String resource IDs for dialog buttons, processing text, selector labels and warnings, resolved
 * through getResources().getString.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$string {
    public static final int alert_dialog_cancel = 2131755082;
    public static final int alert_dialog_ok = 2131755083;
    public static final int dlg_processing = 2131755245;
    public static final int menu_settings = 2131755385;
    public static final int tag_app_from = 2131755600;
    public static final int tag_made_with = 2131755604;
    /**
     * video_lib_album restores the title when the user returns to the folder list.
     */
    public static final int video_lib_album = 2131755830;
    public static final int video_lib_back = 2131755831;
    public static final int video_lib_confirm = 2131755832;
    public static final int video_lib_video = 2131755833;
    public static final int video_no_gallery = 2131755835;
    public static final int video_no_sd_card = 2131755836;
    /**
     * The count-label format, filled with the selected count and maxCount.
     */
    public static final int video_photo_selected = 2131755837;
    public static final int video_pic_not_exist = 2131755838;
    public static final int video_select_pic_doc = 2131755842;
    public static final int video_take_pic_fail = 2131755843;
    /**
     * None of the warning_ entries is read by MultiVideoSelectorActivity.
     */
    public static final int warning_failed_connectnet = 2131755847;
    public static final int warning_failed_download = 2131755849;
    public static final int warning_failed_save = 2131755850;
    public static final int warning_failed_wallpaper = 2131755852;
    public static final int warning_no_camera = 2131755854;
    public static final int warning_no_gallery = 2131755855;
    public static final int warning_no_image = 2131755856;
    public static final int warning_no_installed = 2131755857;
    public static final int warning_no_memory = 2131755858;
    public static final int warning_no_sd = 2131755859;
    public static final int warning_no_sdmemory = 2131755860;
    public static final int warning_weichat_no_installed = 2131755862;

    private R$string() {
    }
}
