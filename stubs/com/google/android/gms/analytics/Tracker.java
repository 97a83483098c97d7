// Stand-in for Google Analytics (Tracker, made by GoogleAnalytics.newTracker): send(Map) sends a hit,
// which here is only kept in GoogleAnalytics.hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    /** One of the tracker's on/off options; none of them changes what this stand-in keeps. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        analytics.hits.add(new HashMap<>(hit));
    }
}
