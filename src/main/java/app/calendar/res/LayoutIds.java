/*
 * Holds fixed int identifiers, one per named layout, so other code can pass numbers around instead
 * of the names. Each field is a compile-time constant, so Java copies its value into every class
 * that reads it, and a changed value only reaches callers once they are recompiled.
 */
package app.calendar.res;

public final class LayoutIds {
    /**
     * Values are distinct and rise in declaration order, with gaps between some neighbours, so no
     * two names share an identifier.
     */
    public static final int calendar_day_layout = 2131427361;
    public static final int calendar_main_layout = 2131427362;
    public static final int calendar_month_layout = 2131427363;
    public static final int calendar_weekname_layout = 2131427364;
    public static final int general_separator = 2131427398;
    public static final int grid_view = 2131427399;
    public static final int month_list_view = 2131427406;
    public static final int notification_action = 2131427415;
    public static final int notification_action_tombstone = 2131427416;
    public static final int notification_media_action = 2131427417;
    public static final int notification_media_cancel_action = 2131427418;
    public static final int notification_template_big_media = 2131427419;
    public static final int notification_template_big_media_custom = 2131427420;
    public static final int notification_template_big_media_narrow = 2131427421;
    public static final int notification_template_big_media_narrow_custom = 2131427422;
    public static final int notification_template_custom_big = 2131427423;
    public static final int notification_template_icon_group = 2131427424;
    public static final int notification_template_lines_media = 2131427425;
    public static final int notification_template_media = 2131427426;
    public static final int notification_template_media_custom = 2131427427;
    public static final int notification_template_part_chronometer = 2131427428;
    public static final int notification_template_part_time = 2131427429;
}
