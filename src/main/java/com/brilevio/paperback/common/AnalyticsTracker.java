/*
 * Sends one analytics event hit, built from a category, action, label and numeric value, through
 * the tracker held by the application.
 */
package com.brilevio.paperback.common;

import android.app.Activity;

import com.brilevio.paperback.Paperback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    public static void trackEvent(Activity activity, String category, String action, String label, long value)
    {
        // The activity's application must be a Paperback instance, or this cast throws
        // ClassCastException.
        Tracker analyticsTracker = ((Paperback)activity.getApplication()).getTracker();

        HitBuilders.EventBuilder analyticsBuilder = new HitBuilders.EventBuilder();

        analyticsBuilder.setCategory(category);
        analyticsBuilder.setAction(action);
        analyticsBuilder.setLabel(label);
        analyticsBuilder.setValue(value);

        analyticsTracker.send(analyticsBuilder.build());
    }
}
