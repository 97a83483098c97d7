/*
 * Holds fixed int identifiers under layout names, as public static final fields of a final class.
 * Most carry their number at the declaration, while the five blank finals in the middle are set
 * together in the static block.
 */
package app.resources;

public final class LayoutRes {
    public static final int calendar_day_layout=2131427361;
    public static final int calendar_main_layout=2131427362;
    public static final int calendar_month_layout=2131427363;
    public static final int calendar_weekname_layout=2131427364;
    public static final int custom_month_view=2131427372;
    public static final int empty_layout=2131427389;
    public static final int general_separator=2131427398;
    /**
     * This and the following four fields are blank finals, so each must be assigned exactly once
     * in the static initializer below.
     */
    public static final int grid_view;
    public static final int material_day_layout;
    public static final int material_month_textview;
    public static final int material_month_view;
    public static final int material_weekday_textview;
    public static final int month_list_view=2131427406;
    public static final int notification_action=2131427415;
    public static final int notification_action_tombstone=2131427416;
    public static final int notification_media_action=2131427417;
    public static final int notification_media_cancel_action=2131427418;
    public static final int notification_template_big_media=2131427419;
    public static final int notification_template_big_media_custom=2131427420;
    public static final int notification_template_big_media_narrow=2131427421;
    public static final int notification_template_big_media_narrow_custom=2131427422;
    public static final int notification_template_custom_big=2131427423;
    public static final int notification_template_icon_group=2131427424;
    public static final int notification_template_lines_media=2131427425;
    public static final int notification_template_media=2131427426;
    public static final int notification_template_media_custom=2131427427;
    public static final int notification_template_part_chronometer=2131427428;
    public static final int notification_template_part_time=2131427429;
    /**
     * Last field with an inline value, so it is a compile-time constant that other classes may
     * inline.
     */
    public static final int weekday_textview=2131427441;

    static {
        // Set at class initialization, so these five values are read from this class at run time
        // rather than copied into callers. For the same reason they cannot appear as switch case
        // labels.
        grid_view=2131427399;
        material_day_layout=2131427402;
        material_month_textview=2131427403;
        material_month_view=2131427404;
        material_weekday_textview=2131427405;
    }
}
