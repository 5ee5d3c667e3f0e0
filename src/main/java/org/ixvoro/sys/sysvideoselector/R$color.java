/*
 * Integer resource IDs for the selector's colors, with one constant per named color resource. The
 * values are resource IDs, not color values, so they have to be resolved through the app's
 * resources before drawing. Constants are grouped by prefix: album_ entries for the album bar,
 * confirm button and folder list, three bg_ families, and pressed or not-pressed pairs for several
 * controls.
 */
package org.ixvoro.sys.sysvideoselector;

public final class R$color {
    /**
     * IDs increase with the name order but are not contiguous; for example, 2131099679 is followed
     * by 2131099681.
     */
    public static final int album_bar_color = 2131099676;
    public static final int album_bar_text_color = 2131099677;
    public static final int album_confirm_button_color = 2131099678;
    public static final int album_confirm_button_dn_color = 2131099679;
    public static final int album_list_bg_color = 2131099681;
    public static final int album_list_divid_color = 2131099682;
    public static final int album_list_text_color = 2131099683;
    public static final int bg_bg_color = 2131099696;
    public static final int bg_bg_sel_color = 2131099697;
    /**
     * The brown, fresh and purple families each hold six numbered entries.
     */
    public static final int bg_brown1 = 2131099698;
    public static final int bg_brown2 = 2131099699;
    public static final int bg_brown3 = 2131099700;
    public static final int bg_brown4 = 2131099701;
    public static final int bg_brown5 = 2131099702;
    public static final int bg_brown6 = 2131099703;
    public static final int bg_fresh1 = 2131099705;
    public static final int bg_fresh2 = 2131099708;
    public static final int bg_fresh3 = 2131099709;
    public static final int bg_fresh4 = 2131099710;
    public static final int bg_fresh5 = 2131099711;
    public static final int bg_fresh6 = 2131099712;
    public static final int bg_purple1 = 2131099717;
    public static final int bg_purple2 = 2131099718;
    public static final int bg_purple3 = 2131099719;
    public static final int bg_purple4 = 2131099720;
    public static final int bg_purple5 = 2131099721;
    public static final int bg_purple6 = 2131099722;
    public static final int black = 2131099724;
    public static final int bottom_green = 2131099729;
    public static final int color_text = 2131099784;
    /**
     * Pressed and not-pressed variants sit next to each other for contact, followme, setting and
     * size.
     */
    public static final int contact_nopressed = 2131099807;
    public static final int contact_pressed = 2131099808;
    public static final int followme_nopressed = 2131099846;
    public static final int followme_pressed = 2131099847;
    public static final int ftresizebar_text = 2131099858;
    public static final int grey = 2131099859;
    public static final int main_bg = 2131099878;
    public static final int main_text = 2131099882;
    public static final int setting_nopressed = 2131099965;
    public static final int setting_pressed = 2131099966;
    public static final int share_bg = 2131099968;
    public static final int size_nopressed = 2131099976;
    public static final int size_pressed = 2131099977;
    public static final int top_gray = 2131100042;
    public static final int translucent = 2131100044;
    public static final int transparent = 2131100046;
    public static final int white = 2131100068;

    /**
     * A private constructor stops the class from being instantiated from outside; it only carries
     * constants.
     */
    private R$color() {
    }
}
