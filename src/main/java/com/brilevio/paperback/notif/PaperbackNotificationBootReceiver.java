/*
 * When its broadcast arrives, queries the notes content provider for rows whose reminder column is
 * non-null and positive, builds a NoteData from each row, and passes each one to
 * PaperbackNotificationLauncher.scheduleAlarms so the alarms are registered again. The received
 * intent is not inspected.
 */
package com.brilevio.paperback.notif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.model.NoteData;

import java.util.ArrayList;

/**
 * BroadcastReceiver subclass loading reminders stored in table after device boot.
 */
public class PaperbackNotificationBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<NoteData> reminders = loadReminders(context);

        for (NoteData note : reminders) {
            PaperbackNotificationLauncher.scheduleAlarms(note);
        }
    }

    private ArrayList<NoteData> loadReminders(Context context) {
        Cursor cursor = context.getContentResolver().query(PaperbackContract.NoteContract.NOTES_URI,
                null,
                "reminder IS NOT NULL AND reminder > 0",
                null, null);

        // A null cursor throws, so no alarm is rescheduled for any note.
        if (cursor == null) {
            throw new NullPointerException("Notification boot loader received null cursor.");
        }

        ArrayList<NoteData> reminders = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            reminders.add(new NoteData(cursor));
            cursor.move(1);
        }

        cursor.close();
        return reminders;
    }
}
