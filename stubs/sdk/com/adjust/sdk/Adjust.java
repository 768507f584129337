// Stand-in for the Adjust SDK: keeps every tracked event in memory instead of sending it.
// reset() clears the Adjust family (the tracked events).
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final List<AdjustEvent> sTrackedEvents = new ArrayList<AdjustEvent>();

    public static void trackEvent(AdjustEvent event) {
        sTrackedEvents.add(event);
    }

    /** The events tracked so far, oldest first. */
    public static List<AdjustEvent> getTrackedEvents() {
        return sTrackedEvents;
    }

    public static void reset() {
        sTrackedEvents.clear();
    }
}
