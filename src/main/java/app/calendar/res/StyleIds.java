/*
 * Gives each named style or theme a fixed int identifier, with blank lines separating the calendar
 * styles from the notification text and widget styles. Every field is a compile-time constant
 * inlined into the code that reads it, so editing a value means recompiling its callers.
 */
package app.calendar.res;

public final class StyleIds {
	/**
	 * Stands apart from the later groups, and its value is lower than every other identifier in
	 * this class.
	 */
	public static final int AppBaseTheme = 2131623942;

	/**
	 * Names here extend a shared prefix, such as BonetCalendar_Grid_Day_Text after
	 * BonetCalendar_Grid_Day, and the values run consecutively in declaration order.
	 */
	public static final int BonetCalendar = 2131624134;
	public static final int BonetCalendar_Buttons = 2131624135;
	public static final int BonetCalendar_Buttons_Next = 2131624136;
	public static final int BonetCalendar_Buttons_Prev = 2131624137;
	public static final int BonetCalendar_GeneralSeparator = 2131624138;
	public static final int BonetCalendar_Grid = 2131624139;
	public static final int BonetCalendar_Grid_Day = 2131624140;
	public static final int BonetCalendar_Grid_Day_Text = 2131624141;
	public static final int BonetCalendar_Grid_Day_Wrapper = 2131624142;
	public static final int BonetCalendar_Grid_Month = 2131624143;
	public static final int BonetCalendar_Grid_Month_DaysContainer = 2131624144;
	public static final int BonetCalendar_Grid_Month_WeekDaysContainer = 2131624145;
	public static final int BonetCalendar_Grid_Weekname = 2131624146;
	public static final int BonetCalendar_Text = 2131624147;
	public static final int BonetCalendar_Text_DateActive = 2131624148;
	public static final int BonetCalendar_Text_DateInactive = 2131624149;
	public static final int BonetCalendar_Text_Headline = 2131624150;
	public static final int BonetCalendar_Text_Today = 2131624151;
	public static final int BonetCalendar_Theme = 2131624152;

	/**
	 * This group is also consecutive from its first field to its last, and its values sit apart
	 * from the calendar group.
	 */
	public static final int TextAppearance_Compat_Notification = 2131624250;
	public static final int TextAppearance_Compat_Notification_Info = 2131624251;
	public static final int TextAppearance_Compat_Notification_Info_Media = 2131624252;
	public static final int TextAppearance_Compat_Notification_Line2 = 2131624253;
	public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624254;
	public static final int TextAppearance_Compat_Notification_Media = 2131624255;
	public static final int TextAppearance_Compat_Notification_Time = 2131624256;
	public static final int TextAppearance_Compat_Notification_Time_Media = 2131624257;
	public static final int TextAppearance_Compat_Notification_Title = 2131624258;
	public static final int TextAppearance_Compat_Notification_Title_Media = 2131624259;

	/**
	 * Values here are ascending but not consecutive.
	 */
	public static final int Widget_Compat_NotificationActionContainer = 2131624437;
	public static final int Widget_Compat_NotificationActionText = 2131624438;
	public static final int Widget_Support_CoordinatorLayout = 2131624486;
}
