/*
 * Holds fixed int identifiers under colour names, as public static final fields of a final class.
 * Most are set where they are declared, and a few are set in the static block.
 */
package app.resources;

public final class ColorRes {
    public static final int blue=2131034142;
    public static final int bonet_calendar_blue=2131034143;
    public static final int bonet_calendar_date_active=2131034144;
    public static final int bonet_calendar_date_inactive=2131034145;
    public static final int bonet_calendar_grid_weekdays_container_listseperator=2131034146;
    public static final int bonet_calendar_light_green=2131034147;
    public static final int grey=2131034201;
    /**
     * This field is a blank final, so its value is given only in the static initializer below.
     */
    public static final int inactive_grey;
    public static final int lighter_blue=2131034205;
    public static final int material_selected_day_blue;
    public static final int notification_action_color_filter=2131034245;
    public static final int notification_icon_bg_color=2131034246;
    public static final int notification_material_background_media_default_color=2131034247;
    public static final int primary_text_default_material_dark=2131034267;
    public static final int ripple_material_light=2131034272;
    public static final int secondary_text_default_material_dark=2131034273;
    public static final int secondary_text_default_material_light=2131034274;

    static {
        // Values assigned here are not compile-time constants. They are read at class
        // initialization rather than inlined, and cannot serve as switch case labels.
        inactive_grey=2131034204;
        material_selected_day_blue=2131034218;
    }
}
