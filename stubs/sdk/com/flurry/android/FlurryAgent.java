// Stand-in for the Flurry SDK: the analytics agent. Every call is kept, one line each, in getCalls();
// reset() clears the whole Flurry family (agent record, interstitial fetch switch).
package com.flurry.android;

import android.content.Context;

import com.flurry.android.ads.FlurryAdInterstitial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {
    private static final List<String> sCalls = new ArrayList<String>();

    public static void init(Context context, String apiKey) {
        sCalls.add("init " + apiKey);
    }

    public static void onStartSession(Context context) {
        sCalls.add("onStartSession");
    }

    public static void onEndSession(Context context) {
        sCalls.add("onEndSession");
    }

    public static void setLogEnabled(boolean enabled) {
        sCalls.add("setLogEnabled " + enabled);
    }

    public static void setLogEvents(boolean logEvents) {
        sCalls.add("setLogEvents " + logEvents);
    }

    public static void setLogLevel(int level) {
        sCalls.add("setLogLevel " + level);
    }

    public static void setUserId(String userId) {
        sCalls.add("setUserId " + userId);
    }

    public static void setFlurryAgentListener(FlurryAgentListener listener) {
        sCalls.add("setFlurryAgentListener");
    }

    /** Recorded as "logEvent name {key=value, ...}" with the keys sorted. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        sCalls.add("logEvent " + eventId + " " + new TreeMap<String, String>(parameters));
    }

    /** The record of agent, FlurryAds and interstitial calls, oldest first. */
    public static List<String> getCalls() {
        return sCalls;
    }

    public static void reset() {
        sCalls.clear();
        FlurryAdInterstitial.failFetch = false;
    }
}
