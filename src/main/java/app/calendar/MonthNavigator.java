/*
 * Holds a current CalendarMonth and steps it one month back or forward, wrapping across year
 * boundaries. The get methods only build the neighbouring month, while the move and set methods
 * also store it and return it. Each new month is built with the Context given to that call.
 */
package app.calendar;

import android.content.Context;

import java.util.Calendar;

public class MonthNavigator {

    private CalendarMonth month;

    public MonthNavigator(CalendarMonth month) {
        setMonth(month);
    }

    public CalendarMonth getMonth() {
        return month;
    }

    public CalendarMonth moveToNextMonth(Context context) {
        return setMonth(getNextMonth(context));
    }

    public CalendarMonth setYearMonth(Context context, int year, int month) {
        return setMonth(new CalendarMonth(context, year, month));
    }

    public CalendarMonth setMonth(CalendarMonth month) {
        this.month = month;
        return this.month;
    }

    public int getYear() {
        return month.getYear();
    }

    public CalendarMonth getNextMonth(Context context) {
        // For months 0 to 10, month / 11 is 0, so the year stays the same. For December (11) it is
        // 1, so 2016/11 becomes 2017/0 through (11 + 1) % 12.
        return new CalendarMonth(
                context,
                month.getYear() + month.getMonth() / 11, // increases year if month is december and moved forward
                (month.getMonth() + 1) % 12);
    }

    public CalendarMonth getPreviousMonth(Context context) {
        if(month.getMonth() == Calendar.JANUARY) { // jan => prev change year
            return new CalendarMonth(context, month.getYear() - 1, Calendar.DECEMBER);
        } else {
            return new CalendarMonth(context, month.getYear(), month.getMonth() - 1);
        }
    }

    public CalendarMonth moveToPreviousMonth(Context context) {
        return setMonth(getPreviousMonth(context));
    }

}
