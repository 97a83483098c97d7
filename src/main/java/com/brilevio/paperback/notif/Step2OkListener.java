/*
 * Handles OK on step two. It hides the step and builds the reminder time from the picker, using
 * either the dialog's opening date for repeating reminders or the calendar selection for one-time
 * ones. It saves the result through PaperbackNotificationLauncher, which also updates the button
 * and layouts and reschedules alarms, and then logs an analytics event.
 */
package com.brilevio.paperback.notif;

import android.view.View;
import android.widget.CheckBox;

import app.calendar.CalendarDate;

import com.brilevio.paperback.R;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.view.ColorPickerToggle;
import com.brilevio.paperback.view.PaperbackButton;
import com.brilevio.paperback.view.PaperbackTimePicker;

import org.joda.time.DateTime;
import org.joda.time.Duration;

class Step2OkListener implements View.OnClickListener {

    final Step1OkListener step1;
    final PaperbackTimePicker picker;

    Step2OkListener(Step1OkListener step1, PaperbackTimePicker picker) {
        this.step1 = step1;
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        step1.bar.hideView(step1.rootView.findViewById(R.id.dialog_remind_step2), 0);
        View reminderLayout = step1.rootView.findViewById(R.id.note_remind_layout_set);
        View noReminderLayout = step1.rootView.findViewById(R.id.note_remind_layout_unset);

        // The adapter is notified before the reminder below is saved.
        if (step1.adapter != null) {
            step1.adapter.notifyDataSetChanged();
        }

        PaperbackButton editReminderButton = (PaperbackButton) step1
                .rootView.findViewById(
                R.id.note_edit_remind_button);

        CheckBox repeat = step1.dialogView
                .findViewById(R.id.repeat_checkbox);
        long delta = 0;

        // For a repeating reminder the date comes from step1.now, not from the calendar. A time
        // earlier than that moment moves to the next day: opened at 18:00 with 08:00 picked gives
        // 08:00 tomorrow. scheduleAlarms then finds each chosen weekday from that point.
        if (repeat.isChecked()) {
            // compute timestamp from selected time
            DateTime reminder = new DateTime(step1.now.getYear(), step1.now.getMonthOfYear(),
                    step1.now.getDayOfMonth(), ResourceCompat.getHour(picker),
                    ResourceCompat.getMinute(picker));

            // check if selected date is in future, if it is not, add 1 day
            if (reminder.getMillis() < step1.now.getMillis()) {
                reminder = reminder.plusDays(1);
            }

            String alarmDays = "";

            // save alarm days
            for (int i = 1; i <= 7; i++) {
                // The toggle at index i - 1 becomes day number i, the Joda weekday that
                // scheduleAlarms compares against (1 is Monday); for example, the first and third
                // toggles checked give "1,3".
                if (((ColorPickerToggle) step1.dayToggles.get(i - 1)).isChecked()) {
                    alarmDays += i + ",";
                }
            }

            // Removes the trailing comma. Step1OkListener reaches this step only when a toggle is
            // checked, because an empty string would make substring throw.
            alarmDays = alarmDays.substring(0, alarmDays.length() - 1);

            PaperbackNotificationLauncher.saveReminder(
                    reminder.getMillis(),
                    alarmDays,
                    step1.note,
                    editReminderButton,
                    reminderLayout,
                    noReminderLayout);
        } else {
            CalendarDate calendarDate = step1.calendar
                    .getSelectedDate();
            // Calendar months are 0-based, while Joda months start at 1.
            DateTime reminder = new DateTime(calendarDate.getYear(), calendarDate.getMonth() + 1,
                    calendarDate.getDay(), ResourceCompat.getHour(picker),
                    ResourceCompat.getMinute(picker));
            long reminderMillis = reminder.getMillis();
            long nowMillis = DateTime.now().getMillis();
            // delta becomes whole hours until the reminder, rounded down, or 0 if the time has
            // passed; for example, 90 minutes ahead gives 1. It only feeds the analytics value.
            delta = reminderMillis - nowMillis;

            if (delta < 0) {
                delta = 0;
            } else {
                delta = new Duration(delta).getStandardHours();
            }

            PaperbackNotificationLauncher.saveOneTimeReminder(
                    reminderMillis,
                    step1.note,
                    editReminderButton,
                    reminderLayout,
                    noReminderLayout);
        }

        // For repeating reminders the analytics value stays 0.
        AnalyticsTracker.trackEvent(step1.bar,
                "Reminder",
                "Set",
                repeat.isChecked() ? "REPEATING" : "ONE_TIME_HOURS_FROM_NOW",
                delta);
    }
}
