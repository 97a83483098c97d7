// Stand-in for Google Analytics (Tracker): a j made by GoogleAnalytics.newTracker.
package com.google.android.gms.analytics;

public class Tracker extends j {

    Tracker(GoogleAnalytics analytics) {
        super(analytics);
    }

    /** One of the tracker's on/off options; none of them changes what this stand-in keeps. */
    public void a(boolean on) {
    }
}
