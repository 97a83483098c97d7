/*
 * Stores a date as plain year, month and day ints, with the month following the Calendar constants
 * (January is 0), and orders dates by year, then month, then day. The range checks are built on
 * compareTo and treat a null bound as open, and setDate can change the fields later.
 */
package app.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A calendar date class with a static today method to create an instance with todays date.
 * It is compareable to other CalendarDates.
 */
public class CalendarDate implements Comparable<CalendarDate> {

    /**
     * Day -1 puts this before any year-0 date whose day is 0 or more. MAX_DATE's Integer.MAX_VALUE
     * year puts it after any date with a smaller year, and the constructor does no validation.
     */
    public static final CalendarDate MIN_DATE = new CalendarDate(0, Calendar.JANUARY, -1);
    public static final CalendarDate MAX_DATE = new CalendarDate(Integer.MAX_VALUE, Calendar.DECEMBER, 31);
    private int day;
    private int month;
    private int year;

    public CalendarDate(int year, int month, int day) {
        setDate(year, month, day);
    }

    public static CalendarDate today() {
        final GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        // The fields come from a calendar in the default time zone and locale at the moment of the
        // call.
        return new CalendarDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    public int getDay() {
        return day;
    }

    public void setDate(int year, int month, int day) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public boolean isOnOrAfter(CalendarDate date) {
        // A null date counts as met, so a null bound passed to isBetween leaves that side open.
        return date == null || compareTo(date) >= 0;
    }

    public boolean isBetween(CalendarDate minDate, CalendarDate maxDate) {
        return isOnOrBefore(maxDate) && isOnOrAfter(minDate);
    }

    public int getMonth() {
        return month;
    }

    public boolean isOnOrBefore(CalendarDate date) {
        return date == null || compareTo(date) <= 0;
    }

    public int getYear() {
        return year;
    }

    @Override
    public int compareTo(CalendarDate o) {
        // Returns the difference of the first field that differs, so only the sign matters. For
        // example, 2016/2/5 against 2016/2/9 gives 5 - 9 = -4, and against 2017/0/1 it gives 2016
        // - 2017 = -1.
        if (year == o.year) {
            if (month == o.getMonth()) {
                return day - o.day;
            } else {
                return month - o.month;
            }
        } else {
            return year - o.year;
        }
    }

    public boolean isSameDate(CalendarDate date) {
        return 0 == compareTo(date);
    }
}
