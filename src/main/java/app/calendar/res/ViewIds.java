/*
 * Assigns a fixed int identifier to each named view. These cover the calendar's buttons, headline
 * and containers, the grid cells, and the notification template parts, along with keywords such as
 * left, top and italic. Every field is a compile-time constant, so callers hold a copied value and
 * must be recompiled after a change. No two fields share a value.
 */
package app.calendar.res;

public final class ViewIds {
    /**
     * From here through top, the fields are in both alphabetical and ascending value order.
     */
    public static final int action0 = 2131230759;
    public static final int action_container = 2131230767;
    public static final int action_divider = 2131230769;
    public static final int action_image = 2131230770;
    public static final int action_text = 2131230776;
    public static final int actions = 2131230781;
    public static final int async = 2131230800;
    public static final int blocking = 2131230804;
    public static final int bottom = 2131230807;
    /**
     * The calendar identifiers run consecutively from calendar_button_next to
     * calendar_week_days_container.
     */
    public static final int calendar_button_next = 2131230817;
    public static final int calendar_button_prev = 2131230818;
    public static final int calendar_content_container = 2131230819;
    public static final int calendar_days_container = 2131230820;
    public static final int calendar_headline = 2131230821;
    public static final int calendar_week_days_container = 2131230822;
    public static final int cancel_action = 2131230824;
    public static final int chronometer = 2131230840;
    public static final int end = 2131230965;
    public static final int end_padder = 2131230966;
    public static final int forever = 2131230981;
    public static final int icon = 2131231002;
    public static final int icon_group = 2131231003;
    public static final int info = 2131231023;
    public static final int italic = 2131231034;
    public static final int left = 2131231039;
    public static final int line1 = 2131231042;
    public static final int line3 = 2131231043;
    public static final int media_actions = 2131231066;
    public static final int none = 2131231096;
    public static final int normal = 2131231097;
    public static final int notification_background = 2131231170;
    public static final int notification_main_column = 2131231171;
    public static final int notification_main_column_container = 2131231172;
    public static final int right = 2131231247;
    public static final int right_icon = 2131231248;
    public static final int right_side = 2131231249;
    public static final int start = 2131231308;
    public static final int status_bar_latest_event_content = 2131231309;
    public static final int tag_transition_group = 2131231320;
    public static final int tag_unhandled_key_event_manager = 2131231321;
    public static final int tag_unhandled_key_listeners = 2131231322;
    public static final int text = 2131231325;
    public static final int text2 = 2131231327;
    public static final int textview_text = 2131231337;
    public static final int time = 2131231340;
    public static final int title = 2131231341;
    public static final int top = 2131231347;
    /**
     * These two are out of sequence: their values fall between bottom and calendar_button_next, so
     * the list is not sorted by value at its end.
     */
    public static final int bt_grid_cell = 2131230810;
    public static final int bt_grid_cell_text = 2131230811;
}
