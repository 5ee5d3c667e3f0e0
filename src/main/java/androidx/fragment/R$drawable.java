/*
 * Maps twelve drawable names to int ids that run without gaps from 0x7f08034d to 0x7f080358 in
 * field order. Every field is set at its declaration, so each is a constant expression that
 * reading classes copy in when they are compiled.
 */
package androidx.fragment;

public final class R$drawable {
    private R$drawable() {
    }

    public static final int notification_action_background = 0x7f08034d;
    public static final int notification_bg = 0x7f08034e;
    public static final int notification_bg_low = 0x7f08034f;
    public static final int notification_bg_low_normal = 0x7f080350;
    public static final int notification_bg_low_pressed = 0x7f080351;
    public static final int notification_bg_normal = 0x7f080352;
    public static final int notification_bg_normal_pressed = 0x7f080353;
    public static final int notification_icon_background = 0x7f080354;
    public static final int notification_template_icon_bg = 0x7f080355;
    public static final int notification_template_icon_low_bg = 0x7f080356;
    public static final int notification_tile_bg = 0x7f080357;
    public static final int notify_panel_notification_icon_bg = 0x7f080358;
}
