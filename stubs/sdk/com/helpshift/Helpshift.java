// Stand-in for the Helpshift SDK: the support screens and push hooks. Every call is kept, one line each, in
// getCalls(); reset() clears it.
package com.helpshift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Helpshift {
    private static final List<String> sCalls = new ArrayList<String>();

    public static void setUserIdentifier(String userIdentifier) {
        sCalls.add("setUserIdentifier " + userIdentifier);
    }

    public static void showFAQs(Activity activity) {
        sCalls.add("showFAQs");
    }

    /** Recorded as "showFAQs {hs-custom-metadata={hs-tags=[a, b]}}" (keys sorted, arrays listed). */
    public static void showFAQs(Activity activity, Map<String, ?> metadata) {
        sCalls.add("showFAQs " + text(metadata));
    }

    public static void showConversation(Activity activity) {
        sCalls.add("showConversation");
    }

    public static void registerDeviceToken(Context context, String deviceToken) {
        sCalls.add("registerDeviceToken " + deviceToken);
    }

    /** Recorded as "handlePush {key=value, ...}" from the intent's extras (keys sorted). */
    public static void handlePush(Context context, Intent intent) {
        Map<String, String> extras = new TreeMap<String, String>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.getString(key));
            }
        }
        sCalls.add("handlePush " + text(extras));
    }

    /** The record of calls, oldest first. */
    public static List<String> getCalls() {
        return sCalls;
    }

    public static void reset() {
        sCalls.clear();
    }

    private static String text(Object value) {
        if (value instanceof Map) {
            Map<String, String> sorted = new TreeMap<String, String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(e.getKey()), text(e.getValue()));
            }
            return sorted.toString();
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }
}
