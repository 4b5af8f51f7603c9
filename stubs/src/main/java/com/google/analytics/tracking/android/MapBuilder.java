/* STAND-IN for Google Analytics v3's hit builder. */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Google Analytics v3's MapBuilder also has set and createAppView, absent here.
 */
public class MapBuilder {
    private final Map<String, String> map = new LinkedHashMap<>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        b.map.put("&t", "event");
        b.map.put("&ec", category);
        b.map.put("&ea", action);
        if (label != null) b.map.put("&el", label);
        if (value != null) b.map.put("&ev", value.toString());
        return b;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(map);
    }
}
