// Stand-in for the Nanigans SDK: the event manager. getCalls() records the calls; reset() clears the instance.
package com.nanigans.android.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class NanigansEventManager {
    private static NanigansEventManager sInstance;

    private final List<String> mCalls = new ArrayList<String>();

    public static NanigansEventManager getInstance() {
        if (sInstance == null) {
            sInstance = new NanigansEventManager();
        }
        return sInstance;
    }

    public void setUserId(String userId) {
        mCalls.add("setUserId " + userId);
    }

    /** Recorded as "onActivityCreate fbAppId appId" (fbAppId may be null). */
    public void onActivityCreate(Activity activity, String fbAppId, int appId) {
        mCalls.add("onActivityCreate " + fbAppId + " " + appId);
    }

    /** The record of calls, oldest first. */
    public List<String> getCalls() {
        return mCalls;
    }

    public static void reset() {
        sInstance = null;
    }
}
