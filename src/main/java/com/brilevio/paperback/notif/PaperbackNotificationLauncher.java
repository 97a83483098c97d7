/*
 * Builds reminder labels, saves and clears a note's reminder, wires the reminder buttons and the
 * first dialog step, and turns reminders into AlarmManager alarms. Each alarm's broadcast intent
 * targets this receiver with the note id as its action string, so scheduleAlarms and cancelAlarms
 * must build the same intent for the two to match. One-time reminders use request code 0 and
 * repeating ones use one code per weekday, 1 to 7. When an alarm fires, onReceive reads the id
 * back from the action and starts PaperbackNotificationService. saveReminder cancels a note's
 * alarms before scheduling new ones.
 */
package com.brilevio.paperback.notif;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import codes.taras.bonetcalendar.material.BonetCalendarView;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.NotesAdapter;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.R;
import com.brilevio.paperback.common.AlarmManagerProvider;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.tasks.RemindDialogTask;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.view.ColorPickerToggle;
import com.brilevio.paperback.view.PaperbackButton;

import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * BroadcastReceiver subclass that schedules reminder alarms and passes fired alarms to the notification service.
 */
public class PaperbackNotificationLauncher extends BroadcastReceiver {

    /**
     * Formats the text for the edit-reminder button, with a fixed leading character. A one-time
     * reminder shows a medium date and a short time. A repeating one shows only the short time
     * followed by its days, read as Joda weekday numbers where 1 is Monday and 7 is Sunday. For
     * example, repeat "1,3" gives the time followed by "MO, WE".
     */
    public static String buildReminderLabel(long timestamp, String repeat) {
        Locale locale = Paperback.getInstance().getResources().getConfiguration().locale;

        // A null or empty repeat string means a one-time reminder.
        if (repeat == null || repeat.equals("")) {
            return "\u2555 " + DateTimeFormat.forStyle("MS")
                    .withLocale(locale).print(timestamp).toUpperCase();
        } else {
            String reminder = "\u2555 " + DateTimeFormat.forStyle("-S")
                    .withLocale(locale).print(timestamp).toUpperCase();
            reminder += " ";

            String[] alarms = repeat.split(",");

            // Seven entries are shown as the localized "every day" string instead of seven
            // abbreviations; this counts entries, not distinct days.
            if (alarms.length == 7) {
                reminder += Paperback.getInstance().getString(R.string.everyday);
            } else {
                // getShortWeekdays is indexed like Calendar, with 1 for Sunday through 7 for
                // Saturday and index 0 unused. So Joda weekday n (Monday = 1) maps to index n + 1,
                // and Sunday (7) wraps to index 1.
                String[] shortWeekdays = DateFormatSymbols.getInstance(Paperback.getInstance()
                        .getResources().getConfiguration().locale).getShortWeekdays();
                for (String alarm : alarms) {
                    // Each entry must be a plain integer, or parseInt throws
                    // NumberFormatException.
                    int item = Integer.parseInt(alarm);

                    if (item < 7) {
                        // Names longer than two characters are cut to two and then uppercased.
                        reminder += (shortWeekdays[item + 1].length() > 2 ?
                                shortWeekdays[item + 1].substring(0, 2) : shortWeekdays[item + 1])
                                .toUpperCase();
                    } else {
                        // Any value of 7 or more is shown as Sunday.
                        reminder += (shortWeekdays[1].length() > 2 ?
                                shortWeekdays[1].substring(0, 2) : shortWeekdays[1]).toUpperCase();
                    }

                    reminder += ", ";
                }

                // Drops the comma and space left after the last day.
                reminder = reminder.substring(0, reminder.lastIndexOf(","));
            }

            return reminder;
        }
    }

    /**
     * Removes the posted notification whose id equals the given note id.
     */
    public static void cancelNotification(int noteId) {
        NotificationManager nm = (NotificationManager) Paperback.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(noteId);
    }

    public static void saveOneTimeReminder(long oneTime, NoteData note, Button btn, View reminderLayout, View noReminderLayout) {
        saveReminder(oneTime, null, note, btn, reminderLayout, noReminderLayout);
    }

