// Stand-in for the Adjust SDK: an attribution event with its callback and partner parameters.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String mEventToken;
    private final Map<String, String> mCallbackParameters = new LinkedHashMap<String, String>();
    private final Map<String, String> mPartnerParameters = new LinkedHashMap<String, String>();

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        // Keeps null or empty keys and values, which the Adjust SDK rejects.
        mCallbackParameters.put(key, value);
    }

    public void addPartnerParameter(String key, String value) {
        mPartnerParameters.put(key, value);
    }

    public String getEventToken() {
        return mEventToken;
    }

    public Map<String, String> getCallbackParameters() {
        return mCallbackParameters;
    }

    public Map<String, String> getPartnerParameters() {
        return mPartnerParameters;
    }
}
