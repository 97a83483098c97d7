// Stand-in for the BonetCalendarView material month calendar: a month grid with previous/next
// buttons, built on the app's app.calendar classes and the calendar resources, which it looks up only
// through the app's numeric resource tables. Written from its callers.
package codes.taras.bonetcalendar.material;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.calendar.CalendarDate;
import app.calendar.CalendarMonth;
import app.calendar.DateSetListener;
import app.calendar.MonthNavigator;
import app.calendar.res.LayoutIds;
import app.calendar.res.ViewIds;
import app.resources.ColorRes;

/**
 * Shows one month as six weeks of days, the days of the neighbouring months greyed out. The
 * selected day is marked in the colour given by its resource id. A tap on a day selects it and
 * shows its month.
 */
public class BonetCalendarView extends LinearLayout implements DateSetListener {

    private final int selectedColorResId;
    private final LayoutInflater inflater;
    private final MonthNavigator navigator;
    private final TextView headline;
    private final ViewGroup content;
    private CalendarDate selectedDate = CalendarDate.today();

    public BonetCalendarView(Context context, int selectedColorResId) {
        super(context);
        setOrientation(VERTICAL);
        // No colour given: the calendar's own colour for the selected day.
        this.selectedColorResId = selectedColorResId != 0 ? selectedColorResId : ColorRes.bonet_calendar_date_active;
        inflater = LayoutInflater.from(context);
        navigator = new MonthNavigator(CalendarMonth.currentMonth(context));
        inflater.inflate(LayoutIds.calendar_main_layout, this, true);
        headline = (TextView) findViewById(ViewIds.calendar_headline);
        content = (ViewGroup) findViewById(ViewIds.calendar_content_container);

        findViewById(ViewIds.calendar_button_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.moveToPreviousMonth(getContext());
                showMonth();
            }
        });
        findViewById(ViewIds.calendar_button_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.moveToNextMonth(getContext());
                showMonth();
            }
        });

        // Weekday names from the locale's first day of the week; index 1 of the names is Sunday.
        ViewGroup weekDays = (ViewGroup) findViewById(ViewIds.calendar_week_days_container);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            TextView name = (TextView) inflater.inflate(LayoutIds.calendar_weekname_layout, weekDays, false);
            name.setText(names[(firstDay - 1 + i) % 7 + 1]);
            weekDays.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        View line = new View(context);
        line.setBackgroundColor(color(ColorRes.bonet_calendar_grid_weekdays_container_listseperator));
        ViewGroup frame = (ViewGroup) weekDays.getParent();
        int lineHeight = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        frame.addView(line, frame.indexOfChild(weekDays) + 1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineHeight));

        showMonth();
    }

    /**
     * Selects a date; the month is zero-based.
     */
    public void setSelectedDate(int year, int month, int day) {
        selectedDate = new CalendarDate(year, month, day);
        showMonth();
    }

    /**
     * Shows the month of the selected date.
     */
    public void showSelectedMonth() {
        navigator.setMonth(CalendarMonth.fromDate(getContext(), selectedDate));
        showMonth();
    }

    public CalendarDate getSelectedDate() {
        return selectedDate;
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        navigator.setYearMonth(getContext(), year, month);
        setSelectedDate(year, month, day);
    }

    private int color(int resId) {
        return getResources().getColor(resId, getContext().getTheme());
    }

    private void showMonth() {
        CalendarMonth month = navigator.getMonth();
        headline.setText(month.toString());
        content.removeAllViews();
        inflater.inflate(LayoutIds.calendar_month_layout, content, true);
        ViewGroup days = (ViewGroup) content.findViewById(ViewIds.calendar_days_container);

        // Six weeks, from the first day of the week on or before the 1st.
        Calendar day = new GregorianCalendar(month.getYear(), month.getMonth(), 1);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
        for (int week = 0; week < 6; week++) {
            LinearLayout row = new LinearLayout(getContext());
            days.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (int i = 0; i < 7; i++) {
                final CalendarDate date = new CalendarDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                TextView cell = (TextView) inflater.inflate(LayoutIds.calendar_day_layout, row, false);
                cell.setText(String.valueOf(date.getDay()));
                if (date.getMonth() != month.getMonth()) {
                    cell.setTextColor(color(ColorRes.bonet_calendar_date_inactive));
                }
                if (date.isSameDate(selectedDate)) {
                    cell.setBackgroundColor(color(selectedColorResId));
                }
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDateSelected(date.getYear(), date.getMonth(), date.getDay());
                    }
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }
}
