/*
 * Maps layout names to int ids from 0x7f0c0000 to 0x7f0c016b, rising in the order the fields are
 * declared. Fields given a value at their declaration are constant expressions, so their numbers
 * are copied into any class that reads them when that class is compiled. The rest are blank finals
 * filled in by the static block, so readers fetch them at run time, and the first such read runs
 * that block. Changing a constant field's value also requires recompiling its readers.
 */
package androidx.appcompat;

public final class R$layout {
    /**
     * Private and empty, so code outside this class cannot create an instance.
     */
    private R$layout() {
    }

    /**
     * Blank final: it has no value here and gets one exactly once in the static block below, and
     * Java rejects a blank static final that is left unassigned there.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 0x7f0c0001;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 0x7f0c0004;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view;
    public static final int abc_activity_chooser_view_list_item;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
    public static final int abc_alert_dialog_material = 0x7f0c0009;
    public static final int abc_alert_dialog_title_material = 0x7f0c000a;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 0x7f0c0014;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 0x7f0c001a;
    public static final int abc_tooltip;
    /**
     * The ids jump here from 0x7f0c001b to 0x7f0c0142, so the values are not contiguous and cannot
     * be worked out from a field's position.
     */
    public static final int notification_action = 0x7f0c0142;
    public static final int notification_action_tombstone = 0x7f0c0143;
    public static final int notification_template_custom_big = 0x7f0c014a;
    public static final int notification_template_icon_group = 0x7f0c014b;
    public static final int notification_template_part_chronometer = 0x7f0c014f;
    public static final int notification_template_part_time = 0x7f0c0150;
    public static final int select_dialog_item_material = 0x7f0c015b;
    public static final int select_dialog_multichoice_material = 0x7f0c015c;
    public static final int select_dialog_singlechoice_material = 0x7f0c015d;
    public static final int support_simple_spinner_dropdown_item;

    // Assigned here so these ids are not inlined as compile-time constants.
    static {
        // These values fit into the same ascending sequence as the inline constants. For example,
        // 0x7f0c0000 here sits just below abc_action_bar_up_container's 0x7f0c0001, and the final
        // 0x7f0c016b is the largest id in the class.
        abc_action_bar_title_item = 0x7f0c0000;
        abc_action_menu_item_layout = 0x7f0c0002;
        abc_action_menu_layout = 0x7f0c0003;
        abc_action_mode_close_item_material = 0x7f0c0005;
        abc_activity_chooser_view = 0x7f0c0006;
        abc_activity_chooser_view_list_item = 0x7f0c0007;
        abc_cascading_menu_item_layout = 0x7f0c000b;
        abc_dialog_title_material = 0x7f0c000c;
        abc_expanded_menu_layout = 0x7f0c000d;
        abc_list_menu_item_checkbox = 0x7f0c000e;
        abc_list_menu_item_icon = 0x7f0c000f;
        abc_list_menu_item_layout = 0x7f0c0010;
        abc_list_menu_item_radio = 0x7f0c0011;
        abc_popup_menu_header_item_layout = 0x7f0c0012;
        abc_popup_menu_item_layout = 0x7f0c0013;
        abc_screen_simple = 0x7f0c0015;
        abc_screen_simple_overlay_action_mode = 0x7f0c0016;
        abc_screen_toolbar = 0x7f0c0017;
        abc_search_dropdown_item_icons_2line = 0x7f0c0018;
        abc_search_view = 0x7f0c0019;
        abc_tooltip = 0x7f0c001b;
        support_simple_spinner_dropdown_item = 0x7f0c016b;
    }

}
