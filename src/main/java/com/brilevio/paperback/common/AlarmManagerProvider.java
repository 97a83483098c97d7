/*
 * Lazily fetches the system AlarmManager through the application instance on first request and
 * caches it in a static field for later calls.
 */
package com.brilevio.paperback.common;

import android.app.AlarmManager;
import android.content.Context;

import com.brilevio.paperback.Paperback;

public class AlarmManagerProvider {
    private static AlarmManager alarmManager;

    public static AlarmManager getAlarmManager() {
        if(alarmManager == null) {
            alarmManager = (AlarmManager)Paperback.getInstance().getSystemService(Context.ALARM_SERVICE);
        }

        return alarmManager;
    }
}