    /**
     * Stores the reminder on the note and updates whichever of the button label and the two
     * layouts were passed; null ones are skipped. It then reschedules. Cancelling first matters
     * because the new schedule may use fewer weekday request codes than the old one, and alarms
     * under the dropped codes would otherwise keep firing.
     */
    public static void saveReminder(long oneTime, String repeating, NoteData note, Button btn, View reminderLayout, View noReminderLayout) {
        note.setReminder(oneTime, repeating);

        if (btn != null) {
            btn.setText(buildReminderLabel(oneTime, repeating));
        }

        if (reminderLayout != null) {
            reminderLayout.setVisibility(View.VISIBLE);
        }

        if (noReminderLayout != null) {
            noReminderLayout.setVisibility(View.GONE);
        }

        cancelAlarms(note.getId());
        scheduleAlarms(note);
    }

    /**
     * Prepares step one of the reminder dialog: a calendar for one-time dates, a cancel button,
     * and an OK button that validates the input and moves on to step two.
     */
    public static void setupDateDialog(View dialog,
                                       final View rootView,
                                       ArrayList<ColorPickerToggle> dayToggles,
                                       final ActivityWithActionBar bar,
                                       final NoteData note,
                                       final int calendarStyle,
                                       final NotesAdapter adapter) {
        dialog.setOnTouchListener(ActivityWithActionBar.touchBlocker);

        // initialize calendar
        ViewGroup calendarContainer =
                (ViewGroup) dialog.findViewById(R.id.one_time_layout);

        // The calendar view is created only on the first call; later calls reuse the container's
        // first child.
        if (calendarContainer.getChildCount() == 0) {
            BonetCalendarView calendar = new BonetCalendarView(bar, calendarStyle);
            calendarContainer.addView(calendar,
                    new LinearLayout.LayoutParams(
                            bar.getResources().getDimensionPixelSize(R.dimen.remind_dialog_calendar_width),
                            ViewGroup.LayoutParams.WRAP_CONTENT)
            );
        }

        final BonetCalendarView calendar =
                (BonetCalendarView) calendarContainer.getChildAt(0);
        final org.joda.time.DateTime now = org.joda.time.DateTime.now();
        // The selection resets to today on each call. The calendar's month is 0-based, hence the
        // minus one, which Step2OkListener adds back.
        calendar.setSelectedDate(now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());
        calendar.showSelectedMonth();

        LayerCompat.setSoftwareLayer(dialog.findViewById(R.id.dialog_remind_step1_separator_0));
        LayerCompat.setSoftwareLayer(dialog.findViewById(R.id.dialog_remind_step1_separator_1));

        dialog.findViewById(R.id.dialog_remind_step1_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bar.hideView(rootView.findViewById(R.id.dialog_remind_step1), 0);
            }
        });
        // The listener captures now, which later serves as the base date for repeating reminders.
        dialog.findViewById(R.id.dialog_remind_step1_ok).setOnClickListener(new Step1OkListener(
                dialog,
                dayToggles,
                bar,
                rootView,
                adapter,
                now,
                note,
                calendar));
    }

    /**
     * Wires the new, clear and edit reminder buttons inside rootView, then shows the set or unset
     * layout to match the note's current reminder.
     */
    public static void bindReminderButtons(final ViewGroup group,
                                           final LayoutInflater inflater,
                                           final View view,
                                           final View rootView,
                                           final ActivityWithActionBar bar,
                                           final NoteData note,
                                           final NotesAdapter adapter,
                                           final String source) {
        final View setLayout = rootView.findViewById(R.id.note_remind_layout_set);
        final View unsetLayout = rootView.findViewById(R.id.note_remind_layout_unset);

        // bind new reminder button
        final View newReminderButton = rootView.findViewById(R.id.note_remind_button);
        // The new and edit buttons both collapse the expanded card when an adapter is given and
        // open the reminder dialog through runReminderTask; only the analytics label differs.
        newReminderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.collapseCard();
                }

                PaperbackNotificationLauncher.runReminderTask(group, inflater, view, bar, note, adapter);
                AnalyticsTracker.trackEvent(bar, "Buttons", "Create reminder clicked", source, 1);
            }

        });

        // bind remove reminder button
        rootView.findViewById(R.id.clear_reminder_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Alarms are cancelled using the note id before the reminder is cleared from the
                // note.
                cancelAlarms(note.getId());

                note.clearReminder();
                setLayout.setVisibility(View.GONE);
                unsetLayout.setVisibility(View.VISIBLE);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                AnalyticsTracker.trackEvent(bar, "Buttons", "Delete reminder clicked", source, 1);
            }

        });

        // bind edit reminder button
        PaperbackButton editReminderButton = (PaperbackButton) rootView.findViewById(R.id.note_edit_remind_button);
        editReminderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.collapseCard();
                }

                PaperbackNotificationLauncher.runReminderTask(group, inflater, view, bar, note, adapter);
                AnalyticsTracker.trackEvent(bar, "Buttons", "Edit reminder clicked", source, 1);
            }

        });

        // hide or show reminder button, depending on reminder state
        if (note.getReminder() > 0) {
            editReminderButton.setText(buildReminderLabel(note.getReminder(), note.getRepeat()));
            setLayout.setVisibility(View.VISIBLE);
            unsetLayout.setVisibility(View.GONE);
        } else {
            setLayout.setVisibility(View.GONE);
            unsetLayout.setVisibility(View.VISIBLE);
        }
    }

    public static void runReminderTask(ViewGroup group,
                                       LayoutInflater inflater,
                                       View view,
                                       ActivityWithActionBar bar,
                                       NoteData note,
                                       NotesAdapter adapter) {
        // A new task object is built on each call.
        RemindDialogTask task = new RemindDialogTask();
        task.execute(new RemindDialogTask.RemindDialogArgs(view, group, inflater, bar, note, adapter));
    }

    public static void scheduleAlarms(NoteData note) {
        // schedule alarms
        AlarmManager am = AlarmManagerProvider.getAlarmManager();
        Intent intent = new Intent(Paperback.getInstance(), PaperbackNotificationLauncher.class);
        // The note id as the action keeps each note's PendingIntents distinct, because intent
        // matching compares the action but not extras; onReceive parses the id back out.
        intent.setAction(note.getId() + "");

        // there may be a repeating alarm
        String repeat = note.getRepeat();

        if (repeat != null && !repeat.isEmpty()) {
            // one alarm per selected weekday, keyed by the weekday number
            org.joda.time.DateTime reminder = new org.joda.time.DateTime(note.getReminder());
            // A stored first occurrence may be long past (e.g. at boot): start from the next day
            // at that time that is still ahead, so no weekday alarm fires at once.
            while (reminder.isBeforeNow()) reminder = reminder.plusDays(1);

            // Walks seven consecutive days from the first future occurrence, so each weekday is
            // met exactly once. A day whose Joda weekday number appears in the repeat string gets
            // a weekly alarm whose request code is that weekday. For example, repeat "1,3" with
            // the reminder on Friday 09:00 gives alarms on Monday and Wednesday at 09:00, with
            // codes 1 and 3, each repeating every 7 days. The match is a substring test, which
            // works for the single-digit days 1 to 7.
            for (int i = 1; i <= 7; i++) {
                if (repeat.contains(reminder.getDayOfWeek() + "")) {
                    // FLAG_UPDATE_CURRENT keeps one PendingIntent per note and request code, so
                    // rescheduling replaces an existing alarm instead of adding a second one.
                    PendingIntent pending = PendingIntent.getBroadcast(
                            Paperback.getInstance(),
                            reminder.getDayOfWeek(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    am.setRepeating(
                            AlarmManager.RTC_WAKEUP,
                            reminder.getMillis(),
                            Duration.standardDays(7).getMillis(),
                            pending);
                }

                reminder = reminder.plusDays(1);
            }
        } else {
            // One-time reminders use request code 0, which cancelAlarms also covers.
            PendingIntent pending = PendingIntent.getBroadcast(
                    Paperback.getInstance(),
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // From API 23 the alarm is exact and allowed to fire while the device is idle; earlier
            // versions use set. A trigger time that has already passed is delivered right away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, note.getReminder(), pending);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, note.getReminder(), pending);
            }
        }
    }

    /**
     * Cancels every alarm this class can register for the note: request code 0 for one-time
     * reminders and codes 1 to 7 for weekdays. Each uses the same action-string intent so it
     * matches the scheduled one.
     */
    public static void cancelAlarms(int noteId) {
        for (int i = 0; i <= 7; i++) {
            AlarmManager am = AlarmManagerProvider.getAlarmManager();
            Intent intent = new Intent(Paperback.getInstance(), PaperbackNotificationLauncher.class);
            intent.setAction(noteId + "");

            PendingIntent pending = PendingIntent.getBroadcast(
                    Paperback.getInstance(),
                    i,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            am.cancel(pending);
        }
    }

    /**
     * Turns a fired alarm into a service request by parsing the action string back to the note id;
     * an action that is not numeric throws NumberFormatException.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, PaperbackNotificationService.class);
        serviceIntent.setAction("com.brilevio.paperbackcore.notif.CREATE");
        serviceIntent.putExtra("id", Integer.parseInt(intent.getAction()));
        context.startService(serviceIntent);
    }
}
