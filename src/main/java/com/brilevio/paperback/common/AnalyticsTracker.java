package com.brilevio.paperback.common;

import android.app.Activity;

import com.brilevio.paperback.Paperback;
import com.google.android.gms.analytics.e_2;
import com.google.android.gms.analytics.j;

/**
 * Sends one analytics event through the application's tracker; activity's application must be a
 * Paperback.
 */
public class AnalyticsTracker {
    public static void trackEvent(Activity activity, String category, String action, String label, long value)
    {
        j analyticsTracker = ((Paperback)activity.getApplication()).getTracker();

        e_2 analyticsBuilder = new e_2();

        analyticsBuilder.b(category);
        analyticsBuilder.a(action);
        analyticsBuilder.c(label);
        analyticsBuilder.a(value);

        analyticsTracker.a(analyticsBuilder.a());
    }
}
