/*
 * Maps string names to int ids from 0x7f10001a to 0x7f100244, rising in field order. Ids set at
 * their declaration are constant expressions that are copied into reading classes when those
 * classes are compiled. The fourteen ids assigned in the static block are instead read from the
 * field at run time, and the first such read runs that block.
 */
package androidx.appcompat;

public final class R$string {
    /**
     * Private and empty, so code outside this class cannot create an instance.
     */
    private R$string() {
    }

    public static final int abc_action_bar_home_description = 0x7f10001a;
    /**
     * Blank final whose value 0x7f10001b is set in the static block, filling the gap between
     * abc_action_bar_home_description at 0x7f10001a and abc_action_menu_overflow_description at
     * 0x7f10001c.
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 0x7f10001c;
    public static final int abc_action_mode_done = 0x7f10001d;
    public static final int abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application;
    public static final int abc_capital_off = 0x7f100020;
    public static final int abc_capital_on = 0x7f100021;
    public static final int abc_font_family_body_1_material = 0x7f100022;
    public static final int abc_font_family_body_2_material = 0x7f100023;
    public static final int abc_font_family_button_material = 0x7f100024;
    public static final int abc_font_family_caption_material = 0x7f100025;
    public static final int abc_font_family_display_1_material = 0x7f100026;
    public static final int abc_font_family_display_2_material = 0x7f100027;
    public static final int abc_font_family_display_3_material = 0x7f100028;
    public static final int abc_font_family_display_4_material = 0x7f100029;
    public static final int abc_font_family_headline_material = 0x7f10002a;
    public static final int abc_font_family_menu_material = 0x7f10002b;
    public static final int abc_font_family_subhead_material = 0x7f10002c;
    public static final int abc_font_family_title_material = 0x7f10002d;
    /**
     * The ten shortcut-label fields from here through abc_prepend_shortcut_label are all blank
     * finals, and the static block gives them the unbroken run 0x7f10002e to 0x7f100037.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 0x7f100038;
    public static final int abc_searchview_description_clear = 0x7f100039;
    public static final int abc_searchview_description_query = 0x7f10003a;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 0x7f10003c;
    public static final int abc_searchview_description_voice = 0x7f10003d;
    public static final int abc_shareactionprovider_share_with = 0x7f10003e;
    public static final int abc_shareactionprovider_share_with_application = 0x7f10003f;
    public static final int abc_toolbar_collapse_description = 0x7f100040;
    /**
     * The ids jump here from 0x7f100040 to 0x7f10021b and then to 0x7f100244, so values cannot be
     * derived from a field's position.
     */
    public static final int search_menu_title = 0x7f10021b;
    public static final int status_bar_notification_info_overflow = 0x7f100244;

    // Assigned here so these ids are not inlined as compile-time constants.
    static {
        // Each blank final above must be assigned exactly once here or the class does not compile,
        // so a new blank field needs a matching line in this block.
        abc_action_bar_up_description = 0x7f10001b;
        abc_activity_chooser_view_see_all = 0x7f10001e;
        abc_activitychooserview_choose_application = 0x7f10001f;
        abc_menu_alt_shortcut_label = 0x7f10002e;
        abc_menu_ctrl_shortcut_label = 0x7f10002f;
        abc_menu_delete_shortcut_label = 0x7f100030;
        abc_menu_enter_shortcut_label = 0x7f100031;
        abc_menu_function_shortcut_label = 0x7f100032;
        abc_menu_meta_shortcut_label = 0x7f100033;
        abc_menu_shift_shortcut_label = 0x7f100034;
        abc_menu_space_shortcut_label = 0x7f100035;
        abc_menu_sym_shortcut_label = 0x7f100036;
        abc_prepend_shortcut_label = 0x7f100037;
        abc_searchview_description_search = 0x7f10003b;
    }
}
