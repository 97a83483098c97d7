/*
 * Drives the note page's reminder dialog, the alarms it schedules, the notification posted when an
 * alarm fires, and the re-arming of alarms on boot, all under Robolectric with the main looper
 * idled by hand. Each test makes a folder and note with note() and opens the note page through
 * openNote() and open(). It then walks the two-step dialog: openDialog, then weekdays or a
 * calendar day, then setTime. Scheduled alarms are read through alarms(). fire() schedules a
 * one-time reminder and replays its PendingIntent through runService, so the notification can be
 * read back by note id with notifications().
 */
package com.brilevio.paperback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevio.paperback.common.AlarmManagerProvider;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.notif.PaperbackNotificationService;
import com.brilevio.paperback.view.PaperbackTimePicker;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;

import app.calendar.res.ViewIds;

/** Reminders set in the note's dialog, the alarm, the notification, and boot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Shorthand for the application singleton, used as context, for resources and for the shadow
     * application that records started activities and services.
     */
    static Paperback app() {
        return Paperback.getInstance();
    }

    @Before
    public void freshAlarmManager() throws Exception {
        // The app caches the AlarmManager statically; each test's application has its own.
        Field f = AlarmManagerProvider.class.getDeclaredField("alarmManager");
        // setAccessible lets reflection write the field whatever its access modifier; set(null,
        // null) then stores null, the first argument being ignored because the field is static.
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void oneTimeReminderThroughTheCalendar() throws Exception {
        NoteData note = note(null);
        View page = openNote(note);
        View step1 = openDialog(page);
        // The calendar is the one-time layout's first child, and its buttons and headline are
        // looked up by ids from ViewIds.
        View calendar = ((ViewGroup) step1.findViewById(R.id.one_time_layout)).getChildAt(0);
        // Next, next, then previous leaves the calendar one month after the current one, which the
        // headline check compares with now plus one month.
        calendar.findViewById(ViewIds.calendar_button_next).performClick();
        calendar.findViewById(ViewIds.calendar_button_next).performClick();
        calendar.findViewById(ViewIds.calendar_button_prev).performClick();
        DateTime month = DateTime.now().plusMonths(1);
        assertEquals(month.toString("MMMM yyyy"), text(calendar.findViewById(ViewIds.calendar_headline)));
        // find returns the first TextView, in depth-first order, whose text is exactly 15, so the
        // 15th of the shown month is picked.
        find(calendar, "15").performClick();
        // setTime confirms step one, sets 9:30 and confirms step two; the alarm and the stored
        // reminder are checked after that.
        setTime(page, 9, 30);

        // If the current month is m, the expected trigger is the 15th of month m+1 at 9:30, in the
        // default time zone like the DateTime values it is compared with.
        DateTime at = new DateTime(month.getYear(), month.getMonthOfYear(), 15, 9, 30);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(at.getMillis(), alarms.get(0).getTriggerAtMs());
        // An interval of 0 marks a one-time alarm; assertWeekdayAlarms uses the same test to skip
        // such alarms.
        assertEquals(0, alarms.get(0).getIntervalMs());
        // The note is read back by id, so the stored reminder is checked rather than the object
        // held by the test.
        assertEquals(at.getMillis(), new NoteData(app(), note.getId(), false).getReminder());
        // The button label is the marker character, a space, and the date and time upper-cased.
        assertEquals("\u2555 " + at.toString("MMM d, yyyy, h:mm a").toUpperCase(), text(page.findViewById(R.id.note_edit_remind_button)));
        // Fragment 1 with the folder id opens the notebook list, where the note's row shows the
        // marker before its name.
        View notebook = open(new Intent().putExtra("fragment", 1).putExtra("edit", note.getFolderId()));
        assertNotNull(find(notebook, "\u2555 Call mum"));
    }

    @Test
    public void weeklyReminder() throws Exception {
        NoteData note = note(null);
        View page = openNote(note);
        // Ticking the repeat checkbox switches step one to weekday picks; Monday and Wednesday are
        // then chosen.
        weekdays(openDialog(page), R.id.picker_monday, R.id.picker_wednesday);
        setTime(page, 8, 0);

        // The repeat rule is stored as comma-separated weekday numbers, here 1 and 3 for the two
        // picks.
        assertEquals("1,3", new NoteData(app(), note.getId(), false).getRepeat());
        assertEquals("\u2555 8:00 AM MO, WE", text(page.findViewById(R.id.note_edit_remind_button)));
        // One repeating alarm for each chosen weekday.
        assertEquals(2, alarms().size());
        assertWeekdayAlarms(2, 8);
    }

    @Test
    public void changeThenRemoveReminder() throws Exception {
        NoteData note = note(null);
        View page = openNote(note);
        weekdays(openDialog(page), R.id.picker_monday, R.id.picker_wednesday);
        setTime(page, 8, 0);

        // Reopening from the set-reminder button and picking the 15th replaces the weekly rule
        // with a one-time reminder.
        page.findViewById(R.id.note_edit_remind_button).performClick();
        find(openDialog(page).findViewById(R.id.one_time_layout), "15").performClick();
        setTime(page, 10, 0);
        // A single alarm left means both weekly alarms were cancelled. The one-time alarm uses
        // request code 0, while weekly alarms use their weekday numbers.
        assertEquals(1, alarms().size());
        assertEquals(0, shadowOf(alarms().get(0).operation).getRequestCode());

        // Clearing removes the alarm, zeroes the stored reminder, and swaps the page back to the
        // unset layout.
        page.findViewById(R.id.clear_reminder_button).performClick();
        assertEquals(0, alarms().size());
        assertEquals(0, new NoteData(app(), note.getId(), false).getReminder());
        assertEquals(View.GONE, page.findViewById(R.id.note_remind_layout_set).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.note_remind_layout_unset).getVisibility());
    }

    @Test
    public void alarmFiresAndTheServicePostsTheNotification() throws Exception {
        // The folder has no PIN, so the notification carries the note's name and description, the
        // app colour and a single Dismiss action.
        Notification n = fire(note(null));
        assertEquals("paperback.reminders", n.getChannelId());
        assertEquals("Call mum", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("about Sunday", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app().getColor(R.color.paperback_blue), n.color);
        assertEquals("Dismiss", n.actions[0].title.toString());

        // With a PIN on the folder, the description is replaced by a fixed message and no actions
        // are attached.
        Notification locked = fire(note("1234"));
        assertEquals("Call mum", locked.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(R.string.notif_pin_message), locked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(locked.actions);
    }

    @Test
    public void openAndDismissTheNotification() throws Exception {
        NoteData note = note(null);
        // The content intent starts an activity that the shadow application records. Opening it
        // shows the note, and by then the notification has been cancelled.
        fire(note).contentIntent.send();
        idle();
        assertNotNull(find(open(shadowOf(app()).getNextStartedActivity()), "about Sunday"));
        assertNull(notifications().getNotification(note.getId()));

        // Dismiss is delivered through the same service path as the alarm, and it too cancels the
        // notification.
        runService(fire(note).actions[0].actionIntent);
        assertNull(notifications().getNotification(note.getId()));

        NoteData secret = note("1234");
        fire(secret).contentIntent.send();
        idle();
        // For a locked folder the content intent leads to the PIN screen first.
        NotebookLockActivity lock = Robolectric.buildActivity(NotebookLockActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        ((EditText) lock.findViewById(R.id.pin_0)).append("12");
        ((EditText) lock.findViewById(R.id.pin_1)).append("3");
        ((EditText) lock.findViewById(R.id.pin_2)).append("4");
        idle();
        // A correct PIN alone leaves the notification posted; it goes only once the activity
        // started after the lock screen is opened.
        assertNotNull(notifications().getNotification(secret.getId()));
        open(shadowOf(app()).getNextStartedActivity());
        assertNull(notifications().getNotification(secret.getId()));
    }

    @Test
    public void bootReArmsTheStoredReminders() throws Exception {
        // A weekly reminder whose start is three weeks in the past must still come back on its
        // next Monday and Wednesday at 8:00.
        note(null).setReminder(DateTime.now().minusWeeks(3).withTime(8, 0, 0, 0).getMillis(), "1,3");
        DateTime at = DateTime.now().plusDays(1).withTime(9, 0, 0, 0);
        // A one-time reminder for tomorrow at 9:00 must come back with its exact trigger time.
        note(null).setReminder(at.getMillis(), null);
        // No dialog is used here, so every alarm checked below is rebuilt from stored reminders by
        // the boot broadcast.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // Two weekly alarms plus the one-time alarm.
        assertEquals(3, alarms().size());
        assertWeekdayAlarms(2, 8);
        assertTrue(alarms().stream().anyMatch(a -> a.getIntervalMs() == 0 && a.getTriggerAtMs() == at.getMillis()));
    }

    /** The repeating alarms: each on its weekday's next occurrence at the hour, every 7 days. */
    static void assertWeekdayAlarms(int count, int hour) {
        int weekly = 0;
        for (ScheduledAlarm alarm : alarms()) {
            // One-time alarms are skipped, so count covers repeating alarms only.
            if (alarm.getIntervalMs() == 0) continue;
            weekly++;
            DateTime at = new DateTime(alarm.getTriggerAtMs());
            // Each weekly alarm's request code must equal Joda's day of week for its trigger,
            // which runs from 1 for Monday to 7 for Sunday.
            assertEquals(shadowOf(alarm.operation).getRequestCode(), at.getDayOfWeek());
            // This is the next occurrence: strictly after now and less than seven days ahead.
            assertTrue(at.isAfterNow() && at.isBefore(DateTime.now().plusDays(7)));
            // Minute of day must be hour times 60, for example 480 for 8, so the minutes must be
            // zero.
            assertEquals(hour * 60, at.getMinuteOfDay());
            // 7 * 24 * 3600 * 1000 is 604,800,000 ms; the long literal makes this a long
            // comparison with getIntervalMs.
            assertEquals(7 * 24 * 3600 * 1000L, alarm.getIntervalMs());
        }
        assertEquals(count, weekly);
    }

    /** Sets a reminder an hour ahead and delivers its alarm: launcher receiver, then the service. */
    static Notification fire(NoteData note) throws Exception {
        // The trigger is an hour ahead, so it lies in the future; the alarm is not waited for but
        // replayed below.
        PaperbackNotificationLauncher.saveOneTimeReminder(DateTime.now().plusHours(1).getMillis(), note, null, null, null);
        for (ScheduledAlarm alarm : alarms()) {
            // Alarms are matched on the saved intent's action, which holds the note id as text, so
            // alarms of other notes made earlier in the same test are not fired.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(note.getId() + "")) {
                runService(alarm.operation);
            }
        }
        // The notification is looked up with the note id as its notification id; the result is
        // null if nothing was posted.
        return notifications().getNotification(note.getId());
    }

    static void runService(PendingIntent operation) throws Exception {
        // Sending the PendingIntent and idling leaves a started-service intent recorded on the
        // shadow application.
        operation.send();
        idle();
        // Robolectric records started services without running them, so an IntentService is built
        // from the recorded intent and its handler is called directly.
        Robolectric.buildIntentService(PaperbackNotificationService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static NoteData note(String pin) {
        Folder folder = new Folder();
        folder.setName("Home");
        folder.setColor(2);
        // A non-null pin locks the folder, which changes the notification's text and adds the lock
        // screen.
        if (pin != null) folder.setPin(pin);
        folder.save(app(), false);
        // The folder is saved first, so it has the row id the note is created under.
        NoteData note = new NoteData(folder.getRowId());
        note.setName("Call mum");
        note.setDescription("about Sunday");
        // After persist the note has the id that alarms, notifications and intent extras use.
        note.persist();
        return note;
    }

    /**
     * Fragment 2 with the folder and note ids opens that note's page.
     */
    static View openNote(NoteData note) {
        return open(new Intent().putExtra("fragment", 2).putExtra("edit", note.getFolderId()).putExtra("note", note.getId()));
    }

    static View open(Intent intent) {
        // The target class is set here, so callers pass only the extras.
        intent.setClass(app(), ActivityWithActionBar.class);
        ActivityWithActionBar a = Robolectric.buildActivity(ActivityWithActionBar.class, intent).setup().get();
        idle();
        // Returns the root view of the fragment the activity shows.
        return a.getCurrentFragment().getView();
    }

    static View openDialog(View page) throws InterruptedException {
        page.findViewById(R.id.note_remind_button).performClick();
        View step1 = page.findViewById(R.id.dialog_remind_step1);
        // The dialog step appears after a delay, so this sleeps 10 ms and idles up to 200 times,
        // about two seconds, before the check below fails.
        for (int i = 0; i < 200 && step1.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.VISIBLE, step1.getVisibility());
        return step1;
    }

    static void weekdays(View step1, int... days) {
        // Switches step one to repeat mode, then clicks each weekday id in the order given.
        step1.findViewById(R.id.repeat_checkbox_layout).performClick();
        for (int day : days) step1.findViewById(day).performClick();
    }

    static void setTime(View page, int hour, int minute) {
        // Step one's OK leads to the time picker, and step two's OK commits the choices.
        page.findViewById(R.id.dialog_remind_step1_ok).performClick();
        PaperbackTimePicker picker = page.findViewById(R.id.dialog_remind_time);
        picker.setHour(hour);
        picker.setMinute(minute);
        page.findViewById(R.id.dialog_remind_step2_ok).performClick();
        idle();
    }

    static List<ScheduledAlarm> alarms() {
        // Reads from the AlarmManager the app gets through the provider, which is reset before
        // each test.
        return shadowOf(AlarmManagerProvider.getAlarmManager()).getScheduledAlarms();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static View find(View v, String text) {
        // Depth-first: the view itself, then each child in order; returns null when no TextView's
        // text matches exactly.
        if (v instanceof TextView && text.equals(text(v))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so posted work finishes before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
