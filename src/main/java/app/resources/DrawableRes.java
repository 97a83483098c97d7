/*
 * Holds fixed int identifiers under drawable names, as public static final fields of a final
 * class. Most get their value at the declaration, while the two blank finals are set in the static
 * block.
 */
package app.resources;

public final class DrawableRes {
    public static final int button_next_background=2131165290;
    public static final int button_previous_background=2131165291;
    public static final int ic_launcher=2131165327;
    public static final int ic_left_arrow=2131165328;
    public static final int ic_left_arrow_selected=2131165329;
    public static final int ic_right_arrow=2131165338;
    public static final int ic_right_arrow_selected=2131165339;
    /**
     * Declared without a value, so this and the next field must be assigned exactly once in the
     * static initializer, or the class does not compile.
     */
    public static final int material_left;
    public static final int material_right;
    public static final int notification_action_background=2131165347;
    public static final int notification_bg=2131165348;
    public static final int notification_bg_low=2131165349;
    public static final int notification_bg_low_normal=2131165350;
    public static final int notification_bg_low_pressed=2131165351;
    public static final int notification_bg_normal=2131165352;
    public static final int notification_bg_normal_pressed=2131165353;
    public static final int notification_icon_background=2131165354;
    public static final int notification_template_icon_bg=2131165355;
    public static final int notification_template_icon_low_bg=2131165356;
    public static final int notification_tile_bg=2131165357;
    public static final int notify_panel_notification_icon_bg=2131165358;
    public static final int selected_day_button_style=2131165377;

    static {
        // Because these two are set in a static block, other classes read them at run time instead
        // of copying the number in at compile time.
        material_left=2131165341;
        material_right=2131165342;
    }
}
