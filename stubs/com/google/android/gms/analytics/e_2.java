// Stand-in for Google Analytics (e_2, the event hit builder): b(category), a(action), c(label),
// a(value), and a() gives the hit as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e_2 {

    private final Map<String, String> hit = new HashMap<>();

    public e_2() {
        hit.put("type", "event");
    }

    public e_2 b(String category) {
        hit.put("category", category);
        return this;
    }

    public e_2 a(String action) {
        hit.put("action", action);
        return this;
    }

    public e_2 c(String label) {
        hit.put("label", label);
        return this;
    }

    public e_2 a(long value) {
        hit.put("value", String.valueOf(value));
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
