// Stand-in for Google Analytics (j, the tracker type the callers send through; Tracker is one):
// a(Map) sends a hit, which here is only kept in GoogleAnalytics.hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class j {

    private final GoogleAnalytics analytics;

    j(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void a(Map<String, String> hit) {
        analytics.hits.add(new HashMap<>(hit));
    }
}
