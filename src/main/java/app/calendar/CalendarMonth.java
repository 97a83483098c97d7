package app.calendar;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Represents a Month of a Year.
 */
public class CalendarMonth {

    private Context context;
    private int month;
    private int year;

    /**
     * Month is zero-based as in Calendar; no range check is done, so out-of-range values are
     * stored as given.
     */
    public CalendarMonth(Context context, int year, int month) {
        this.context = context;
        this.month = month;
        this.year = year;
    }

    public static CalendarMonth currentMonth(Context context) {
        final GregorianCalendar today = (GregorianCalendar)GregorianCalendar.getInstance();
        return new CalendarMonth(context, today.get(Calendar.YEAR), today.get(Calendar.MONTH));
    }

    public static CalendarMonth fromDate(Context context, CalendarDate date) {
        return new CalendarMonth(context, date.getYear(), date.getMonth());
    }

    public int getMonth() {
        return month;
    }

    public CalendarDate toDate(int day) {
        return new CalendarDate(year, month, day);
    }

    /**
     * True only if strictly later; an equal month returns false from both isAfter and isBefore.
     */
    public boolean isAfter(CalendarMonth anotherMonth) {
        return this.year > anotherMonth.year
                || (this.year == anotherMonth.year && this.month > anotherMonth.month);
    }

    public int getYear() {
        return year;
    }

    /**
     * Compares two months.
     * @param anotherMonth A month to compare with.
     * @return true if this month is before the given one.
     */
    public boolean isBefore(CalendarMonth anotherMonth) {
        return this.year < anotherMonth.year
                || (this.year == anotherMonth.year && this.month < anotherMonth.month);
    }

    /**
     * Converts the month to string expression.
     * @return E.g. "Januar 2016"
     */
    @Override
    public String toString() {
        // The month name uses the configured resource locale, while the calendar itself is created
        // with the default locale.
        final Locale locale = context.getResources().getConfiguration().locale;
        // The day is set to the 1st first, so a short target month cannot roll into the next one.
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        // "LLLL" gives the stand-alone full month name, suited to a heading without a day.
        final String template = "LLLL yyyy"; // see SimpleDateFormat
        return new SimpleDateFormat(template, locale).format(calendar.getTime());
    }

}
